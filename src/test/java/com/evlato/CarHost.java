package com.evlato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.IBinder;
import android.os.Process;
import android.service.media.MediaBrowserService;

import com.valsafen.evlato.EvlatoAndroidAutoService;
import com.valsafen.media.MediaPlaybackService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Android's and the car's part beside JavaScript's. Robolectric creates no service on a bind,
 * so the app's bound services are created here and answer their binds. Lines `Car.method(args)`
 * connect a media browser to the app as a client package, subscribe to a parent id, and send
 * transport controls to the media session as the system does; what comes back prints as lines.
 */
class CarHost {
    static final String ANDROID_AUTO = "com.google.android.projection.gearhead";
    private static final Pattern CALL = Pattern.compile("Car\\.(\\w+)\\((.*)\\);?");
    private final Application app;
    private final PrintStream out;
    private final MediaPlaybackService.MediaPlaybackBinder playback;
    private MediaBrowser browser;

    CarHost(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
        serve(Robolectric.setupService(EvlatoAndroidAutoService.class), "AndroidAuto", MediaBrowserService.SERVICE_INTERFACE);
        playback = (MediaPlaybackService.MediaPlaybackBinder) serve(Robolectric.setupService(MediaPlaybackService.class), (String) null);
    }

    private IBinder serve(Service service, String... actions) {
        IBinder binder = null;
        for (String action : actions) {
            Intent intent = new Intent(action).setClass(app, service.getClass());
            binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
        return binder;
    }

    /** {@code in} without its Car lines, which run as they are read. */
    BufferedReader lines(BufferedReader in) {
        return new BufferedReader(in) {
            @Override
            public String readLine() throws IOException {
                String line;
                while ((line = super.readLine()) != null && line.trim().startsWith("Car.")) {
                    try {
                        run(line.trim());
                    } catch (Exception e) {
                        out.println("error: " + line.trim() + " threw " + e);
                    }
                    ShadowLooper.idleMainLooper();
                }
                return line;
            }
        };
    }

    private void run(String line) throws Exception {
        Matcher call = CALL.matcher(line);
        if (!call.matches()) throw new IllegalArgumentException("not a call");
        JSONArray args = new JSONArray("[" + call.group(2) + "]");
        switch (call.group(1)) {
            case "connect": connect(args.getString(0)); break;
            case "subscribe": subscribe(args.getString(0)); break;
            case "playFromMediaId": session().onPlayFromMediaId(ANDROID_AUTO, 0, Process.myUid(), args.getString(0), null); break;
            case "skipToNext": session().onNext(ANDROID_AUTO, 0, Process.myUid()); break;
            default: throw new IllegalArgumentException("no method " + call.group(1));
        }
    }

    private void connect(String packageName) {
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), packageName);
        Context client = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        if (browser != null) browser.disconnect();
        browser = new MediaBrowser(client, new ComponentName(app, EvlatoAndroidAutoService.class),
                new MediaBrowser.ConnectionCallback() {
                    @Override public void onConnected() { out.println("Car.connect -> root " + browser.getRoot()); }
                    @Override public void onConnectionFailed() { out.println("Car.connect -> failed"); }
                }, null);
        browser.connect();
    }

    private void subscribe(String parentId) {
        browser.unsubscribe(parentId);
        browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                JSONArray items = new JSONArray();
                for (MediaBrowser.MediaItem child : children) {
                    JSONObject item = new JSONObject();
                    try {
                        item.put("id", child.getMediaId()).put("title", child.getDescription().getTitle());
                        item.putOpt("description", child.getDescription().getDescription());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    items.put(item);
                }
                out.println("Car.subscribe " + parentId + " -> " + items);
            }
        });
    }

    /** The session's side of the system's session service, which a controller's commands go to. */
    private ISessionCallback session() {
        MediaSession session = (MediaSession) playback.getMediaSessionConnector().getMediaSession().getMediaSession();
        return ReflectionHelpers.getField(session, "mCbStub");
    }
}
