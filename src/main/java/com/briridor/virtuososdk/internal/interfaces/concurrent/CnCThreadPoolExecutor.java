package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The engine's thread pool: from the core size it grows to the maximum while tasks wait, and
 * idle threads above the core size end after a minute.
 */
public class CnCThreadPoolExecutor extends ThreadPoolExecutor {
    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory threadFactory) {
        super(maximumPoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
        allowCoreThreadTimeOut(true);
    }
}
