package com.briridor.common;

/**
 * Build flags and licence results shared by the SDK's components.
 */
public class Common {
    /** Whether this is a debug build of the SDK: it selects the debug_* version strings and the debug logger. */
    public static final boolean SDK_LOGCONFIG_DEBUG_BUILD = false;

    /** The result of a licence check: 0 when the licence is valid, else the reason it is not. */
    public static class LicenseError {
        private final int error;

        public LicenseError(int error) {
            this.error = error;
        }

        public int getError() {
            return error;
        }
    }
}
