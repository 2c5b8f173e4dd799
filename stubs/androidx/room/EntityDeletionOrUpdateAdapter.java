// Stand-in for Room's EntityDeletionOrUpdateAdapter: binds an entity into its delete or update statement and runs it.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityDeletionOrUpdateAdapter<T> extends SharedSQLiteStatement {
    public EntityDeletionOrUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, T entity);

    /** Returns the number of rows the statement changed. */
    public final int handle(T entity) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, entity);
            return statement.executeUpdateDelete();
        } finally {
            release(statement);
        }
    }

    public final int handleMultiple(Iterable<? extends T> entities) {
        int total = 0;
        for (T entity : entities) {
            total += handle(entity);
        }
        return total;
    }
}
