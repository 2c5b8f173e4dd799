// Stand-in for androidx.work's BackoffPolicy: how the delay grows between retries.
package androidx.work;

public enum BackoffPolicy { EXPONENTIAL, LINEAR }
