package com.briridor.virtuososdk.manager;

import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Whether an asset may play: it must be downloaded (or downloading) and within its expiry.
 */
public class PermissionManager {
    public static final int PLAY_OK = 1;
    public static final int PLAY_NOT_FOUND = 0;
    public static final int PLAY_EXPIRED = 2;

    /** When the asset expires, in seconds; Long.MAX_VALUE when it doesn't. */
    public static long effectiveExpiry(long ead, long eap, long endWindow, long completeTime, long firstPlay) {
        return ExpiryWorker.effectiveExpiry(ead, eap, endWindow, completeTime, firstPlay);
    }

    /** 1 when the asset may play, 2 when it has expired, 0 when there is no such asset. */
    public int canPlay(String uuid) {
        Context context = CommonUtil.getApplicationContext();
        try (Cursor c = context.getContentResolver().query(File.FileColumns.CONTENT_URI(CommonUtil.getAuthority(context)),
                new String[]{"ead", "eap", "endWindow", "completeTime", "firstPlayTime", File.FileColumns.DOWNLOAD_STATUS},
                File.FileColumns.UUID + " = ?", new String[]{uuid}, null)) {
            if (c == null || !c.moveToFirst()) return PLAY_NOT_FOUND;
            long expiry = effectiveExpiry(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4));
            if (c.getInt(5) == 11 || expiry <= new VirtuosoDIClockHelper().getClock().timeInSeconds()) return PLAY_EXPIRED;
            return PLAY_OK;
        }
    }
}
