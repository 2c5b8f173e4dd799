// Stand-in for Room's CoroutinesRoom: runs a DAO's query or write as a coroutine, off the caller's thread.
package androidx.room

import android.os.CancellationSignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext

class CoroutinesRoom private constructor() {
    companion object {
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
            // Inside withTransaction the call stays on the transaction's thread.
            if (coroutineContext[TransactionElement]?.database === db) return callable.call()
            return withContext(Dispatchers.IO) { callable.call() }
        }

        @JvmStatic
        suspend fun <R> execute(
            db: RoomDatabase,
            inTransaction: Boolean,
            cancellationSignal: CancellationSignal?,
            callable: Callable<R>
        ): R {
            val cancel = coroutineContext[Job]?.invokeOnCompletion { if (it != null) cancellationSignal?.cancel() }
            try {
                return execute(db, inTransaction, callable)
            } finally {
                cancel?.dispose()
            }
        }

        /** Emits the query's result now and again after each write to the database that touches its tables. */
        @JvmStatic
        fun <R> createFlow(db: RoomDatabase, inTransaction: Boolean, tableNames: Array<String>, callable: Callable<R>): Flow<R> = flow {
            val invalidated = Channel<Unit>(Channel.CONFLATED)
            val observer = object : InvalidationTracker.Observer(tableNames) {
                override fun onInvalidated(tables: Set<String>) {
                    invalidated.trySend(Unit)
                }
            }
            invalidated.trySend(Unit)
            db.invalidationTracker.addObserver(observer)
            try {
                for (signal in invalidated) emit(execute(db, inTransaction, callable))
            } finally {
                db.invalidationTracker.removeObserver(observer)
            }
        }
    }
}
