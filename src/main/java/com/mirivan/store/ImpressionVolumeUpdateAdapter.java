/*
 * Builds the UPDATE that Room's EntityDeletionOrUpdateAdapter runs for an ImpressionVolumeEntity,
 * locating the row by metric name and developer labels.
 */
package com.mirivan.store;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ImpressionVolumeUpdateAdapter extends EntityDeletionOrUpdateAdapter {
  public ImpressionVolumeUpdateAdapter(NamiDatabase database) {
    super(database);
  }

  @Override
  public final String createQuery() {
    // The key columns are set to the same values the WHERE clause matches, so only volume really
    // changes. For example, the entity ("open", "b", 3) sets volume to 3 on the row whose
    // metric_name is 'open' and whose developer_labels is 'b'.
    return "UPDATE OR ABORT `impressions_volume` SET `metric_name` = ?,`developer_labels` = ?,`volume` = ? WHERE `metric_name` = ? AND `developer_labels` = ?";
  }

  @Override
  public final void bind(SupportSQLiteStatement statement, Object item) {
    ImpressionVolumeEntity value = (ImpressionVolumeEntity)item;
    String text = value.metricName;
    if (text == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, text);
    }

    text = value.developerLabels;
    if (text == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, text);
    }

    statement.bindLong(3, value.volume);
    // Parameters 4 and 5 repeat 1 and 2 for the WHERE clause. A null value matches no row, because
    // = NULL is never true in SQL.
    text = value.metricName;
    if (text == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, text);
    }

    text = value.developerLabels;
    if (text == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, text);
    }
  }
}
