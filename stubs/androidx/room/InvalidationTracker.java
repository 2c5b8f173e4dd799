// Stand-in for Room's InvalidationTracker: tells observers of tables that they may have changed.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvalidationTracker {
    private final RoomDatabase database;
    private final Set<String> tableNames;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public InvalidationTracker(RoomDatabase database, Map<String, String> shadowTablesMap,
                               Map<String, Set<String>> viewTables, String... tableNames) {
        this.database = database;
        this.tableNames = new HashSet<>(Arrays.asList(tableNames));
    }

    void internalInit(SupportSQLiteDatabase db) {
    }

    public void addObserver(Observer observer) {
        for (String table : observer.tables) {
            if (!tableNames.contains(table)) {
                throw new IllegalArgumentException("There is no table with name " + table);
            }
        }
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Called after each write transaction. Without SQLite triggers it can't tell which tables were
     * written, so every observer is told that its tables may have changed.
     */
    void notifyObservers() {
        for (Observer observer : observers) {
            observer.onInvalidated(observer.tables);
        }
    }

    public abstract static class Observer {
        final Set<String> tables;

        protected Observer(String[] tables) {
            this.tables = new HashSet<>(Arrays.asList(tables));
        }

        public abstract void onInvalidated(Set<String> tables);
    }
}
