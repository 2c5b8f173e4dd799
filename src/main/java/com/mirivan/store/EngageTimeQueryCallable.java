/*
 * Turns the rows of an engage_times query into a list of EngageTimeEntity objects.
 * EngageTimeDaoImpl builds this callable with the prepared statement, and Room calls call() when
 * it runs the query. Column positions are looked up once by name, then each row is copied: null
 * columns stay null and the two time columns are wrapped back into Start and End events. The
 * cursor and the pooled statement are both released in finally, so one instance serves a single
 * call.
 */
package com.mirivan.store;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class EngageTimeQueryCallable implements Callable {
  public EngageTimeQueryCallable(EngageTimeDaoImpl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final Object call() {
    Cursor cursor = DBUtil.query(dao.__db, this.query, false, null);
    try {
      // getColumnIndexOrThrow throws if a column is absent, so a table missing any of these seven
      // columns fails before any row is read.
      int startTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "start_time");
      int endTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "end_time");
      int metricNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "metric_name");
      int developerLabelsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "developer_labels");
      int screenNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "screen_name");
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      int volumeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "volume");
      // The list is sized to the row count up front, so an empty table yields an empty list, never
      // null.
      ArrayList list = new ArrayList(cursor.getCount());

      while (cursor.moveToNext()) {
        Long startTimeValue;
        if (cursor.isNull(startTimeIndex)) {
          startTimeValue = null;
        } else {
          startTimeValue = cursor.getLong(startTimeIndex);
        }
        // A NULL start_time gives a null Start rather than a Start holding null, which mirrors how
        // EngageTimeInsertionAdapter.bind writes it.
        EngageEvent.Start start = startTimeValue != null ? new EngageEvent.Start(startTimeValue) : null;

        Long endTimeValue;
        if (cursor.isNull(endTimeIndex)) {
          endTimeValue = null;
        } else {
          endTimeValue = cursor.getLong(endTimeIndex);
        }
        EngageEvent.End end = endTimeValue != null ? new EngageEvent.End(endTimeValue) : null;

        String metricName;
        if (cursor.isNull(metricNameIndex)) {
          metricName = null;
        } else {
          metricName = cursor.getString(metricNameIndex);
        }

        String developerLabels;
        if (cursor.isNull(developerLabelsIndex)) {
          developerLabels = null;
        } else {
          developerLabels = cursor.getString(developerLabelsIndex);
        }

        String screenName;
        if (cursor.isNull(screenNameIndex)) {
          screenName = null;
        } else {
          screenName = cursor.getString(screenNameIndex);
        }

        // id is read as an int although bind writes it with bindLong. volume is not a constructor
        // argument, so it is set on the entity afterwards.
        EngageTimeEntity entity = new EngageTimeEntity(start, end, metricName, developerLabels, screenName, cursor.getInt(idIndex));
        entity.volume = cursor.getLong(volumeIndex);
        list.add(entity);
      }

      return list;
    } finally {
      // These steps run even if reading throws, so the cursor is closed and the statement goes
      // back to Room's pool on every path.
      cursor.close();
      this.query.release();
    }

  }

  public final EngageTimeDaoImpl dao;

  public final RoomSQLiteQuery query;
}
