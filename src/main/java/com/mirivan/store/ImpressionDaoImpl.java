/*
 * Implements ImpressionDao on Room. insert runs the insertion adapter inside a transaction, and
 * getAll reads every row of impressions through ImpressionQueryCallable. Both go through
 * CoroutinesRoom.execute, so the caller suspends until the database work completes, and both reach
 * the database through __db.
 */
package com.mirivan.store;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;


public final class ImpressionDaoImpl
  implements ImpressionDao {
  @Override
  public final Object insert(final ImpressionEntity impression, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
          // change back.
          __insertionAdapterOfImpressionEntity.insert(impression);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public final Object getAll(Continuation<? super java.util.List<ImpressionEntity>> continuation) {
    final String _sql = "SELECT * From impressions";
    // The pooled statement is released by ImpressionQueryCallable once it has read the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql,0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read opens no transaction; the signal cancels the query if the coroutine is
    // cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal,new ImpressionQueryCallable(this,_statement), continuation);
  }


  public ImpressionDaoImpl(NamiDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfImpressionEntity = new ImpressionInsertionAdapter(database);
    // The deletion adapter is created but not kept.
    new ImpressionDeletionAdapter(database);
  }

  public final RoomDatabase __db;

  public final ImpressionInsertionAdapter __insertionAdapterOfImpressionEntity;
}
