// Stand-in for Room's Room: the entry that builds a database from its generated _Impl class.
package androidx.room;

import android.content.Context;

public final class Room {
    private Room() {
    }

    public static <T extends RoomDatabase> RoomDatabase.Builder<T> databaseBuilder(Context context, Class<T> klass, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot build a database with null or empty name.");
        }
        return new RoomDatabase.Builder<>(context, klass, name);
    }

    /** The generated class: the database's binary name with '$' as '_', then "_Impl". */
    static <T> T getGeneratedImplementation(Class<?> klass) {
        String pkg = klass.getPackage().getName();
        String simple = pkg.isEmpty() ? klass.getName() : klass.getName().substring(pkg.length() + 1);
        String implName = (pkg.isEmpty() ? "" : pkg + ".") + simple.replace('$', '_') + "_Impl";
        try {
            @SuppressWarnings("unchecked")
            T impl = (T) Class.forName(implName, true, klass.getClassLoader()).getDeclaredConstructor().newInstance();
            return impl;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + implName, e);
        }
    }
}
