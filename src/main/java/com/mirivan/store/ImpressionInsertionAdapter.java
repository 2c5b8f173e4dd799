/*
 * Maps an ImpressionEntity onto the parameters of an insert into impressions for Room's insertion
 * adapter, binding null strings as SQL NULL.
 */
package com.mirivan.store;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ImpressionInsertionAdapter extends EntityInsertionAdapter {
  public ImpressionInsertionAdapter(NamiDatabase database) {
    super(database);
  }

  @Override
  public final String createQuery() {
    // Parameter order must match bind: timestamp, metric, labels, screen, id, volume. nullif
    // stores an id of 0 as NULL and any other id as given, and OR ABORT makes a conflict throw.
    return "INSERT OR ABORT INTO `impressions` (`timestamp`,`metric_name`,`developer_labels`,`screen_name`,`id`,`volume`) VALUES (?,?,?,?,nullif(?, 0),?)";
  }

  @Override
  public final void bind(SupportSQLiteStatement statement, Object item) {
    ImpressionEntity value = (ImpressionEntity)item;
    // timestamp, id and volume are bound directly, with no null branch, unlike the string fields.
    statement.bindLong(1, value.timestamp);
    String text = value.metricName;
    if (text == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, text);
    }

    text = value.developerLabels;
    if (text == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, text);
    }

    text = value.screenName;
    if (text == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, text);
    }

    statement.bindLong(5, value.id);
    statement.bindLong(6, value.volume);
  }
}
