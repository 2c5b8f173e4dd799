/*
 * Stores one settings row in serverSettings and serves it as a nullable ServerSettings, as a Flow
 * of that row, and through narrow UPDATE setters. No UPDATE here selects a row, so each changes
 * every row in the table, while both readers take only the first row with LIMIT 1. Every setter
 * except setLastEventTimestamp also stamps modifiedAt with the time the caller passes. The guarded
 * setters compare the stored value first, so rewriting an unchanged value changes nothing. Whole
 * rows enter only through the INSERT OR REPLACE adapter, whose 53 bind positions and the 53-column
 * read must stay aligned with the ServerSettings constructor.
 */
package com.briridor.common.database.impl;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.briridor.common.data.RegistrySetting;
import com.briridor.common.data.ServerSettings;
import com.briridor.common.data.events.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Room access to the one row of serverSettings. Each write runs in its own transaction, after which observers of the table look again.
 */
public final class ServerSettingsDao_Impl extends ServerSettingsDao {
  /**
   * The database that runs every query and transaction below; all prepared statements are tied to
   * it.
   */
  private final RoomDatabase __db;

  /**
   * Each of these fields holds one compiled UPDATE. acquire lends it to a caller, the caller binds
   * every placeholder, and release returns it after the transaction ends so the next call reuses
   * the compiled form.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetLastEventTimestamp;
  private final SharedSQLiteStatement __preparedStmtOfSaveBackplaneData;
  private final SharedSQLiteStatement __preparedStmtOfSetPrivateKey;
  private final SharedSQLiteStatement __preparedStmtOfSetPublicKey;
  private final SharedSQLiteStatement __preparedStmtOfSetLastAppLaunchEventTime;
  private final SharedSQLiteStatement __preparedStmtOfSetAuthenticationStatus;
  private final SharedSQLiteStatement __preparedStmtOfSetExternalDeviceId;
  private final SharedSQLiteStatement __preparedStmtOfSetStartupTime;
  private final SharedSQLiteStatement __preparedStmtOfIncrementAppLaunchCount;
  private final SharedSQLiteStatement __preparedStmtOfResetAppLaunchData;
  private final SharedSQLiteStatement __preparedStmtOfResetAuthAppLaunchData;
  private final SharedSQLiteStatement __preparedStmtOfSetUserId;
  private final SharedSQLiteStatement __preparedStmtOfSetDeviceId;
  private final SharedSQLiteStatement __preparedStmtOfSetDevicePushToken;
  private final SharedSQLiteStatement __preparedStmtOfSaveLicenseValues;
  private final SharedSQLiteStatement __preparedStmtOfSetDownloadEnabled;
  /**
   * The full-row INSERT OR REPLACE writer shared by insert and insertDeviceId.
   */
  private final EntityInsertionAdapter<ServerSettings> __insertionAdapterOfServerSettings;
  private final SharedSQLiteStatement __preparedStmtOfSetExpiryAfterDownload;
  private final SharedSQLiteStatement __preparedStmtOfSetExpiryAfterPlay;
  private final SharedSQLiteStatement __preparedStmtOfSetMaxPermittedDownloads;
  private final SharedSQLiteStatement __preparedStmtOfSaveDeviceInfo;

  public ServerSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfSetLastEventTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This is the only update here that leaves modifiedAt untouched, so that column keeps the
        // time of the last other settings change.
        final String _query = "UPDATE serverSettings set lastEventTimestamp = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSaveBackplaneData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Six columns change in one statement: mid, usr, priv, pub, st and modifiedAt are all
        // written together, or, on failure, none are.
        final String _query = "UPDATE serverSettings set mid = ?, usr = ?, priv = ?, pub = ?, st = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetPrivateKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets priv alone, plus modifiedAt; saveBackplaneData writes priv together with pub.
        final String _query = "UPDATE serverSettings set priv = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetPublicKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE serverSettings set pub = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetLastAppLaunchEventTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // lael takes the caller's value and modifiedAt takes the write time; they are separate
        // parameters, so they can differ.
        final String _query = "UPDATE serverSettings set lael = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetAuthenticationStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes only when the status changes. With acl 2, status 2 matches no row and laal and
        // modifiedAt keep their values, while status 3 updates all three. IFNULL makes a NULL acl
        // compare as -999, so any other status replaces a NULL.
        final String _query = "UPDATE serverSettings set acl = ?, laal = ?, modifiedAt = ? WHERE IFNULL(acl, -999) != ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetExternalDeviceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Guards on mid. ifnull turns a stored NULL into the empty string before the <> test, so a
        // NULL column accepts any non-empty id. An id equal to the stored one writes nothing and
        // leaves modifiedAt as it was.
        final String _query = "UPDATE serverSettings set mid = ?, modifiedAt = ? WHERE ifnull(mid, '') <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetStartupTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Unguarded like the other plain setters, so modifiedAt moves even when st already holds
        // the value.
        final String _query = "UPDATE serverSettings set st = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementAppLaunchCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Adds rather than sets: far 4 with count 1 becomes 5, and a negative count lowers it. lsl
        // and modifiedAt take the same time.
        final String _query = "UPDATE serverSettings set far = far + ?, lsl = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetAppLaunchData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Zeroes far without reading it; lsl and modifiedAt both take the caller's time.
        final String _query = "UPDATE serverSettings SET far = 0, lsl = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetAuthAppLaunchData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Unlike setAuthenticationStatus, this has no WHERE guard. acl, laal and the launch fields
        // are written even when the status is unchanged, and laal, lsl and modifiedAt all get the
        // same time.
        final String _query = "UPDATE serverSettings set acl = ?, laal = ?, far = 0, lsl = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The same unchanged-value guard as mid, applied to usr, so modifiedAt moves only when the
        // user id differs.
        final String _query = "UPDATE serverSettings SET usr = ?, modifiedAt = ? WHERE ifnull(usr, '') <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetDeviceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Guards on de. setDeviceId returns the affected-row count, so its result shows whether
        // this guard let the write through.
        final String _query = "UPDATE serverSettings SET de = ?, modifiedAt = ? WHERE ifnull(de, '') <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetDevicePushToken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Guards on dpt, so saving the same push token again leaves modifiedAt alone.
        final String _query = "UPDATE serverSettings SET dpt = ?, modifiedAt = ? WHERE ifnull(dpt, '') <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfSaveLicenseValues = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both columns are written together when either differs. With lak A and las B, saving A
        // and C rewrites both, saving C and B rewrites both, and saving A and B changes nothing.
        final String _query = "UPDATE serverSettings SET lak = ?, las = ?, modifiedAt = ? WHERE ifnull(lak,'') <> ? OR ifnull(las,'') <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetDownloadEnabled = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Unguarded; saveDeviceInfo also writes allowdwnld.
        final String _query = "UPDATE serverSettings set allowdwnld = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__insertionAdapterOfServerSettings = new EntityInsertionAdapter<ServerSettings>(__db) {
      @Override
      public String createQuery() {
        // A constraint conflict deletes the stored row and inserts this one, so nothing of the old
        // row survives. Position n in bind feeds the nth column named here, and several column
        // names differ from the getters that fill them, such as epl from getExpireAfterPlay and
        // far from getAppLaunchCount.
        return "INSERT OR REPLACE INTO `serverSettings` (`id`,`maxDevicesAllowedForDownload`,`maxOfflineTime`,`epl`,`edwnld`,`usedDownloadQuota`,`allowdwnld`,`de`,`mid`,`usr`,`dvnck`,`dpt`,`acl`,`laal`,`pub`,`priv`,`serverUrl`,`backplaneDisabled`,`mxdwnld`,`maxAccountDownload`,`maxAssetDownloads`,`st`,`requirePermissionOnQueued`,`lak`,`las`,`maxAssetCopies`,`appLaunchFrequencyDays`,`far`,`lael`,`playMetricsCollectOptOut`,`playAssureABPlaybackPct`,`playAssureLookaheadMaxSegmentCount`,`playAssureLookaheadBackupLevel`,`playAssurePlayerBackupLevel`,`playAssureProcessingMode`,`eventMaxDefer`,`eventMaxBuffer`,`dvnckt`,`modifiedAt`,`lastEventTimestamp`,`userCreated`,`lsl`,`autoQueueNewAssets`,`backplaneIdentifier`,`deviceNotLocal`,`drmLicensePeriod`,`fragCachePeriod`,`lastReadTime`,`lastUpdateActionTimestamp`,`maxDownloadTime`,`streamingCachePeriod`,`syncInterval`,`useGroups`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerSettings value) {
        // Every column is bound, so each insert writes all 53 values from the object.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMaxDevicesAllowedForDownload());
        stmt.bindLong(3, value.getMaxOfflineTime());
        stmt.bindLong(4, value.getExpireAfterPlay());
        stmt.bindLong(5, value.getExpireAfterDownload());
        stmt.bindLong(6, value.getUsedDownloadQuota());
        // Booleans go in as 1 or 0; the readers turn them back with != 0.
        stmt.bindLong(7, value.getDownloadEnabled() ? 1 : 0);
        // A nullable string binds SQL NULL rather than a string when its getter returns null.
        if (value.getDeviceId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceId());
        }
        if (value.getExternalDeviceId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getExternalDeviceId());
        }
        if (value.getDeviceUserId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDeviceUserId());
        }
        if (value.getDeviceNickname() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDeviceNickname());
        }
        if (value.getDeviceNotificationToken() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDeviceNotificationToken());
        }
        stmt.bindLong(13, value.getAuthenticationStatus());
        stmt.bindLong(14, value.getLastAuthentication());
        if (value.getPublicKey() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPublicKey());
        }
        if (value.getPrivateKey() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPrivateKey());
        }
        if (value.getServerUrl() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getServerUrl());
        }
        stmt.bindLong(18, value.getBackplaneDisabled() ? 1 : 0);
        stmt.bindLong(19, value.getMaxPermittedDownloads());
        stmt.bindLong(20, value.getMaxAccountDownload());
        stmt.bindLong(21, value.getMaxAssetDownloads());
        stmt.bindLong(22, value.getStartupTime());
        stmt.bindLong(23, value.getRequirePermissionOnQueued() ? 1 : 0);
        if (value.getLicenseKey() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getLicenseKey());
        }
        if (value.getLicenseSignature() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getLicenseSignature());
        }
        stmt.bindLong(26, value.getMaxAssetCopies());
        stmt.bindLong(27, value.getAppLaunchFrequencyDays());
        stmt.bindLong(28, value.getAppLaunchCount());
        stmt.bindLong(29, value.getAppLaunchLastTimestamp());
        stmt.bindLong(30, value.getPlayMetricsCollectOptOut() ? 1 : 0);
        // The only real-valued column, bound as a double and read back with getDouble.
        stmt.bindDouble(31, value.getPlayAssureABPlaybackPct());
        stmt.bindLong(32, value.getPlayAssureLookaheadMaxSegmentCount());
        stmt.bindLong(33, value.getPlayAssureLookaheadBackupLevel());
        stmt.bindLong(34, value.getPlayAssurePlayerBackupLevel());
        stmt.bindLong(35, value.getPlayAssureProcessingMode());
        stmt.bindLong(36, value.getEventMaxDefer());
        stmt.bindLong(37, value.getEventMaxBuffer());
        // getDeviceCreated lands in dvnckt, the column saveDeviceInfo later updates from its
        // created argument.
        stmt.bindLong(38, value.getDeviceCreated());
        stmt.bindLong(39, value.getModifiedAt());
        stmt.bindLong(40, value.getLastEventTimestamp());
        stmt.bindLong(41, value.getUserCreated());
        // getAppLaunchCountTimestamp lands in lsl, the column the launch-count setters stamp.
        stmt.bindLong(42, value.getAppLaunchCountTimestamp());
        stmt.bindLong(43, value.getAutoQueueNewAssets() ? 1 : 0);
        if (value.getBackplaneIdentifier() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.getBackplaneIdentifier());
        }
        stmt.bindLong(45, value.getDeviceNotLocal() ? 1 : 0);
        stmt.bindLong(46, value.getDrmLicensePeriod());
        stmt.bindLong(47, value.getFragCachePeriod());
        stmt.bindLong(48, value.getLastReadTime());
        stmt.bindLong(49, value.getLastUpdateActionTimestamp());
        stmt.bindLong(50, value.getMaxDownloadTime());
        stmt.bindLong(51, value.getStreamingCachePeriod());
        stmt.bindLong(52, value.getSyncInterval());
        stmt.bindLong(53, value.getUseGroups() ? 1 : 0);
      }
    };
    this.__preparedStmtOfSetExpiryAfterDownload = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // An unguarded setter for edwnld plus modifiedAt.
        final String _query = "UPDATE serverSettings set edwnld = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetExpiryAfterPlay = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE serverSettings set epl = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetMaxPermittedDownloads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE serverSettings set mxdwnld = ?, modifiedAt = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSaveDeviceInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholders run dvnck, allowdwnld, modifiedAt, dvnckt, an order unlike
        // saveDeviceInfo's parameters.
        final String _query = "UPDATE serverSettings set dvnck = ?, allowdwnld = ?, modifiedAt = ?, dvnckt = ?";
        return _query;
      }
    };
  }

  @Override
  public ServerSettings getServerSettings() {
    // LIMIT 1 reads only the first row; the method returns null when the table is empty.
    final String _sql = "SELECT * FROM serverSettings LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by column name, and the variable names record which short column
      // feeds which field, such as allowdwnld for the download flag and acl for the authentication
      // status. A missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMaxDevicesAllowedForDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "maxDevicesAllowedForDownload");
      final int _cursorIndexOfMaxOfflineTime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxOfflineTime");
      final int _cursorIndexOfExpireAfterPlay = CursorUtil.getColumnIndexOrThrow(_cursor, "epl");
      final int _cursorIndexOfExpireAfterDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "edwnld");
      final int _cursorIndexOfUsedDownloadQuota = CursorUtil.getColumnIndexOrThrow(_cursor, "usedDownloadQuota");
      final int _cursorIndexOfDownloadEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "allowdwnld");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "de");
      final int _cursorIndexOfExternalDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
      final int _cursorIndexOfDeviceUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "usr");
      final int _cursorIndexOfDeviceNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "dvnck");
      final int _cursorIndexOfDeviceNotificationToken = CursorUtil.getColumnIndexOrThrow(_cursor, "dpt");
      final int _cursorIndexOfAuthenticationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "acl");
      final int _cursorIndexOfLastAuthentication = CursorUtil.getColumnIndexOrThrow(_cursor, "laal");
      final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pub");
      final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "priv");
      final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
      final int _cursorIndexOfBackplaneDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "backplaneDisabled");
      final int _cursorIndexOfMaxPermittedDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "mxdwnld");
      final int _cursorIndexOfMaxAccountDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "maxAccountDownload");
      final int _cursorIndexOfMaxAssetDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetDownloads");
      final int _cursorIndexOfStartupTime = CursorUtil.getColumnIndexOrThrow(_cursor, "st");
      final int _cursorIndexOfRequirePermissionOnQueued = CursorUtil.getColumnIndexOrThrow(_cursor, "requirePermissionOnQueued");
      final int _cursorIndexOfLicenseKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lak");
      final int _cursorIndexOfLicenseSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "las");
      final int _cursorIndexOfMaxAssetCopies = CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetCopies");
      final int _cursorIndexOfAppLaunchFrequencyDays = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchFrequencyDays");
      final int _cursorIndexOfAppLaunchCount = CursorUtil.getColumnIndexOrThrow(_cursor, "far");
      final int _cursorIndexOfAppLaunchLastTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lael");
      final int _cursorIndexOfPlayMetricsCollectOptOut = CursorUtil.getColumnIndexOrThrow(_cursor, "playMetricsCollectOptOut");
      final int _cursorIndexOfPlayAssureABPlaybackPct = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureABPlaybackPct");
      final int _cursorIndexOfPlayAssureLookaheadMaxSegmentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureLookaheadMaxSegmentCount");
      final int _cursorIndexOfPlayAssureLookaheadBackupLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureLookaheadBackupLevel");
      final int _cursorIndexOfPlayAssurePlayerBackupLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssurePlayerBackupLevel");
      final int _cursorIndexOfPlayAssureProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureProcessingMode");
      final int _cursorIndexOfEventMaxDefer = CursorUtil.getColumnIndexOrThrow(_cursor, "eventMaxDefer");
      final int _cursorIndexOfEventMaxBuffer = CursorUtil.getColumnIndexOrThrow(_cursor, "eventMaxBuffer");
      final int _cursorIndexOfDeviceCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dvnckt");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfLastEventTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventTimestamp");
      final int _cursorIndexOfUserCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "userCreated");
      final int _cursorIndexOfAppLaunchCountTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lsl");
      final int _cursorIndexOfAutoQueueNewAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "autoQueueNewAssets");
      final int _cursorIndexOfBackplaneIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "backplaneIdentifier");
      final int _cursorIndexOfDeviceNotLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceNotLocal");
      final int _cursorIndexOfDrmLicensePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "drmLicensePeriod");
      final int _cursorIndexOfFragCachePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "fragCachePeriod");
      final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadTime");
      final int _cursorIndexOfLastUpdateActionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateActionTimestamp");
      final int _cursorIndexOfMaxDownloadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxDownloadTime");
      final int _cursorIndexOfStreamingCachePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "streamingCachePeriod");
      final int _cursorIndexOfSyncInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "syncInterval");
      final int _cursorIndexOfUseGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "useGroups");
      final ServerSettings _result;
      if (_cursor.moveToFirst()) {
        // The arguments must follow the ServerSettings constructor order; swapping two constructor
        // parameters of the same type would read the wrong column with no error. Columns read with
        // getInt keep their value only within int range.
        final ServerSettings _item = new ServerSettings(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getLong(_cursorIndexOfMaxDevicesAllowedForDownload),
            _cursor.getLong(_cursorIndexOfMaxOfflineTime),
            _cursor.getLong(_cursorIndexOfExpireAfterPlay),
            _cursor.getLong(_cursorIndexOfExpireAfterDownload),
            _cursor.getLong(_cursorIndexOfUsedDownloadQuota),
            _cursor.getInt(_cursorIndexOfDownloadEnabled) != 0,
            _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId),
            _cursor.isNull(_cursorIndexOfExternalDeviceId) ? null : _cursor.getString(_cursorIndexOfExternalDeviceId),
            _cursor.isNull(_cursorIndexOfDeviceUserId) ? null : _cursor.getString(_cursorIndexOfDeviceUserId),
            _cursor.isNull(_cursorIndexOfDeviceNickname) ? null : _cursor.getString(_cursorIndexOfDeviceNickname),
            _cursor.isNull(_cursorIndexOfDeviceNotificationToken) ? null : _cursor.getString(_cursorIndexOfDeviceNotificationToken),
            _cursor.getInt(_cursorIndexOfAuthenticationStatus),
            _cursor.getLong(_cursorIndexOfLastAuthentication),
            _cursor.isNull(_cursorIndexOfPublicKey) ? null : _cursor.getString(_cursorIndexOfPublicKey),
            _cursor.isNull(_cursorIndexOfPrivateKey) ? null : _cursor.getString(_cursorIndexOfPrivateKey),
            _cursor.isNull(_cursorIndexOfServerUrl) ? null : _cursor.getString(_cursorIndexOfServerUrl),
            _cursor.getInt(_cursorIndexOfBackplaneDisabled) != 0,
            _cursor.getLong(_cursorIndexOfMaxPermittedDownloads),
            _cursor.getLong(_cursorIndexOfMaxAccountDownload),
            _cursor.getLong(_cursorIndexOfMaxAssetDownloads),
            _cursor.getLong(_cursorIndexOfStartupTime),
            _cursor.getInt(_cursorIndexOfRequirePermissionOnQueued) != 0,
            _cursor.isNull(_cursorIndexOfLicenseKey) ? null : _cursor.getString(_cursorIndexOfLicenseKey),
            _cursor.isNull(_cursorIndexOfLicenseSignature) ? null : _cursor.getString(_cursorIndexOfLicenseSignature),
            _cursor.getLong(_cursorIndexOfMaxAssetCopies),
            _cursor.getInt(_cursorIndexOfAppLaunchFrequencyDays),
            _cursor.getInt(_cursorIndexOfAppLaunchCount),
            _cursor.getLong(_cursorIndexOfAppLaunchLastTimestamp),
            _cursor.getInt(_cursorIndexOfPlayMetricsCollectOptOut) != 0,
            _cursor.getDouble(_cursorIndexOfPlayAssureABPlaybackPct),
            _cursor.getInt(_cursorIndexOfPlayAssureLookaheadMaxSegmentCount),
            _cursor.getInt(_cursorIndexOfPlayAssureLookaheadBackupLevel),
            _cursor.getInt(_cursorIndexOfPlayAssurePlayerBackupLevel),
            _cursor.getInt(_cursorIndexOfPlayAssureProcessingMode),
            _cursor.getInt(_cursorIndexOfEventMaxDefer),
            _cursor.getInt(_cursorIndexOfEventMaxBuffer),
            _cursor.getLong(_cursorIndexOfDeviceCreated),
            _cursor.getLong(_cursorIndexOfModifiedAt),
            _cursor.getLong(_cursorIndexOfLastEventTimestamp),
            _cursor.getLong(_cursorIndexOfUserCreated),
            _cursor.getLong(_cursorIndexOfAppLaunchCountTimestamp),
            _cursor.getInt(_cursorIndexOfAutoQueueNewAssets) != 0,
            _cursor.isNull(_cursorIndexOfBackplaneIdentifier) ? null : _cursor.getString(_cursorIndexOfBackplaneIdentifier),
            _cursor.getInt(_cursorIndexOfDeviceNotLocal) != 0,
            _cursor.getLong(_cursorIndexOfDrmLicensePeriod),
            _cursor.getInt(_cursorIndexOfFragCachePeriod),
            _cursor.getLong(_cursorIndexOfLastReadTime),
            _cursor.getLong(_cursorIndexOfLastUpdateActionTimestamp),
            _cursor.getLong(_cursorIndexOfMaxDownloadTime),
            _cursor.getInt(_cursorIndexOfStreamingCachePeriod),
            _cursor.getInt(_cursorIndexOfSyncInterval),
            _cursor.getInt(_cursorIndexOfUseGroups) != 0);
        _result = _item;
      } else {
        // On an empty table, callers get null rather than an object filled with defaults.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<ServerSettings> observeServerSettings() {
    final String _sql = "SELECT * FROM serverSettings LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room wraps call() in a Flow tied to the serverSettings table and runs it on collection and
    // after changes to that table. Passing false means call() is not run inside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"serverSettings"}, new Callable<ServerSettings>() {
      @Override
      public ServerSettings call() {
        // _statement is acquired once, outside call(), and reused on every run, so only the cursor
        // is closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMaxDevicesAllowedForDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "maxDevicesAllowedForDownload");
          final int _cursorIndexOfMaxOfflineTime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxOfflineTime");
          final int _cursorIndexOfExpireAfterPlay = CursorUtil.getColumnIndexOrThrow(_cursor, "epl");
          final int _cursorIndexOfExpireAfterDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "edwnld");
          final int _cursorIndexOfUsedDownloadQuota = CursorUtil.getColumnIndexOrThrow(_cursor, "usedDownloadQuota");
          final int _cursorIndexOfDownloadEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "allowdwnld");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "de");
          final int _cursorIndexOfExternalDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
          final int _cursorIndexOfDeviceUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "usr");
          final int _cursorIndexOfDeviceNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "dvnck");
          final int _cursorIndexOfDeviceNotificationToken = CursorUtil.getColumnIndexOrThrow(_cursor, "dpt");
          final int _cursorIndexOfAuthenticationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "acl");
          final int _cursorIndexOfLastAuthentication = CursorUtil.getColumnIndexOrThrow(_cursor, "laal");
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pub");
          final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "priv");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfBackplaneDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "backplaneDisabled");
          final int _cursorIndexOfMaxPermittedDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "mxdwnld");
          final int _cursorIndexOfMaxAccountDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "maxAccountDownload");
          final int _cursorIndexOfMaxAssetDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetDownloads");
          final int _cursorIndexOfStartupTime = CursorUtil.getColumnIndexOrThrow(_cursor, "st");
          final int _cursorIndexOfRequirePermissionOnQueued = CursorUtil.getColumnIndexOrThrow(_cursor, "requirePermissionOnQueued");
          final int _cursorIndexOfLicenseKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lak");
          final int _cursorIndexOfLicenseSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "las");
          final int _cursorIndexOfMaxAssetCopies = CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetCopies");
          final int _cursorIndexOfAppLaunchFrequencyDays = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchFrequencyDays");
          final int _cursorIndexOfAppLaunchCount = CursorUtil.getColumnIndexOrThrow(_cursor, "far");
          final int _cursorIndexOfAppLaunchLastTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lael");
          final int _cursorIndexOfPlayMetricsCollectOptOut = CursorUtil.getColumnIndexOrThrow(_cursor, "playMetricsCollectOptOut");
          final int _cursorIndexOfPlayAssureABPlaybackPct = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureABPlaybackPct");
          final int _cursorIndexOfPlayAssureLookaheadMaxSegmentCount = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureLookaheadMaxSegmentCount");
          final int _cursorIndexOfPlayAssureLookaheadBackupLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureLookaheadBackupLevel");
          final int _cursorIndexOfPlayAssurePlayerBackupLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssurePlayerBackupLevel");
          final int _cursorIndexOfPlayAssureProcessingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureProcessingMode");
          final int _cursorIndexOfEventMaxDefer = CursorUtil.getColumnIndexOrThrow(_cursor, "eventMaxDefer");
          final int _cursorIndexOfEventMaxBuffer = CursorUtil.getColumnIndexOrThrow(_cursor, "eventMaxBuffer");
          final int _cursorIndexOfDeviceCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dvnckt");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
          final int _cursorIndexOfLastEventTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEventTimestamp");
          final int _cursorIndexOfUserCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "userCreated");
          final int _cursorIndexOfAppLaunchCountTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lsl");
          final int _cursorIndexOfAutoQueueNewAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "autoQueueNewAssets");
          final int _cursorIndexOfBackplaneIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "backplaneIdentifier");
          final int _cursorIndexOfDeviceNotLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceNotLocal");
          final int _cursorIndexOfDrmLicensePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "drmLicensePeriod");
          final int _cursorIndexOfFragCachePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "fragCachePeriod");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadTime");
          final int _cursorIndexOfLastUpdateActionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateActionTimestamp");
          final int _cursorIndexOfMaxDownloadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxDownloadTime");
          final int _cursorIndexOfStreamingCachePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "streamingCachePeriod");
          final int _cursorIndexOfSyncInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "syncInterval");
          final int _cursorIndexOfUseGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "useGroups");
          final ServerSettings _result;
          if (_cursor.moveToFirst()) {
            final ServerSettings _item = new ServerSettings(
                _cursor.getInt(_cursorIndexOfId),
                _cursor.getLong(_cursorIndexOfMaxDevicesAllowedForDownload),
                _cursor.getLong(_cursorIndexOfMaxOfflineTime),
                _cursor.getLong(_cursorIndexOfExpireAfterPlay),
                _cursor.getLong(_cursorIndexOfExpireAfterDownload),
                _cursor.getLong(_cursorIndexOfUsedDownloadQuota),
                _cursor.getInt(_cursorIndexOfDownloadEnabled) != 0,
                _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId),
                _cursor.isNull(_cursorIndexOfExternalDeviceId) ? null : _cursor.getString(_cursorIndexOfExternalDeviceId),
                _cursor.isNull(_cursorIndexOfDeviceUserId) ? null : _cursor.getString(_cursorIndexOfDeviceUserId),
                _cursor.isNull(_cursorIndexOfDeviceNickname) ? null : _cursor.getString(_cursorIndexOfDeviceNickname),
                _cursor.isNull(_cursorIndexOfDeviceNotificationToken) ? null : _cursor.getString(_cursorIndexOfDeviceNotificationToken),
                _cursor.getInt(_cursorIndexOfAuthenticationStatus),
                _cursor.getLong(_cursorIndexOfLastAuthentication),
                _cursor.isNull(_cursorIndexOfPublicKey) ? null : _cursor.getString(_cursorIndexOfPublicKey),
                _cursor.isNull(_cursorIndexOfPrivateKey) ? null : _cursor.getString(_cursorIndexOfPrivateKey),
                _cursor.isNull(_cursorIndexOfServerUrl) ? null : _cursor.getString(_cursorIndexOfServerUrl),
                _cursor.getInt(_cursorIndexOfBackplaneDisabled) != 0,
                _cursor.getLong(_cursorIndexOfMaxPermittedDownloads),
                _cursor.getLong(_cursorIndexOfMaxAccountDownload),
                _cursor.getLong(_cursorIndexOfMaxAssetDownloads),
                _cursor.getLong(_cursorIndexOfStartupTime),
                _cursor.getInt(_cursorIndexOfRequirePermissionOnQueued) != 0,
                _cursor.isNull(_cursorIndexOfLicenseKey) ? null : _cursor.getString(_cursorIndexOfLicenseKey),
                _cursor.isNull(_cursorIndexOfLicenseSignature) ? null : _cursor.getString(_cursorIndexOfLicenseSignature),
                _cursor.getLong(_cursorIndexOfMaxAssetCopies),
                _cursor.getInt(_cursorIndexOfAppLaunchFrequencyDays),
                _cursor.getInt(_cursorIndexOfAppLaunchCount),
                _cursor.getLong(_cursorIndexOfAppLaunchLastTimestamp),
                _cursor.getInt(_cursorIndexOfPlayMetricsCollectOptOut) != 0,
                _cursor.getDouble(_cursorIndexOfPlayAssureABPlaybackPct),
                _cursor.getInt(_cursorIndexOfPlayAssureLookaheadMaxSegmentCount),
                _cursor.getInt(_cursorIndexOfPlayAssureLookaheadBackupLevel),
                _cursor.getInt(_cursorIndexOfPlayAssurePlayerBackupLevel),
                _cursor.getInt(_cursorIndexOfPlayAssureProcessingMode),
                _cursor.getInt(_cursorIndexOfEventMaxDefer),
                _cursor.getInt(_cursorIndexOfEventMaxBuffer),
                _cursor.getLong(_cursorIndexOfDeviceCreated),
                _cursor.getLong(_cursorIndexOfModifiedAt),
                _cursor.getLong(_cursorIndexOfLastEventTimestamp),
                _cursor.getLong(_cursorIndexOfUserCreated),
                _cursor.getLong(_cursorIndexOfAppLaunchCountTimestamp),
                _cursor.getInt(_cursorIndexOfAutoQueueNewAssets) != 0,
                _cursor.isNull(_cursorIndexOfBackplaneIdentifier) ? null : _cursor.getString(_cursorIndexOfBackplaneIdentifier),
                _cursor.getInt(_cursorIndexOfDeviceNotLocal) != 0,
                _cursor.getLong(_cursorIndexOfDrmLicensePeriod),
                _cursor.getInt(_cursorIndexOfFragCachePeriod),
                _cursor.getLong(_cursorIndexOfLastReadTime),
                _cursor.getLong(_cursorIndexOfLastUpdateActionTimestamp),
                _cursor.getLong(_cursorIndexOfMaxDownloadTime),
                _cursor.getInt(_cursorIndexOfStreamingCachePeriod),
                _cursor.getInt(_cursorIndexOfSyncInterval),
                _cursor.getInt(_cursorIndexOfUseGroups) != 0);
            _result = _item;
          } else {
            // The Flow emits null while the table has no row.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public long getLastEventTimestamp() {
    // max() gives exactly one row even with no settings row, holding NULL in that case. With a
    // single row it is that row's lastEventTimestamp, and with more rows it is the largest.
    final String _sql = "SELECT max(lastEventTimestamp) FROM serverSettings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // A fallback for a cursor with no row at all.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void setLastEventTimestamp(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    // Every setter below follows this pattern: acquire, bind every placeholder, then run inside a
    // transaction. Binding first means a bind failure throws before any transaction opens.
    // Releasing in finally, after endTransaction, frees the shared statement even when the update
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetLastEventTimestamp.acquire();
    _stmt.bindLong(1, timestamp);
    __db.beginTransaction();
    try {
      // The row count from executeUpdateDelete is dropped, so on an empty table this call does
      // nothing and reports nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetLastEventTimestamp.release(_stmt);
    }
  }

  /**
   * Returns the count from executeUpdateDelete: 1 with the one settings row, or 0 when the table
   * is empty, since the statement has no other condition.
   */
  @Override
  public int saveBackplaneData(final String aExternalDeviceID, final String aUser, final String privateKey, final String publicKey, final long startupTime, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSaveBackplaneData.acquire();
    // Only the external device id is null-checked; a null writes SQL NULL to mid, while the other
    // strings are bound directly.
    if (aExternalDeviceID == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, aExternalDeviceID);
    }
    _stmt.bindString(2, aUser);
    _stmt.bindString(3, privateKey);
    _stmt.bindString(4, publicKey);
    _stmt.bindLong(5, startupTime);
    _stmt.bindLong(6, time);
    __db.beginTransaction();
    try {
      // The count is captured inside the transaction and returned once endTransaction in finally
      // has committed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSaveBackplaneData.release(_stmt);
    }
  }

  @Override
  public void setPrivateKey(final String privateKey, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetPrivateKey.acquire();
    // The key is bound as given, with the caller's time for modifiedAt.
    _stmt.bindString(1, privateKey);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetPrivateKey.release(_stmt);
    }
  }

  @Override
  public void setPublicKey(final String publicKey, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetPublicKey.acquire();
    _stmt.bindString(1, publicKey);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetPublicKey.release(_stmt);
    }
  }

  @Override
  public void setLastAppLaunchEventTime(final long lastEventTimestamp, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetLastAppLaunchEventTime.acquire();
    // Two separate times: lael takes lastEventTimestamp and modifiedAt takes time.
    _stmt.bindLong(1, lastEventTimestamp);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetLastAppLaunchEventTime.release(_stmt);
    }
  }

  @Override
  public void setAuthenticationStatus(final int aStatus, final long lastAuth, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAuthenticationStatus.acquire();
    // aStatus is bound at 1 as the new value and again at 4 for the guard comparison; the two must
    // stay equal for the guard to skip an unchanged status.
    _stmt.bindLong(1, aStatus);
    _stmt.bindLong(2, lastAuth);
    _stmt.bindLong(3, time);
    _stmt.bindLong(4, aStatus);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetAuthenticationStatus.release(_stmt);
    }
  }

  @Override
  public void setExternalDeviceId(final String externalDeviceId, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetExternalDeviceId.acquire();
    // externalDeviceId fills both the new value and the comparison value.
    _stmt.bindString(1, externalDeviceId);
    _stmt.bindLong(2, time);
    _stmt.bindString(3, externalDeviceId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetExternalDeviceId.release(_stmt);
    }
  }

  @Override
  public void setStartupTime(final long startupTime, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetStartupTime.acquire();
    _stmt.bindLong(1, startupTime);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetStartupTime.release(_stmt);
    }
  }

  @Override
  public void incrementAppLaunchCount(final int count, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementAppLaunchCount.acquire();
    // count is added to far; time is bound twice, to lsl and to modifiedAt.
    _stmt.bindLong(1, count);
    _stmt.bindLong(2, time);
    _stmt.bindLong(3, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfIncrementAppLaunchCount.release(_stmt);
    }
  }

  @Override
  public void resetAppLaunchData(final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetAppLaunchData.acquire();
    // time fills both lsl and modifiedAt.
    _stmt.bindLong(1, time);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetAppLaunchData.release(_stmt);
    }
  }

  @Override
  public void resetAuthAppLaunchData(final int status, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetAuthAppLaunchData.acquire();
    // status sets acl, and time is bound three times, to laal, lsl and modifiedAt.
    _stmt.bindLong(1, status);
    _stmt.bindLong(2, time);
    _stmt.bindLong(3, time);
    _stmt.bindLong(4, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetAuthAppLaunchData.release(_stmt);
    }
  }

  @Override
  public void setUserId(final String userId, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUserId.acquire();
    // userId is bound as the new value and again for the guard.
    _stmt.bindString(1, userId);
    _stmt.bindLong(2, time);
    _stmt.bindString(3, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetUserId.release(_stmt);
    }
  }

  /**
   * Returns the affected-row count. Storing X over X gives 0, storing Y over X gives 1 with one
   * row, and an empty table gives 0, so a 0 alone doesn't show which case happened.
   */
  @Override
  public int setDeviceId(final String deviceId, final long modified) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetDeviceId.acquire();
    _stmt.bindString(1, deviceId);
    _stmt.bindLong(2, modified);
    _stmt.bindString(3, deviceId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetDeviceId.release(_stmt);
    }
  }

  @Override
  public void setDevicePushToken(final String pushToken, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetDevicePushToken.acquire();
    // pushToken is both the new value and the guard's comparison value.
    _stmt.bindString(1, pushToken);
    _stmt.bindLong(2, time);
    _stmt.bindString(3, pushToken);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetDevicePushToken.release(_stmt);
    }
  }

  @Override
  public void saveLicenseValues(final String licenseKey, final String licenseSignature, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSaveLicenseValues.acquire();
    // Four string binds carry two values: positions 1 and 2 set lak and las, and positions 4 and 5
    // feed the two inequality tests joined by OR.
    _stmt.bindString(1, licenseKey);
    _stmt.bindString(2, licenseSignature);
    _stmt.bindLong(3, time);
    _stmt.bindString(4, licenseKey);
    _stmt.bindString(5, licenseSignature);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSaveLicenseValues.release(_stmt);
    }
  }

  @Override
  public void setDownloadEnabled(final boolean aEnabled, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetDownloadEnabled.acquire();
    // Stored as 1 or 0 to match the != 0 test on read.
    _stmt.bindLong(1, aEnabled ? 1 : 0);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetDownloadEnabled.release(_stmt);
    }
  }

  @Override
  public void insert(final ServerSettings settings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Writes the whole object, so every field, including any the caller never set, replaces its
      // stored column. A failure throws before setTransactionSuccessful and the insert rolls back.
      __insertionAdapterOfServerSettings.insert(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setExpiryAfterDownload(final long expiry, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetExpiryAfterDownload.acquire();
    // expiry goes to edwnld and time to modifiedAt.
    _stmt.bindLong(1, expiry);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetExpiryAfterDownload.release(_stmt);
    }
  }

  @Override
  public void setExpiryAfterPlay(final long expiry, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetExpiryAfterPlay.acquire();
    // expiry goes to epl; this setter and setExpiryAfterDownload differ only in the column they
    // write.
    _stmt.bindLong(1, expiry);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetExpiryAfterPlay.release(_stmt);
    }
  }

  @Override
  public void setMaxPermittedDownloads(final long max, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetMaxPermittedDownloads.acquire();
    // max goes to mxdwnld, the column the insert fills from getMaxPermittedDownloads.
    _stmt.bindLong(1, max);
    _stmt.bindLong(2, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetMaxPermittedDownloads.release(_stmt);
    }
  }

  @Override
  public void saveDeviceInfo(final boolean enabled, final String nickname, final long created, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSaveDeviceInfo.acquire();
    // Bound in SQL order, not parameter order: nickname to dvnck, enabled to allowdwnld, time to
    // modifiedAt and created to dvnckt. time and created are both long, so swapping them would
    // compile and store each in the other's column.
    _stmt.bindString(1, nickname);
    _stmt.bindLong(2, enabled ? 1 : 0);
    _stmt.bindLong(3, time);
    _stmt.bindLong(4, created);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSaveDeviceInfo.release(_stmt);
    }
  }

  @Override
  public void insertDeviceId(final ServerSettings serverSettings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The same full-row INSERT OR REPLACE as insert, so every column is written from the object,
      // not only the device id columns.
      __insertionAdapterOfServerSettings.insert(serverSettings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
