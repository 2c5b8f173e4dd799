package com.evlato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part in starting the app's download service: Robolectric records startService
 * and startForegroundService calls but creates no service, so the service is created here (once)
 * and handed its start commands, as Android does; the local proxy's service, which the SDK binds as
 * well as starts, gets its start commands on the instance that the bind created, and, started, runs
 * on when the SDK unbinds it (nothing stops it). Other services' starts are left alone.
 */
class ServiceHost {
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    private int handled;
    private final List<Intent> starts = new ArrayList<>();
    /** Binds a started service for as long as it runs: Robolectric destroys a service when its last client unbinds. */
    private final ServiceConnection keepStarted = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Hosts the starts from now on (those of an earlier start of the app were handed on then). */
    ServiceHost(Application app) {
        this.app = app;
        handled = shadowOf(app).getAllStartedServices().size();
    }

    /** Starts what was asked to start, and lets the main thread run what that posts. */
    void run() {
        ShadowLooper.idleMainLooper();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; handled < started.size(); handled++) {
            Intent intent = started.get(handled);
            String name = intent.getComponent().getClassName();
            Service bound = boundService(intent.getComponent());
            if (bound != null && VirtuosoClientHTTPService.class.getName().equals(name)) {
                app.bindService(intent, keepStarted, 0);
                bound.onStartCommand(intent, 0, ++startId);
                continue;
            }
            if (!VirtuosoService.class.getName().equals(name)) continue;
            starts.add(intent);
            Service service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The instance of the service that a bind created (Robolectric's real bound services), or null. */
    private static Service boundService(ComponentName component) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<ComponentName, Object> records = ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"), "records");
        Object record = records.get(component);
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    /** Stops the services, as Android does when the app's process ends. */
    void destroy() {
        for (Service service : services.values()) service.onDestroy();
        services.clear();
    }

    /** The start commands handed to the download service. */
    List<Intent> starts() {
        return starts;
    }

    /** The running service of the class, or null. */
    <T extends Service> T get(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }
}
