// Stand-in for room-ktx's RoomDatabase.withTransaction: a suspending block run as one transaction.
@file:JvmName("RoomDatabaseKt")

package androidx.room

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Marks a coroutine that runs inside a database's withTransaction, on the transaction's one thread. */
internal class TransactionElement(val database: RoomDatabase) : AbstractCoroutineContextElement(TransactionElement) {
    companion object Key : CoroutineContext.Key<TransactionElement>
}

suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R {
    if (coroutineContext[TransactionElement]?.database === this) {
        return block()
    }
    // SQLite ties a transaction to one thread, so the whole block runs on a thread of its own.
    val executor = Executors.newSingleThreadExecutor()
    try {
        return withContext(executor.asCoroutineDispatcher() + TransactionElement(this)) {
            RoomDatabase.suspendingTransaction.set(true)
            beginTransaction()
            try {
                block().also { setTransactionSuccessful() }
            } finally {
                endTransaction()
                RoomDatabase.suspendingTransaction.remove()
            }
        }
    } finally {
        executor.shutdown()
    }
}
