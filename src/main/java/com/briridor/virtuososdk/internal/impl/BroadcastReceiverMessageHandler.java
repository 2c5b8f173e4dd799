/*
 * Routes incoming broadcast intents to registered handler objects and runs each matching handler
 * on a worker pool. It keeps the broadcast's PendingResult open until every such handler has
 * returned. Handlers live in a concurrent set, and each holds the filter hash codes of the intents
 * it accepts; onReceive asks every handler whether it can take the intent before queuing a task
 * for it. onReceive and its tasks share one AtomicInteger counter per broadcast, and whichever of
 * them brings it to zero calls finish. The counter reaches zero once, so the result is finished
 * once whether zero, one or several handlers match.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.briridor.common.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class BroadcastReceiverMessageHandler
{
    /**
     * Upper bound handed to the executor; the constructor keeps it at 1 or more.
     */
    private final int maxThreads;
    private final CnCThreadPoolExecutor executor;
    private final Set handlers = new ConcurrentHashSet();

    public BroadcastReceiverMessageHandler()
    {
        this(1);
    }

    public BroadcastReceiverMessageHandler(int maxThreads)
    {
        // Clamps the request, so 0 or -3 both become 1; the pool is then created with 1 and this
        // value as its first two arguments.
        this.maxThreads = Math.max(1, maxThreads);
        executor = new CnCThreadPoolExecutor(1, this.maxThreads, new CnCThreadFactory("msg_handler"));
    }

    /**
     * Empties each handler's accepted intent codes before dropping it, so a handler still
     * referenced elsewhere matches nothing until registerIntent is called on it again.
     */
    public void clear()
    {
        Iterator iterator = this.handlers.iterator();

        while(iterator.hasNext()) {
            BroadcastReceiverMessageHandler.BaseBroadcastHandler handler = (BroadcastReceiverMessageHandler.BaseBroadcastHandler)iterator.next();
            handler.clear();
        }

        this.handlers.clear();
    }

    /**
     * Returns without waiting for handlers to run. It takes over pendingResult from the caller and
     * finishes it either here, when nothing matches, or in the last task to end.
     */
    public void onReceive(Context context, Intent intent, BroadcastReceiver.PendingResult pendingResult) {
        Logger.dev("checking handlers[total:%s] for handling of : %s ", handlers.size(), intent);

        // Starts at 1 so the result is finished here only when no task took it over.
        AtomicInteger pendingCount = new AtomicInteger(1);

        Iterator iterator = handlers.iterator();

        while (iterator.hasNext()) {
            BaseBroadcastHandler handler = (BaseBroadcastHandler)iterator.next();
            if (handler.canHandleIntent(intent)) {
                if (Logger.shouldLog(2)) {
                    Logger.v("found handler[%s] for intent : %s", handler.getClass().getSimpleName(), intent.getAction());
                }
                // The counter is raised inside the task's constructor, before the task can run, so
                // no task can finish the result while onReceive still holds its own count.
                executor.submit(new HandlerBroadcastTask(handler, pendingResult, pendingCount, context, intent));
            }
        }

        // Example: with two matching handlers the counter goes 1, 2, 3 as the tasks are built,
        // drops to 2 here, and the second task to end takes it to 0 and finishes; with no match it
        // goes from 1 to 0 here.
        if(pendingCount.decrementAndGet() == 0) {
            if (Logger.shouldLog(3)) {
                Logger.d("no handler found for intent : %s", intent);
            }
            pendingResult.finish();
        }
    }

    /**
     * A null array is ignored. A handler already in the set is skipped and only logged, so
     * registering it twice still dispatches to it once per broadcast.
     */
    public void registerMessageHandler(BaseBroadcastHandler... handlers) {
        if(handlers != null) {
            if(Logger.shouldLog(2)) {
                Logger.v("Trying to add [%s] handlers.", handlers.length);
            }

            int count = 0;

            for(int i = 0; i < handlers.length; ++i) {
                BroadcastReceiverMessageHandler.BaseBroadcastHandler handler = handlers[i];
                if(this.handlers.add(handler)) {
                    ++count;
                    Logger.dev("Added handler[%s].", handler.getClass().getSimpleName());
                } else {
                    Logger.dev("Ignored handler[%s].", handler.getClass().getSimpleName());
                }
            }

            if(Logger.shouldLog(2)) {
                Logger.v("Managed to add [%s] handlers. Total registered now %s", count, this.handlers.size());
            }
        }
    }

    /**
     * Removing a handler that is not in the set only logs a warning; tasks already queued for a
     * removed handler still run.
     */
    public void unregisterMessageHandler(BaseBroadcastHandler... handlers) {
        if(handlers != null) {
            if(Logger.shouldLog(2)) {
                Logger.v("Trying to remove [%s] handlers.", handlers.length);
            }

            int count = 0;

            for(int i = 0; i < handlers.length; ++i) {
                BroadcastReceiverMessageHandler.BaseBroadcastHandler handler = handlers[i];
                if(this.handlers.remove(handler)) {
                    ++count;
                    Logger.dev("removed handler[%s].", handler.getClass().getSimpleName());
                } else {
                    Logger.w("Failed removing handler[%s]. Registered????", handler.getClass().getSimpleName());
                }
            }

            if(Logger.shouldLog(2)) {
                Logger.v("Managed to remove [%s] handlers. Total registered now %s", count, this.handlers.size());
            }
        }
    }

    /**
     * Runs one handler for one broadcast and then releases that handler's share of the shared
     * counter; as a non-static inner class it also holds the enclosing instance.
     */
    abstract class BroadcastTask implements Runnable
    {
        private BaseBroadcastHandler handler;
        private BroadcastReceiver.PendingResult result;

        private AtomicInteger pendingCount;

        BroadcastTask(BaseBroadcastHandler handler, BroadcastReceiver.PendingResult result, AtomicInteger pendingCount) {
            this.handler = handler;
            this.result = result;
            this.pendingCount = pendingCount;
            // Counting at construction rather than in run keeps the result open for tasks that are
            // queued but not yet started.
            pendingCount.incrementAndGet();
        }

        @Override
        public void run() {
            if (Logger.shouldLog(2)) {
                Logger.v("trying task for [%s] handler.", handler.getClass().getSimpleName());
            }
            try {
                handler.dispatchMessage(getContext(), getIntent());
            } catch (Throwable e) {
                Logger.e("handler[%s] failed handling intent: %s", handler.getClass().getSimpleName(), getIntent().getAction(), e);
            } finally {
                try {
                    if (pendingCount.decrementAndGet() == 0) {
                        if (Logger.shouldLog(2)) {
                            Logger.v("Finishing pending result " + result.toString());
                        }
                        result.finish();
                    }
                } catch (IllegalStateException e) {
                    Logger.w("Illegal state on broadcast finishing broadcast receiver");
                }
            }
        }

        abstract Context getContext();
        abstract Intent getIntent();
    }

    /**
     * Supplies the context and intent captured in onReceive to the base task.
     */
    class HandlerBroadcastTask extends BroadcastTask {

        private final Context context;
        private final Intent intent;

        HandlerBroadcastTask(BaseBroadcastHandler handler, BroadcastReceiver.PendingResult result, AtomicInteger pendingCount, Context context, Intent intent) {
            super(handler, result, pendingCount);
            this.context = context;
            this.intent = intent;
        }

        Intent getIntent() {
            return intent;
        }

        Context getContext() {
            return context;
        }
    }

    /**
     * Subclasses implement handleMessage. Matching uses Intent.filterHashCode, which covers fields
     * such as action, data, type, component and categories but not extras, so two intents that
     * differ only in extras count as the same.
     */
    public abstract static class BaseBroadcastHandler
    {
        private final ComponentName _component;
        /**
         * Filter hash codes of accepted intents; as a set, duplicate registrations collapse into
         * one entry.
         */
        private final Set<Integer> _handledIntentCodes = new ConcurrentHashSet<>();

        public BaseBroadcastHandler(ComponentName component, Intent... intents) {
            Logger.dev("Constructing");
            // Assigned before registerIntent runs so that registerIntent can fill this component
            // into the given intents.
            _component = component;
            registerIntent(intents);
        }

        /**
         * No default component: each intent keeps whatever component it was created with.
         */
        public BaseBroadcastHandler(Intent... intents) {
            this(null, intents);
        }

        public BaseBroadcastHandler(Context context, Class<?> cls, Intent... intents) {
            this(new ComponentName(context, cls), intents);
        }

        /**
         * Called only from BroadcastTask on a pool thread. The hash is checked again because the
         * intent may have been unregistered after canHandleIntent accepted it and before the task
         * ran; in that case the message is dropped with a warning.
         */
        private void dispatchMessage(Context context, Intent intent) {
            if (intent == null) {
                if(Logger.shouldLog(3)) {
                    Logger.d("%s Cannot handle a null intent", this.getClass().getSimpleName());
                }
                return;
            }
            int hash = intent.filterHashCode();
            if(!this._handledIntentCodes.contains(hash)) {
                Logger.w("%s intent hashcode [%s] for %s is not registered.", this.getClass().getSimpleName(), hash, intent.getAction());
                return;
            }

            Logger.dev("intent hashcode [%s] okay, calling impl [%s] to handle message for %s .", hash, this.getClass().getSimpleName(), intent.getAction());
            this.handleMessage(context, intent);
            Logger.dev("intent hashcode [%s] %s handled by %s.", hash, intent.getAction(), this.getClass().getSimpleName());
        }

        protected abstract void handleMessage(Context context, Intent intent);

        /**
         * Called on the onReceive thread for every registered handler; a null intent yields false.
         */
        public boolean canHandleIntent(Intent intent) {
            if(intent == null) {
                Logger.w("%s intent is null - cannot handle.", this.getClass().getSimpleName());
                return false;
            } else {
                int hash = intent.filterHashCode();
                if(!_handledIntentCodes.contains(hash)) {
                    if(Logger.shouldLog(2)) {
                        Logger.v("%s cannot handle %s with code: %s.", this.getClass().getSimpleName(), intent, hash);
                    }
                    return false;
                }

                return true;
            }
        }

        public void clear() {
            _handledIntentCodes.clear();
        }

        /**
         * An intent without a component is given this handler's component in place, which changes
         * both its hash and the caller's Intent object, so incoming broadcasts then match only if
         * they name that same component. Example: a bare action intent registered on a handler
         * built with a context and class X accepts only intents targeting X.
         */
        public void registerIntent(Intent... intents) {
            if(intents != null) {
                if(Logger.shouldLog(2)) {
                    Logger.v("%s Trying to add [%s] intents.", this.getClass().getSimpleName(), intents.length);
                }

                int count = 0;

                for(int i = 0; i < intents.length; ++i) {
                    Intent intent = intents[i];
                    if(intent.getComponent() == null) {
                        intent.setComponent(_component);
                    }

                    int hash = intent.filterHashCode();
                    if(_handledIntentCodes.add(hash)) {
                        ++count;
                        Logger.dev("%s Added hash[%s] for %s.", this.getClass().getSimpleName(), hash, intent);
                    } else {
                        Logger.dev("%s Ignored hash %s for %s.", this.getClass().getSimpleName(), hash, intent);
                    }
                }

                if(Logger.shouldLog(2)) {
                    Logger.v("%s Managed to add [%s] intents.", this.getClass().getSimpleName(), count);
                }
            }
        }

        /**
         * No component is filled in here, so the intent must carry the same component it had after
         * registration for its hash to be found. Passing the very Intent objects used in
         * registerIntent works, since they were changed in place; otherwise removal fails with a
         * warning.
         */
        public void unregisterIntent(Intent... intents) {
            if(intents != null) {
                if(Logger.shouldLog(2)) {
                    Logger.v("%s Trying to remove [%s] intents.", this.getClass().getSimpleName(), intents.length);
                }

                int count = 0;

                for(int i = 0; i < intents.length; ++i) {
                    Intent intent = intents[i];
                    int hash = intent.filterHashCode();
                    if(_handledIntentCodes.remove(hash)) {
                        ++count;
                        Logger.dev("%s removed hash[%s] for %s.", this.getClass().getSimpleName(), hash, intent);
                    } else {
                        Logger.w("%s Failed removing hash[%s] for %s. Registered????", this.getClass().getSimpleName(), hash, intent);
                    }
                }

                if(Logger.shouldLog(2)) {
                    Logger.v("%s Managed to remove [%s] intents.", this.getClass().getSimpleName(), count);
                }
            }
        }
    }

}
