/*
 * Presents a database cursor under the client's own projection, translating each client column
 * index to the underlying cursor's index through mIndexMapper. The constructor walks the
 * underlying column names once, recording a name-to-index mapping, the indices of the columns it
 * needs for derived values, and which client columns hold numbers. The getters then read through
 * that translation: the completion fraction column is computed from sizes or stored bits, and the
 * playlist column is replaced by a file built with CommonUtil.createPlaylistFile. fillWindow
 * copies rows into a CursorWindow through these same getters, and isAccessible gates the file path
 * and playlist columns on a time window and file existence.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cursor wrapper that maps client columns onto the underlying asset cursor.
 *
 */
public class AssetCursorWrapper extends CursorWrapper implements CrossProcessCursor {


    /**
     * Container class to provide mapping between the column index in an actual cursor/composite cursor
     * and any mapped columns.
     *
     */
    protected final class ColumnMapper {
        /**
         * mapped is the index in the client projection, or the underlying index when the column is
         * not projected, except for the playlist and completion fraction columns, which keep -1
         * when not projected. The named mappers start at -1 and keep it for any column the
         * underlying cursor lacks.
         */
        private int mapped;
        /**
         * Index of the column in the underlying cursor; the named mappers keep -1 here when the
         * underlying cursor has no such column.
         */
        private int actual;

        /**
         * Constructor for class.
         * @param mapped The column index for the apparent mapped column
         * @param actual The actual column index
         */
        public ColumnMapper(int mapped, int actual) {
            this.actual = actual;
            this.mapped = mapped;
        }

        /**
         * Accessor
         * @return The actual column index
         */
        public int getActual() {
            return actual;
        }

        /**
         * Accessor
         * @return The mapped column
         */
        public int getMapped() {
            return mapped;
        }
    }

    /**
     * Defines the client view: its length is the reported column count and its order gives the
     * indices callers pass to the getters.
     */
    protected final String[] mClientColumns;
    /**
     * Client column indices that fillWindow writes with putLong instead of as text; only projected
     * numeric columns are added by the constructor.
     */
    protected final Set<Integer> longFields;

    /**
     * Keyed by underlying column name, so getColumnIndex returns -1 for any name the underlying
     * cursor lacks, even if the client projection lists it.
     */
    protected final Map<String,ColumnMapper> mMapper = new HashMap<String,ColumnMapper>();
    /**
     * One row per client column, each holding a single element: the underlying index for that
     * client column.
     */
    protected final int[][] mIndexMapper;

    /**
     * The named mappers give direct access to columns used for derived values and access checks,
     * whether or not the client projected them.
     */
    protected final ColumnMapper mFilePathIndex;
    protected final ColumnMapper mEADIndex;
    protected final ColumnMapper mEAPIndex;
    protected final ColumnMapper mStartWinIndex;
    protected final ColumnMapper mEndWinIndex;
    protected final ColumnMapper mFirstPlayIndex;
    protected final ColumnMapper mCompletionIndex;
    protected final ColumnMapper mAssetTypeIndex;
    protected final ColumnMapper mPlaylistIndex;
    protected final ColumnMapper mAssetURLIndex;
    protected final ColumnMapper mCurrentSizeIndex;
    protected final ColumnMapper mSumSizeIndex;
    protected final ColumnMapper mHlsCompletedIndex;
    protected final ColumnMapper mExpectedSizeIndex;
    protected final ColumnMapper mHlsTotalIndex;
    protected final ColumnMapper mDownloadStatusIndex;
    protected final ColumnMapper mAudioBitrateIndex;
    protected final ColumnMapper mAssetUuidIndex;
    protected final ColumnMapper mAssetSubTypeIndex;
    protected final ColumnMapper mFractionComplete;
    protected final ColumnMapper mContentLength;
    protected final ColumnMapper mAssetDownloadLimitIndex;

    /**
     * Returns all available client columns
     * @return Array of column names
     */
    public final static String[] CLIENT_FULL_PROJECTION() {
        // A new array is built on each call, so a caller may change its copy without affecting
        // other callers.
        return new String[] {
                "_id",
                "contentType",
                "uuid",
                "assetUrl",
                "assetId",
                "contentLength",
                "mimeType",
                "creationTime",
                "modifyTime",
                "completeTime",
                "httpStatusCode",
                "hlsFragmentCount",
                "hlsFragmentCompletedCount",
                "bitrate",
                "audio_bitrate",
                "resolution",
                "targetDuration",
                "filePath",
                "playlist",
                "errorType",
                "errorCount",
                "autoCreated",
                "subscribed",
                "feedUuid",
                "hlsdownloadEncryptionKeys",
                "queuePosition",
                "eap",
                "ead",
                "description",
                "startWindow",
                "endWindow",
                "firstPlayTime",
                "customHeaders",
                "currentSize",
                "expectedSize",
                "subContentType",
                "unsupportedProtection",
                "protected",
                "hasAllLicenses",
                "protectionUuid",
                "durationSeconds",
                "downloadPermissionResponse",
                "activePercentOfDownloads",
                "assetDownloadLimit",
                "fastplay",
                "fastPlayReady",
                "hlsVersion"};


    }

    /**
     * For asset type 1 the fraction is currentSize divided by expectedSize, falling back to
     * contentLength when expectedSize is zero or negative; e.g. currentSize 250, expectedSize 0,
     * contentLength 1000 gives 0.25. Type 4 reads the stored value, every other type gives 0.0,
     * and a size that stays at zero also leaves 0.0.
     */
    private double getCompletionFraction( int assetType ) {
        double fraction = 0.0;
        if( assetType == 1 ) {
            float size = super.getLong(mExpectedSizeIndex.actual);
            if ( size <= 0.0f ) {
                size = super.getLong(mContentLength.actual);
            }
            if ( size > 0.0f) {
                fraction = super.getLong(mCurrentSizeIndex.actual) / size;
            }
        } else if( assetType == 4 ) {
            // Passing the mapped index always matches the first branch of getLong(int, int), so
            // the raw long comes from the actual column even when the column is not projected and
            // mapped is -1.
            if(mFractionComplete.getActual() > -1) {
                CommonUtil.AtomicDouble fr = new CommonUtil.AtomicDouble();
                // The stored long is handed to CommonUtil.AtomicDouble as raw bits and read back
                // as a double.
                fr.setRawLongBits(getLong(mFractionComplete.getMapped(), assetType));
                fraction = fr.doubleValue();
            }
        }
        return fraction;
    }

    /**
     * Fills the given window with rows starting at the given position.
     * @param position The position in the window to fill from
     * @param window The window to fill
     */
    @Override
    public void fillWindow(int position, CursorWindow window) {
        // A position equal to getCount() passes this check but copies no rows, because the first
        // moveToNext fails; the window is still cleared and repositioned.
        if (position < 0 || position > getCount()) {
            return;
        }
        // The window reference is held for the whole fill and released in the finally block, even
        // when a row fails.
        window.acquireReference();
        try {
            // Seek to the correct row (the -1 and following moveToNext are because
            // cursors start at -1).
            moveToPosition(position - 1);

            window.clear();
            window.setStartPosition(position);
            int columnNum = getColumnCount();
            window.setNumColumns(columnNum);
            // Copying stops when the cursor runs out of rows or the window cannot allocate another
            // row.
            while (moveToNext() && window.allocRow()) {
                for (int i = 0; i < columnNum; i++) {
                    boolean insert;
                    // now insert the row data
                    if (mFractionComplete.getMapped() == i) {
                        // we want a double here
                        int type = super.getInt(mAssetTypeIndex.actual);
                        insert = window.putDouble(getCompletionFraction(type), getPosition(), i);
                    } else if (longFields.contains(i)) {
                        insert = window.putLong(getLong(i), getPosition(), i);
                    } else {
                        // Every other column is copied as text through getString, so the playlist
                        // column carries its generated value.
                        String value = getString(i);
                        if (value != null) {
                            insert = window.putString(value, getPosition(), i);
                        } else {
                            insert = window.putNull(getPosition(), i);
                        }
                    }
                    // When a value does not fit, the partly written row is freed and the rest of
                    // its columns are skipped; the outer loop then moves on to the next row.
                    if (!insert) {
                        window.freeLastRow();
                        break;
                    }
                }
            }
        } catch (IllegalStateException e) {
            // simply ignore it
        } finally {
            window.releaseReference();
        }
    }

    /**
     * Constructor for class
     * @param cursor The actual cursor from the database
     * @param columns The projection mapped to client columns
     */
    public AssetCursorWrapper(Cursor cursor, String[] columns) {
        super(cursor);
        // Each inner array has one slot, filled below only for client columns found in the
        // underlying cursor.
        mIndexMapper = new int[columns.length][1];
        mClientColumns = columns;

        longFields = new HashSet<Integer>();
        // Starting every named mapper at (-1, -1) marks columns that the underlying cursor does
        // not have.
        mFilePathIndex = new ColumnMapper(-1,-1);
        mEADIndex = new ColumnMapper(-1,-1);
        mEAPIndex = new ColumnMapper(-1,-1);
        mStartWinIndex = new ColumnMapper(-1,-1);
        mEndWinIndex = new ColumnMapper(-1,-1);
        mFirstPlayIndex = new ColumnMapper(-1,-1);
        mCompletionIndex = new ColumnMapper(-1,-1);
        mAssetTypeIndex = new ColumnMapper(-1,-1);
        mPlaylistIndex = new ColumnMapper(-1,-1);
        mAssetURLIndex = new ColumnMapper(-1,-1);
        mCurrentSizeIndex = new ColumnMapper(-1,-1);
        mSumSizeIndex = new ColumnMapper(-1,-1);
        mHlsCompletedIndex = new ColumnMapper(-1,-1);
        mExpectedSizeIndex = new ColumnMapper(-1,-1);
        mHlsTotalIndex = new ColumnMapper(-1,-1);
        mDownloadStatusIndex = new ColumnMapper(-1,-1);
        mAudioBitrateIndex = new ColumnMapper(-1,-1);
        mAssetUuidIndex = new ColumnMapper(-1,-1);
        mAssetSubTypeIndex = new ColumnMapper(-1,-1);
        mFractionComplete = new ColumnMapper(-1,-1);
        mContentLength = new ColumnMapper(-1,-1);
        mAssetDownloadLimitIndex = new ColumnMapper(-1,-1);

        // indexOf on this list gives the client index of an underlying column, or -1 when the
        // client did not project it.
        List<String> clientCols = Arrays.asList(columns);

        for (String col : cursor.getColumnNames()) {
            int idx = clientCols.indexOf(col);
            int actual = cursor.getColumnIndex(col);
            // Example: client columns ["uuid", "filePath"] with filePath at underlying index 5
            // give mMapper "filePath" = (1, 5), mIndexMapper[1][0] = 5 and mFilePathIndex = (1,
            // 5).
            mMapper.put(col, new ColumnMapper(idx,actual));
            if (idx >= 0) {
                mIndexMapper[idx][0] = actual;
            }
            if (col.equals("filePath")) {
                mFilePathIndex.actual = actual;
                // When filePath is not projected, mapped takes the underlying index instead of -1.
                mFilePathIndex.mapped = (idx == -1) ? actual : idx;

            } else if (col.equals("ead")) {
                mEADIndex.actual = actual;
                mEADIndex.mapped = (idx == -1) ? actual : idx;

            } else if (col.equals("eap")) {
                mEAPIndex.actual = actual;
                mEAPIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("startWindow")) {
                mStartWinIndex.actual = actual;
                mStartWinIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("endWindow")) {
                mEndWinIndex.actual = actual;
                mEndWinIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("firstPlayTime")) {
                mFirstPlayIndex.actual = actual;
                mFirstPlayIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("completeTime")) {
                mCompletionIndex.actual = actual;
                mCompletionIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("contentType")) {
                mAssetTypeIndex.actual = actual;
                mAssetTypeIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("playlist")) {
                mPlaylistIndex.actual = actual;
                // Unlike most named columns, playlist keeps -1 when not projected, so getString
                // rewrites only a projected playlist column.
                mPlaylistIndex.mapped = idx;
            } else if (col.equals("assetUrl")) {
                mAssetURLIndex.actual = actual;
                mAssetURLIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("uuid")) {
                mAssetUuidIndex.actual = actual;
                mAssetUuidIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("audio_bitrate")) {
                mAudioBitrateIndex.actual = actual;
                mAudioBitrateIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("currentSize")) {
                mCurrentSizeIndex.actual = actual;
                mCurrentSizeIndex.mapped = (idx == -1) ? actual : idx;
                // Only projected columns go into longFields, because fillWindow tests client
                // indices.
                if (idx != -1) {
                    longFields.add(idx);
                }
            } else if (col.equals("expectedSize")) {
                mExpectedSizeIndex.actual = actual;
                mExpectedSizeIndex.mapped = (idx == -1) ? actual : idx;
                if (idx != -1) {
                    longFields.add(idx);
                }
            } else if (col.equals("hlsFragmentCompletedCount")) {
                mHlsCompletedIndex.actual = actual;
                mHlsCompletedIndex.mapped = (idx == -1) ? actual : idx;
                if (idx != -1) {
                    longFields.add(idx);
                }
            } else if (col.equals("hlsFragmentCount")) {
                mHlsTotalIndex.actual = actual;
                mHlsTotalIndex.mapped = (idx == -1) ? actual : idx;
                if (idx != -1) {
                    longFields.add(idx);
                }
            } else if (col.equals("errorType")) {
                mDownloadStatusIndex.actual = actual;
                mDownloadStatusIndex.mapped = (idx == -1) ? actual : idx;
                if (idx != -1) {
                    longFields.add(idx);
                }
            } else if (col.equals("subContentType")) {
                mAssetSubTypeIndex.actual = actual;
                mAssetSubTypeIndex.mapped = (idx == -1) ? actual : idx;
            } else if (col.equals("activePercentOfDownloads")) {
                mFractionComplete.actual = actual;
                // Kept at -1 when not projected, so fillWindow, getDouble and getFloat compute the
                // fraction only for a projected column.
                mFractionComplete.mapped = idx;
            } else if (col.equals("contentLength")) {
                mContentLength.actual = actual;
                mContentLength.mapped = (idx == -1) ? actual : idx;
                if (idx != -1) {
                    longFields.add(idx);
                }
            } else if (col.equals("assetDownloadLimit")) {
                mAssetDownloadLimitIndex.actual = actual;
                mAssetDownloadLimitIndex.mapped = (idx == -1) ? actual : idx;
                if (idx != -1) {
                    longFields.add(idx);
                }
            }else if(col.equals("errorCount"))
            {
                if (idx != -1) {
                    longFields.add(idx);
                }
            }
            else if(col.equals("queuePosition"))
            {
                if (idx != -1) {
                    longFields.add(idx);
                }
            }
            else if(col.equals("durationSeconds"))
            {
                if (idx != -1) {
                    longFields.add(idx);
                }
            }
        }
    }

    /**
     * With no window to share, a cross-process consumer gets its rows through fillWindow, which
     * carries the translated and computed values.
     */
    @Override
    public CursorWindow getWindow() {
        return null;
    }

    /**
     * Gives the client index for an underlying column name, or -1 when the name is not in the
     * underlying cursor.
     */
    protected int getMappedColumnIndex(String columnName) {
        ColumnMapper c = mMapper.get(columnName);
        if (c != null) {
            return c.mapped;
        }
        return -1;
    }

    protected int getActualColumnIndex(String columnName) {
        ColumnMapper c = mMapper.get(columnName);
        if (c != null) {
            return c.actual;
        }
        return -1;
    }

    /**
     * Expects an index within the client projection; any other index makes the array access throw.
     */
    protected int getActualFromMappedIndex(int columnIndex) {
        return mIndexMapper[columnIndex][0];
    }

    /**
     * No per-row preparation is needed, so every move is accepted.
     */
    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        return true;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return super.getBlob(getActualFromMappedIndex(columnIndex));
    }

    @Override
    public int getColumnCount() {
        return mClientColumns.length;
    }

    @Override
    public int getColumnIndex(String columnName) {
        return getMappedColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        // A name missing from the underlying cursor throws here, even if the client projection
        // lists it.
        if (index == -1) {
            throw new IllegalArgumentException("Invalid Column " + columnName);
        }
        return index;
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex >= 0 && columnIndex < mClientColumns.length) {
            return mClientColumns[columnIndex];
        }
        return null;
    }

    /**
     * The projection array itself is returned, so changes made by a caller affect this wrapper.
     */
    @Override
    public String[] getColumnNames() {
        return mClientColumns;
    }

    @Override
    public double getDouble(int columnIndex) {
        // the current size and completion fraction columns are resolved through their mappings
        double retVal = 0.0;
        // The current size column is read through getLong, and the fraction column is computed
        // from the current row's contentType.
        if (columnIndex == mCurrentSizeIndex.mapped) {
            retVal = getLong(columnIndex);
        } else if (columnIndex == mFractionComplete.mapped) {
            int type = super.getInt(mAssetTypeIndex.actual);
            retVal = getCompletionFraction(type);
        } else {
            retVal = super.getDouble(getActualFromMappedIndex(columnIndex));
        }
        return retVal;
    }

    @Override
    public float getFloat(int columnIndex) {
        // the current size and completion fraction columns are resolved through their mappings
        float retVal = 0.0f;
        // The current size and fraction columns follow the same rules as in getDouble, narrowed to
        // float.
        if (columnIndex == mCurrentSizeIndex.mapped) {
            retVal = (float)getLong(columnIndex);
        } else if (columnIndex == mFractionComplete.mapped) {
            int type = super.getInt(mAssetTypeIndex.actual);
            retVal = (float)getCompletionFraction(type);
        } else {
            retVal = super.getFloat(getActualFromMappedIndex(columnIndex));
        }
        return retVal;
    }

    @Override
    public int getInt(int columnIndex) {
        // the current size column is resolved through getLong
        int val = 0;
        // The cast keeps only the low 32 bits, so a size above the int range wraps around.
        if (columnIndex == mCurrentSizeIndex.mapped) {
            val = (int) getLong(columnIndex);
        } else {
            val = super.getInt(getActualFromMappedIndex(columnIndex));
        }
        return val;
    }

    @Override
    public long getLong(int columnIndex) {
        int type = super.getInt(mAssetTypeIndex.actual);
        return getLong(columnIndex, type);
    }

    public long getLong(int columnIndex, int assetType) {
        long val = 0;

        // The fraction column holds raw bits, so it is read from its actual column rather than
        // through mIndexMapper.
        if (columnIndex == mFractionComplete.mapped) {
            // the completion fraction is read from its actual column
            val = super.getLong(mFractionComplete.actual);
        } else {
            val = super.getLong(getActualFromMappedIndex(columnIndex));
        }
        return val;
    }

    @Override
    public short getShort(int columnIndex) {
        // the current size column is resolved through getLong
        short val = 0;
        // The cast keeps only the low 16 bits of the size.
        if (columnIndex == mCurrentSizeIndex.mapped) {
            val = (short) getLong(columnIndex);
        } else {
            val = super.getShort(getActualFromMappedIndex(columnIndex));
        }
        return val;
    }

    @Override
    public String getString(int columnIndex) {
        // The stored value is read first; for the playlist column it becomes the input to
        // createPlaylistFile.
        String val = super.getString(getActualFromMappedIndex(columnIndex));

        if (mPlaylistIndex.mapped == columnIndex) {

            // The playlist type comes from subContentType; subtype 4 is built with a fixed type of
            // 6 and the dynamic flag set.
            int assetType = super.getInt(mAssetSubTypeIndex.actual);
            long audioBitRate = super.getLong(mAudioBitrateIndex.actual);
            String uuid = super.getString(mAssetUuidIndex.actual);
            // hlsVersion is looked up by name on the underlying cursor, since it has no named
            // mapper.
            String hlsVersion = super.getString(super.getColumnIndex("hlsVersion"));
            // an hls version starting with "U" is not treated as dynamic
            boolean isDvrAsset = hlsVersion == null || !hlsVersion.startsWith("U");

            // Logging is done only when the Logger level allows it, so the strings are not built
            // otherwise.
            if (Logger.shouldLog(2)) {
                Logger.v("Getting playlist for file: "+val);
                Logger.v("Asset Id is: "+uuid+" and audio bitrate for file is: "+audioBitRate);
            }
            // build the playlist file for the asset
            if(assetType == 4) {
                val = CommonUtil.createPlaylistFile("", val, uuid, 6, true);
            } else{
                val = CommonUtil.createPlaylistFile("", val, uuid, assetType, isDvrAsset);
            }

            if (Logger.shouldLog(3)) {
                Logger.d(this.getClass().getName(), "Generated dynamic manifest URL: " + val);
            }

        }
        return val;
    }

    /**
     * Determines if the column index is accessible.
     *
     * @param columnIndex The mapped column index
     * @return true if the column can be accessed
     */
    protected boolean isAccessible(int columnIndex) {
        boolean isAccessible = false;
        // The index is checked against the underlying cursor's column count, not the client
        // projection length.
        if ( columnIndex != -1 && columnIndex < super.getColumnCount()) {
            // Only the file path and playlist columns are gated by the window checks; any other
            // valid index is accessible.
            if ( (columnIndex == mFilePathIndex.mapped) || (columnIndex == mPlaylistIndex.mapped) ) {
                isAccessible = true;
                VirtuosoDIClockHelper helper = new VirtuosoDIClockHelper();
                long completionDate = super.getLong(mCompletionIndex.actual);
                long ead = super.getLong(mEADIndex.actual);
                long eap = super.getLong(mEAPIndex.actual);
                long stw = super.getLong(mEndWinIndex.actual);
                long ftp = super.getLong(mFirstPlayIndex.actual);


                // The effective expiry combines the ead, eap, end window, completion time and
                // first play time values of the current row.
                long expiry = PermissionManager.effectiveExpiry(ead, eap, stw, completionDate, ftp);

                long nowInSeconds = helper.getClock().timeInSeconds();
                long startWindow = super.getLong(mStartWinIndex.actual);
                // Access requires startWindow at or before now and expiry after now; e.g. start
                // 100, expiry 200 passes at now 150 but fails at now 200.
                if (startWindow > nowInSeconds || expiry <= nowInSeconds) {
                    if (Logger.shouldLog(4)) {
                        Logger.i("File outside of window e: %s, n: %s, s: %s", expiry, nowInSeconds, startWindow);
                    }
                    isAccessible = false;
                } else if (columnIndex == mFilePathIndex.mapped) {
                    String filePath = super.getString(mFilePathIndex.actual);
                    if (!TextUtils.isEmpty(filePath)) {
                        isAccessible = (new File(filePath)).exists();
                    }
                }
            } else {
                isAccessible = true;
            }

        }
        return isAccessible;
    }

    @Override
    public boolean isNull(int columnIndex) {
        // The null check also goes through the client-to-underlying index translation.
        return super.isNull(getActualFromMappedIndex(columnIndex));
    }


}
