// Stand-in for androidx.work's ExistingWorkPolicy: what enqueueing unique work does to unfinished work of the same name.
package androidx.work;

public enum ExistingWorkPolicy { REPLACE, KEEP, APPEND, APPEND_OR_REPLACE }
