package com.briridor.virtuososdk.utility;

import android.content.Context;

/**
 * Tells a deletion that completes a delete of several assets under one tag from a single one.
 * The SDK starts no such delete, so every deletion is a single one.
 */
public final class MultiDeleteHelper {
    private MultiDeleteHelper() {
    }

    public enum Status {
        MULTIDELETE_PENDING,
        MULTIDELETE_COMPLETE,
        NO_PENDING_MULTIDELETES,
        ASSET_ID_NOT_MULTIDELETE
    }

    /** The result: its status and, for a completed multi-delete, its tag. */
    public static final class AssetIdCheckResult {
        public final Status status;
        public final String multiDeteteTag;

        AssetIdCheckResult(Status status, String tag) {
            this.status = status;
            this.multiDeteteTag = tag;
        }
    }

    public static AssetIdCheckResult checkAssetUuidForMultiDelete(Context context, String uuid) {
        return new AssetIdCheckResult(Status.NO_PENDING_MULTIDELETES, null);
    }
}
