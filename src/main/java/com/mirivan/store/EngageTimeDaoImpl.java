/*
 * Implements the engage-time DAO on Room with coroutines. recordEvent reads every row of
 * engage_times through EngageTimeQueryCallable, and recordEventAsync inserts one entity through
 * the insertion adapter inside a transaction. Both hand their work to CoroutinesRoom.execute,
 * which suspends the caller until the database work finishes. The constructor passes this object
 * and the database to the adapter, and both the adapter and the callable reach the database
 * through __db.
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


public final class EngageTimeDaoImpl
  implements EngageTimeDao {
  @Override
  public final Object recordEvent(Continuation<? super java.util.List<EngageTimeEntity>> continuation) {
    final String _sql = "SELECT * From engage_times";
    // Despite the method's name this only reads. The pooled statement takes no arguments and is
    // released by EngageTimeQueryCallable in its finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql,0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read opens no transaction; the signal lets Room cancel the query if the
    // coroutine is cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new EngageTimeQueryCallable(this,_statement), continuation);
  }

  @Override
  public final Object recordEventAsync(final EngageTimeEntity entity, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable() {
      @Override
      public Unit call() {
        // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // change back and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfEngageTimeEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }


  public EngageTimeDaoImpl(NamiDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfEngageTimeEntity = new EngageTimeInsertionAdapter(this, database);
  }

  public final RoomDatabase __db;

  public final StoreMarker converter = new StoreMarker();

  public final EngageTimeInsertionAdapter __insertionAdapterOfEngageTimeEntity;
}
