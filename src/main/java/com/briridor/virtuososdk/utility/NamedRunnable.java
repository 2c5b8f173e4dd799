/*
 * Sets the current thread's name to this task's name, runs execute, and restores the previous name
 * in a finally block, even when execute throws.
 */
package com.briridor.virtuososdk.utility;

/**
 * A task that names its thread while it runs.
 */
public abstract class NamedRunnable implements Runnable {
    protected final String name;

    public NamedRunnable(String format, Object... args) {
        // The name is formatted once, here. A malformed format throws from the constructor, not
        // from run.
        this.name = String.format(format, args);
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(name);
        try {
            execute();
        } finally {
            thread.setName(oldName);
        }
    }

    protected abstract void execute();
}
