package com.mirivan

/**
 * @suppress
 */
enum class NamiLogLevel {
    /**
     * Only error.
     */
    ERROR,

    /**
     * Warn and err.
     */
    WARN,

    /**
     * All including info.
     */
    INFO,

    /**
     * All including debug.
     */
    DEBUG,
}
