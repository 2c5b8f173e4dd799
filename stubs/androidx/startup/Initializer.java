// Stand-in for androidx.startup's Initializer: a component set up at app start.
package androidx.startup;

import android.content.Context;

import java.util.List;

public interface Initializer<T> {
    T create(Context context);

    /** The initializers that must run before this one. */
    List<Class<? extends Initializer<?>>> dependencies();
}
