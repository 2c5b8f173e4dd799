/*
 * Binds an ImpressionVolumeEntity to an insert into impressions_volume. Room's insertion adapter
 * prepares the SQL from createQuery and calls bind once per entity.
 */
package com.mirivan.store;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ImpressionVolumeInsertionAdapter extends EntityInsertionAdapter {
  public ImpressionVolumeInsertionAdapter(NamiDatabase database) {
    super(database);
  }

  @Override
  public final String createQuery() {
    // OR ABORT makes a constraint conflict throw rather than overwrite the row. Parameters are
    // name, labels, volume, in that order.
    return "INSERT OR ABORT INTO `impressions_volume` (`metric_name`,`developer_labels`,`volume`) VALUES (?,?,?)";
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

    // volume is bound directly, with no null branch, unlike the two string columns.
    statement.bindLong(3, value.volume);
  }
}
