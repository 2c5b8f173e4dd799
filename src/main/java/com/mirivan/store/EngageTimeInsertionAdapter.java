/*
 * Maps an EngageTimeEntity onto the positional parameters of an insert into engage_times. Room's
 * EntityInsertionAdapter compiles the SQL from createQuery, calls bind for each entity and runs
 * the statement.
 */
package com.mirivan.store;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class EngageTimeInsertionAdapter extends EntityInsertionAdapter {
  public EngageTimeInsertionAdapter(EngageTimeDaoImpl dao, NamiDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public final String createQuery() {
    // Parameter order must match bind: start, end, metric, labels, screen, id, volume. OR ABORT
    // makes a constraint conflict throw.
    return "INSERT OR ABORT INTO `engage_times` (`start_time`,`end_time`,`metric_name`,`developer_labels`,`screen_name`,`id`,`volume`) VALUES (?,?,?,?,?,nullif(?, 0),?)";
  }

  @Override
  public final void bind(SupportSQLiteStatement statement, Object item) {
    EngageTimeEntity value = (EngageTimeEntity) item;
    // A missing Start or End event, or one with a null time, is written as SQL NULL; otherwise its
    // time goes in the column.
    EngageEvent.Start start = value.startTime;
    Long startTime = start != null ? start.time : null;
    if (startTime == null) {
      statement.bindNull(1);
    } else {
      statement.bindLong(1, startTime);
    }

    EngageEvent.End end = value.endTime;
    Long endTime = end != null ? end.time : null;
    if (endTime == null) {
      statement.bindNull(2);
    } else {
      statement.bindLong(2, endTime);
    }

    String text = value.metricName;
    if (text == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, text);
    }

    text = value.developerLabels;
    if (text == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, text);
    }

    text = value.screenName;
    if (text == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, text);
    }

    // The SQL wraps this parameter in nullif, so an id of 0 is stored as NULL while an id of 42 is
    // stored as 42.
    statement.bindLong(6, value.id);
    statement.bindLong(7, value.volume);
  }

  public final EngageTimeDaoImpl dao;
}
