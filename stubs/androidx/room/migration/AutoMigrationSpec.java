// Stand-in for Room's migration.AutoMigrationSpec: the type a generated database names for its auto-migrations.
package androidx.room.migration;

public interface AutoMigrationSpec {
}
