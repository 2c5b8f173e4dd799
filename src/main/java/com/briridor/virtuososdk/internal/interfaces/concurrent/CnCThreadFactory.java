/*
 * Names each new thread after the pool, followed by a running number.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the engine's threads, named after their pool.
 */
public class CnCThreadFactory implements ThreadFactory {
    private final String name;
    /**
     * Starts at 0 and is incremented before use, so threads are numbered from 1. The counter is
     * atomic, so concurrent calls never share a number: "Parser" gives "Parser-1", then
     * "Parser-2".
     */
    private final AtomicInteger count = new AtomicInteger();

    public CnCThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name + "-" + count.incrementAndGet());
    }
}
