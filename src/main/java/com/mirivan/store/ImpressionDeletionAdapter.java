/*
 * Binds only an ImpressionEntity's id to a delete from impressions, so Room's deletion adapter
 * removes the row with that id and ignores every other field.
 */
package com.mirivan.store;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ImpressionDeletionAdapter extends EntityDeletionOrUpdateAdapter {
  public ImpressionDeletionAdapter(NamiDatabase database) {
    super(database);
  }

  @Override
  public final String createQuery() {
    return "DELETE FROM `impressions` WHERE `id` = ?";
  }

  @Override
  public final void bind(SupportSQLiteStatement statement, Object item) {
    statement.bindLong(1, ((ImpressionEntity)item).id);
  }
}
