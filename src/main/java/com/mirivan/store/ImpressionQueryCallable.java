/*
 * Reads every row of an impressions query into a list of ImpressionEntity, which
 * ImpressionDaoImpl.getAll returns. Columns are located by name once, then each row is copied with
 * null strings kept as null. The cursor and the pooled statement are released in finally, whether
 * or not reading succeeds.
 */
package com.mirivan.store;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class ImpressionQueryCallable implements Callable {
  public ImpressionQueryCallable(ImpressionDaoImpl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final Object call() {
    Cursor cursor = DBUtil.query(dao.__db, this.query, false, null);
    try {
      // Each lookup throws if its column is missing, so a bad schema fails before any row is read.
      int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
      int metricNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "metric_name");
      int developerLabelsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "developer_labels");
      int screenNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "screen_name");
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      int volumeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "volume");
      // The list is presized to the row count, so an empty table gives an empty list.
      ArrayList list = new ArrayList(cursor.getCount());

      while(cursor.moveToNext()) {
        long timestamp = cursor.getLong(timestampIndex);
        String metricName = cursor.isNull(metricNameIndex) ? null: cursor.getString(metricNameIndex);
        String developerLabels = cursor.isNull(developerLabelsIndex) ? null: cursor.getString(developerLabelsIndex);
        String screenName = cursor.isNull(screenNameIndex) ? null: cursor.getString(screenNameIndex);
        // id is read as an int. volume is not a constructor argument, so it is set afterwards.
        ImpressionEntity impression = new ImpressionEntity(timestamp, metricName, developerLabels, screenName, cursor.getInt(idIndex));
        impression.volume = cursor.getLong(volumeIndex);
        list.add(impression);
      }

      return list;
    } finally {
      cursor.close();
      this.query.release();
    }

  }

  public final ImpressionDaoImpl dao;

  public final RoomSQLiteQuery query;
}
