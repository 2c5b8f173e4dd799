package com.briridor.common;

import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.LicenseVerifier;

/**
 * Build flags and licence results shared by the SDK's components.
 */
public class Common {
    /** Whether this is a debug build of the SDK: it selects the debug_* version strings and the debug logger. */
    public static final boolean SDK_LOGCONFIG_DEBUG_BUILD = false;

    /** Checks the licence the backplane gave this device; see LicenseVerifier for the error codes. */
    public static LicenseError verifyLicense() {
        return new LicenseVerifier().verify().getLicenseState();
    }

    /** The result of a licence check: 0 when the licence is valid, else the reason it is not. */
    public static class LicenseError {
        private final int error;

        public LicenseError(int error) {
            this.error = error;
        }

        public int getError() {
            return error;
        }

        /** The error code with what it means. */
        public String toErrorString() {
            String[] reasons = {"valid", "invalid signature", "signature check failed", "no public or private key",
                    "no licence", "licence unreadable", "SDK newer than the licence allows", "licence expired",
                    "licence days since install passed", "install date invalid", "clock not trusted"};
            return error + " (" + (error >= 0 && error < reasons.length ? reasons[error] : "unknown") + ")";
        }
    }

    /** An asset's download status code. */
    public static class AssetStatus {
        /** The download status that the code stands for, as the events report it. */
        public static String AssetStatusToString(int status) {
            try {
                return IEventRepository.AssetDownloadStatus.fromAssetStatusIntAndPermissionInt(status, 0).name();
            } catch (IllegalArgumentException e) {
                return "UNKNOWN(" + status + ")";
            }
        }
    }
}
