/*
 * Resets, between tests, the static state that the download SDK and its common library keep, so
 * that each test's app starts as a fresh Android process would while the files on disk stay. end()
 * first waits for threads running the download service's code. It then shuts WorkManager's
 * executors, clears what WorkManager posted to the main thread and stops the clock's handler
 * thread, before nulling singleton holders and static fields by reflection through get and set.
 * The common database is kept in ended for one more end() call and closed on the next. restart
 * depends on end() running before the startup initializer.
 */
package com.briridor.common;

import android.content.Context;
import android.os.Handler;

import androidx.room.Room;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.briridor.common.database.impl.CommonDatabase;
import com.briridor.common.database.impl.MigrationsKt;
import com.briridor.common.internal.interfaces.IPushTokenManager;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.GlobalAppContext;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.repository.interfaces.ISettingsRepository;
import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.InterfaceSingeltonHolder;
import com.briridor.common.utility.SingletonHolder;
import com.briridor.common.utility.VirtuosoClock;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

/**
 * The download SDK's process state. Robolectric keeps static fields from one test's app to the
 * next, while Android starts each process afresh: {@link #end} drops what a process holds, so the
 * next app start (or {@link #restart}) begins as a new process would, with the files kept.
 */
public final class SdkProcess {
    /**
     * Database taken from its holder by the previous end() call; null before the first call, then
     * closed and replaced on each later call.
     */
    private static CommonDatabase ended;

    /**
     * Only static methods; no instances are made.
     */
    private SdkProcess() {
    }

    /** Ends the process: its singletons, its clock's thread and its WorkManager go. */
    public static void end() throws Exception {
        // Work under way ends first, while the process it belongs to is still there: the download
        // service's own threads (its backplane requests) run out, at most 5 s each.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Each thread's stack is scanned frame by frame, and one matching frame is enough to
            // wait for that thread, hence the break.
            for (StackTraceElement frame : thread.getValue()) {
                // The current thread is skipped, since joining itself would just sit out the whole
                // timeout. Matching by name prefix also catches the service's nested and anonymous
                // classes, whose names start with the service's own name.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.briridor.virtuososdk.service.VirtuosoService")) {
                    // join(5000) returns after 5 s even if the thread is still alive; end() goes
                    // on either way.
                    thread.getKey().join(5000);
                    break;
                }
            }
        }
        // Read straight from the static field, so a process that never started WorkManager gives
        // null and this whole block is skipped.
        WorkManagerImpl workManager = (WorkManagerImpl) get(WorkManagerImpl.class, null, "sDefaultInstance");
        if (workManager != null) {
            // Both the configuration's executor and its task executor are shut down: shutdownNow
            // interrupts running work, then awaitTermination waits up to 5 s for each.
            for (Executor executor : new Executor[] {workManager.getConfiguration().getExecutor(),
                    workManager.getConfiguration().getTaskExecutor()}) {
                ((ExecutorService) executor).shutdownNow();
                ((ExecutorService) executor).awaitTermination(5, TimeUnit.SECONDS);
            }
            // What it had posted to the main thread goes with the process.
            ((Handler) get(WorkManagerTaskExecutor.class, workManager.getWorkTaskExecutor(), "mMainThreadHandler")).removeCallbacksAndMessages(null);
            // The work database is closed only after both executors have stopped, so no worker
            // thread is left using it.
            workManager.getWorkDatabase().close();
        }
        // The companion object is itself the holder, and its private instance field holds the
        // clock, if one was made.
        InterfaceSingeltonHolder<?, ?, ?> clocks = IVirtuosoClock.Companion;
        // Read from the field directly, so a process that never made a clock gives null here.
        Object clock = get(InterfaceSingeltonHolder.class, clocks, "instance");
        // The clock's handler thread is quit and joined before the clock is dropped, so that
        // thread does not run on into the next test's process.
        if (clock != null && ((VirtuosoClock) clock).getMHandlerThread() != null) {
            ((VirtuosoClock) clock).getMHandlerThread().quit();
            ((VirtuosoClock) clock).getMHandlerThread().join(5000);
        }
        set(InterfaceSingeltonHolder.class, clocks, "instance", null);
        set(InterfaceSingeltonHolder.class, ISettingsRepository.Companion, "instance", null);
        set(InterfaceSingeltonHolder.class, IEventRepository.Companion, "instance", null);
        set(IPushTokenManager.Holder.class, null, "instance", null);
        set(GlobalAppContext.class, null, "holder", null);
        // Clears the download SDK's own statics before the database holder is swapped below.
        endDownloadSdk();
        // The database is closed one process later, when nothing of its own process is left to use it.
        if (ended != null) ended.close();
        // The live database is kept here rather than closed, and its holder is emptied. The
        // holder's creator is then set to a fresh lambda that builds the same named Room database
        // with multi-instance invalidation and the 1 to 2 and 2 to 3 migrations, so the next
        // process builds its own instance from the context it passes in.
        ended = (CommonDatabase) get(SingletonHolder.class, CommonDatabase.Companion, "instance");
        set(SingletonHolder.class, CommonDatabase.Companion, "instance", null);
        set(SingletonHolder.class, CommonDatabase.Companion, "creator", (Function1<Context, CommonDatabase>) context ->
                Room.databaseBuilder(context.getApplicationContext(), CommonDatabase.class, "briridor_common_db")
                        .enableMultiInstanceInvalidation()
                        .addMigrations(MigrationsKt.getMIGRATION_1_2())
                        .addMigrations(MigrationsKt.getMIGRATION_2_3()).build());
        set(CommonFunctions.class, CommonFunctions.INSTANCE, "started", false);
        set(CommonFunctions.class, CommonFunctions.INSTANCE, "initializeJob", null);
        set(CommonFunctions.class, CommonFunctions.INSTANCE, "licenseType", CommonUtil.LicenseType.UNCHECKED);
        ((List<?>) get(CommonFunctions.class, CommonFunctions.INSTANCE, "startupObservers")).clear();
        set(WorkManagerImpl.class, null, "sDefaultInstance", null);
        set(WorkManagerImpl.class, null, "sDelegatedInstance", null);
        set(AppInitializer.class, null, "sInstance", null);
    }

    /** Restarts the app's process: the SDK's start path (androidx.startup) runs again on the same files. */
    public static void restart(Context app) throws Exception {
        // end() has to come first: otherwise the initializer would find the old singletons,
        // WorkManager instance and AppInitializer still set.
        end();
        // sInstance was nulled by end(), so getInstance makes a new AppInitializer, which runs
        // AppStartupInitializer and its dependencies as at app start, on the same files.
        AppInitializer.getInstance(app).initializeComponent(AppStartupInitializer.class);
    }

    /**
     * Reads a field declared on exactly this type, not an inherited one; owner is null for a
     * static field. A renamed field throws NoSuchFieldException, which stops end() at that step.
     */
    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Writes as get reads; primitive fields take boxed values such as false or -1, which Field.set
     * unboxes.
     */
    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The download SDK's own process state: its DI component, threads, receivers' handlers, service flags. */
    private static void endDownloadSdk() throws Exception {
        // This CommonUtil is the download SDK's own class, not the common library's CommonUtil
        // imported above.
        android.os.Handler post = (android.os.Handler) get(com.briridor.virtuososdk.utility.CommonUtil.class, null, "postHandler");
        // quitSafely lets messages already due run before the looper stops; null means that
        // process never made the handler.
        if (post != null) post.getLooper().quitSafely();
        for (String name : new String[]{"postHandler", "diComponent", "applicationContext"}) {
            set(com.briridor.virtuososdk.utility.CommonUtil.class, null, name, null);
        }
        // The wifi monitor is released before its singleton field is cleared.
        com.briridor.virtuososdk.monitor.LocalWifiMonitor wifi = (com.briridor.virtuososdk.monitor.LocalWifiMonitor)
                get(com.briridor.virtuososdk.monitor.LocalWifiMonitor.class, null, "instance");
        if (wifi != null) wifi.release();
        set(com.briridor.virtuososdk.monitor.LocalWifiMonitor.class, null, "instance", null);
        Class<?> box = com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox.class;
        Class<?> service = com.briridor.virtuososdk.service.VirtuosoService.class;
        // Both static handlers are kept as objects; only the sets of handlers registered on them
        // are emptied.
        for (Object handler : new Object[]{get(box, null, "ClientMessageHandler"), get(service, null, "broadcastHandler")}) {
            ((java.util.Set<?>) get(com.briridor.virtuososdk.internal.impl.BroadcastReceiverMessageHandler.class, handler, "handlers")).clear();
        }
        set(box, null, "iApplicationContext", null);
        set(box, null, "HttpProxyService", null);
        set(box, null, "mEngineStatus", -1);
        // These atomics are reset in place rather than replaced, so any code still holding them
        // sees false, 0 and -1 too.
        for (String flag : new String[]{"foregroundAvailable", "foregroundActive"}) {
            ((java.util.concurrent.atomic.AtomicBoolean) get(service, null, flag)).set(false);
        }
        ((java.util.concurrent.atomic.AtomicInteger) get(service, null, "activeForegroundCount")).set(0);
        ((java.util.concurrent.atomic.AtomicInteger) get(service, null, "foregroundNotificationId")).set(-1);
        set(service, null, "foregroundNotice", null);
        set(service, null, "messageHandler", null);
        ((java.util.Map<?, ?>) get(com.briridor.virtuososdk.backplane.ScheduledRequestWorker.class, null, "locks")).clear();
        ((java.util.Map<?, ?>) get(com.briridor.virtuososdk.service.VirtuosoProxyDispatcher.class, null, "assetViewedTimes")).clear();
    }
}
