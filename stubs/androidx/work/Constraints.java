// Stand-in for androidx.work's Constraints: the conditions a work request waits for (the network).
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Constraints {
    public static final Constraints NONE = new Builder().build();

    private final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public NetworkType getRequiredNetworkType() { return requiredNetworkType; }

    /** Whether the device meets these constraints now. */
    boolean areMet(Context context) {
        if (requiredNetworkType == NetworkType.NOT_REQUIRED) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        switch (requiredNetworkType) {
            case UNMETERED: return !cm.isActiveNetworkMetered();
            case METERED: return cm.isActiveNetworkMetered();
            case NOT_ROAMING: return !info.isRoaming();
            default: return true;
        }
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
