/*
 * Exercises the download SDK's settings repository, clock, analytics event store and backplane
 * requests inside the app Robolectric starts. Each test mounts external storage, then calls
 * startup(), which runs the common startup and waits until the registry and server settings have
 * loaded. Tests with a MockWebServer first point the manifest's server URL at it. Tests that need
 * credentials store them with register() after startup. Database work and requests go through
 * background(), and conditions met on the SDK's threads are polled with await(), which
 * CommonJobsTest shares. Results are read from the server's recorded requests, the broadcasts
 * Robolectric records and the repositories.
 */
package com.briridor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.briridor.common.comms.ServerComms;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.common.data.ServerSettings;
import com.briridor.common.data.events.Event;
import com.briridor.common.data.events.errorcategories.BackplaneErrorCategory;
import com.briridor.common.data.events.errorcategories.ManifestParserErrorCategory;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.repository.interfaces.ISettingsRepository;
import com.briridor.common.utility.DiskUtils;
import com.briridor.common.utility.LicenseVerifier;
import com.briridor.common.utility.Logger;
import com.briridor.common.utility.VirtuosoClock;

import org.junit.Before;
import org.junit.Test;
import com.evlato.AppRunner;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import kotlin.Unit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The download SDK's settings store, clock, analytics and backplane comms in the app Robolectric starts. */
@RunWith(AppRunner.class)
public class CommsJobsTest {
    /** How the backplane refuses: its response_header with code -3 (invalid credentials). */
    private static final String REFUSAL = "{\"response_header\":{\"timestamp\":1,\"response_code\":-3,\"response_string\":\"invalid credentials\"}}";
    /**
     * A success header left without its closing brace: each use appends further fields and the
     * final brace, as in OK + ",\"event_error\":[]}".
     */
    private static final String OK = "{\"response_header\":{\"timestamp\":1,\"response_code\":0,\"response_string\":\"ok\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Receives the SDK's result broadcasts; Robolectric keeps them for the test to read. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Before
    public void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the common startup, waits for it and for the settings to load. */
    private ISettingsRepository startup() throws InterruptedException {
        // The startup's completion callback counts the latch down; if that does not happen within
        // 10 s the assertion fails instead of the test hanging.
        CountDownLatch started = new CountDownLatch(1);
        CommonFunctions.startupCommonComponents(app, started::countDown);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        ISettingsRepository settings = ISettingsRepository.getInstance(app);
        // The registry and the server settings load on an IO thread after the startup.
        await(() -> settings.getRegistryValue("ids") != null && settings.getServerSettings().getDeviceId() != null);
        return settings;
    }

    /** Stores the credentials the backplane requests are signed with, as the SDK's host does. */
    private static void register(ISettingsRepository settings) throws Exception {
        background(() -> {
            // The user id user-1 stored here shows up later in analytics uploads and in the synced
            // server settings.
            settings.saveBackplaneData(null, "user-1", "private-key", "public-key", 0L);
            return null;
        });
    }

    /**
     * Waits up to 30 s for the condition, which the SDK meets on its own threads; meanwhile the
     * device's clock (Robolectric's, which the SDK's delayed tasks follow) moves on with real time,
     * and the main thread runs what is posted to it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round costs 50 ms of real sleep plus 50 ms of Robolectric time, so 600 rounds make
        // the 30 s limit; the loop stops as soon as the condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // A last check after the loop makes a timeout fail the test here instead of letting it
        // carry on with unmet state.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the call off the main thread, as the SDK's database and requests must. */
    static <T> T background(Callable<T> call) throws Exception {
        // get throws TimeoutException after 30 s, and an exception from the call comes back
        // wrapped in ExecutionException, so a failing SDK call fails the test.
        return Executors.newSingleThreadExecutor().submit(call).get(30, TimeUnit.SECONDS);
    }

    /** Points the SDK at another backplane (the manifest's BRIRIDOR_SERVER_URL). */
    private void backplaneAt(MockWebServer server) throws Exception {
        // Changes the meta-data in the package info Robolectric keeps for the app; the tests do
        // this before startup(), so the SDK uses the mock server's base URL from its first
        // request.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BRIRIDOR_SERVER_URL", server.url("/").toString());
    }

    /** A backplane answering each path by the given function, with the HTTP Date header. */
    private static Dispatcher backplane(Function<String, String> answer) {
        // Locale.US keeps day and month names in English, and the GMT zone makes z print GMT, the
        // form the HTTP Date header uses.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query string is cut off before the path reaches the function, so
                // /Analytics/client/logevents/2?sig=abc is seen as /Analytics/client/logevents/2;
                // every response also carries the server's current time in Date.
                return new MockResponse().setBody(answer.apply(request.getPath().replaceFirst("\\?.*", "")))
                        .addHeader("Date", http.format(new Date()));
            }
        };
    }

    /** The next request the server had for the path. */
    private static RecordedRequest next(MockWebServer server, String path) throws InterruptedException {
        // takeRequest gives null after a second with no request, which ends the loop; requests for
        // other paths are taken and dropped, so a later call cannot see them.
        for (RecordedRequest request; (request = server.takeRequest(1, TimeUnit.SECONDS)) != null; ) {
            // Only a request whose path is followed directly by a sig query parameter matches.
            if (request.getPath().startsWith(path + "?sig=")) return request;
        }
        return null;
    }

    /** The extras of the last broadcast of the action. */
    private android.os.Bundle lastBroadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the latest broadcast of the action wins when several were sent; if
        // none matches, the result is null.
        for (int i = intents.size() - 1; i >= 0; i--) {
            // Actions carry the provider prefix, so DEVICE_REGISTRATION is matched as
            // com.evlato.virtuoso.provider.virtuoso.intent.action.DEVICE_REGISTRATION.
            if (intents.get(i).getAction().equals("com.evlato.virtuoso.provider." + action)) return intents.get(i).getExtras();
        }
        return null;
    }

    @Test
    public void commonStartupOpensTheSettingsAndResumesTheClock() throws Exception {
        ISettingsRepository settings = startup();
        // Startup records the keystore root from DiskUtils in the registry, uses no licence key
        // and leaves the clock with a handler thread.
        assertEquals(DiskUtils.INSTANCE.getKeystoreRootDirectory(), settings.getRegistryValue("root_keystore_dir_path"));
        assertFalse(CommonFunctions.usingLicenseKey());
        assertNotNull(((VirtuosoClock) IVirtuosoClock.getInstance(app)).getMHandlerThread());
    }

    @Test
    public void clockIsUntrustedWithoutNetworkTimeAndKeepsTrying() throws Exception {
        startup();
        // Each time sync asks for network time, then for the backplane's, whose heartbeat has
        // no credentials to go with yet.
        List<String> heartbeats = new CopyOnWriteArrayList<>();
        // The tree collects only heartbeat attempts dropped for lack of a private key; this test
        // never calls register(), so no credentials exist.
        Logger.Forest.plant(new Logger.Tree() {
            @Override
            public void log(int priority, String tag, String message, Throwable t) {
                if (message.contains("no private key supplied") && message.endsWith("/Subscriptions/client/heartbeat")) heartbeats.add(message);
            }
        }, app);
        IVirtuosoClock clock = IVirtuosoClock.getInstance(app);
        // An untrusted clock checks the connection 5 s after it was last asked, then syncs again.
        assertFalse(clock.trusted());
        // At least one such heartbeat must be tried while the clock stays untrusted, showing that
        // sync keeps going after network time gives nothing.
        await(() -> !heartbeats.isEmpty());
        assertFalse(clock.trusted());
    }

    @Test
    public void registryValuesAndInstallDateSurviveARestart() throws Exception {
        ISettingsRepository settings = startup();
        // The registry write runs off the main thread, as database work must.
        background(() -> {
            settings.updateRegistryValue("downloader_init_state", "2");
            return null;
        });
        // The install date is read and verified before the restart so that it can be compared
        // afterwards.
        LicenseVerifier.InstallDateValues installed = new LicenseVerifier().installDatevalues();
        assertTrue(installed.getVerified());

        // After the restart, startup() returns a different repository instance, yet the registry
        // value and the verified install date stay the same, so both come from storage.
        SdkProcess.restart(app);
        ISettingsRepository restarted = startup();
        assertNotSame(settings, restarted);
        assertEquals("2", restarted.getRegistryValue("downloader_init_state"));
        LicenseVerifier.InstallDateValues again = new LicenseVerifier().installDatevalues();
        assertTrue(again.getVerified());
        assertEquals(installed.getInstallDate(), again.getInstallDate());
    }

    @Test
    public void analyticsEventsAreKeptWhenTheirUploadIsRefused() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Every path answers with the refusal, so the upload fails.
            server.setDispatcher(backplane(path -> REFUSAL));
            // The URL must be set before startup() so that the SDK's requests reach this server.
            backplaneAt(server);
            register(startup());
            IEventRepository events = IEventRepository.getInstance(app);
            background(() -> {
                // The 1.5 becomes the event's ttff field in the upload, and INSTALL becomes
                // reset_type 1.
                events.createPlayStartEvent("asset-1", "uuid-1", 1.5);
                events.createResetEvent(IEventRepository.ResetReason.INSTALL);
                return null;
            });
            List<Event> recorded = background(events::getEvents);
            assertEquals(2, recorded.size());
            // Events come back in the order they were created, play start first.
            assertEquals(IEventRepository.EVENT_TYPE_PLAY_START, recorded.get(0).getType());
            assertEquals("uuid-1", recorded.get(0).getAssetUuid());

            // A refused upload returns false, but the request was still sent with both events and
            // the stored user id, and both events stay stored afterwards.
            assertFalse(background(() -> ServerComms.sendLogEvents(app)));
            String upload = next(server, "/Analytics/client/logevents/2").getBody().readUtf8();
            assertTrue(upload, upload.contains("\"ttff\":1.5") && upload.contains("\"reset_type\":1") && upload.contains("\"user_id\":\"user-1\""));
            assertEquals(Integer.valueOf(2), background(events::getEventCount));
        }
    }

    @Test
    public void deliveredEventsAreDeletedInBatchesOf100() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Success with an empty event_error list, so every delivered event counts as accepted.
            server.setDispatcher(backplane(path -> OK + ",\"event_error\":[]}"));
            backplaneAt(server);
            register(startup());
            IEventRepository events = IEventRepository.getInstance(app);
            background(() -> {
                // 101 events are one more than a batch holds, which forces a second upload.
                for (int i = 0; i < 101; i++) events.createQueueForDownloadEvent("asset-" + i, "uuid-" + i);
                return null;
            });
            assertTrue(background(() -> ServerComms.sendLogEvents(app)));
            // Splitting on either marker and subtracting one counts the matches: 100 matches give
            // 101 pieces, so the first request must carry exactly 100 events.
            assertEquals(100, next(server, "/Analytics/client/logevents/2").getBody().readUtf8().split("\"queue_for_download\"|\"event\":2,").length - 1);
            // The one remaining event goes in a second request, after which the store is empty.
            assertNotNull(next(server, "/Analytics/client/logevents/2"));
            assertEquals(Integer.valueOf(0), background(events::getEventCount));
        }
    }

    @Test
    public void onlyErrorsMeantForAnalyticsAreRecorded() throws Exception {
        startup();
        IEventRepository events = IEventRepository.getInstance(app);
        background(() -> {
            // A backplane sync failure is passed in but not kept as an analytics event.
            events.createDownloadErrorEvent("asset-1", "uuid-1", new BackplaneErrorCategory.DefaultError(
                    "Server.java", 1, BackplaneErrorCategory.BackplaneErrorCode.SYNC_FAILURE, null, null));
            // The manifest parser's HTTP error is kept: its 404 becomes sub_error_code, the true
            // flag becomes fastplay 1, and error_code is 2001.
            events.createDownloadErrorEvent("asset-1", "uuid-1", new ManifestParserErrorCategory.HTTPError(
                    "Parser.kt", 2, "http://localhost/m.m3u8", 404, true));
            return null;
        });
        List<Event> recorded = background(events::getEvents);
        assertEquals(1, recorded.size());
        String error = recorded.get(0).getData();
        assertTrue(error, error.contains("\"error_code\":2001") && error.contains("\"sub_error_code\":404") && error.contains("\"fastplay\":1"));
    }

    @Test
    public void backplaneRefusesTheDeviceRegistration() throws Exception {
        // No mock server here, so the SDK uses the backplane URL from the manifest itself, and the
        // test expects a refusal with code -3.
        register(startup());
        // A refused registration makes startup return null and broadcast did_fail with the
        // server's code -3; authentication status stays 0, and verifyLicense reports error 4.
        assertNull(background(() -> ServerComms.startup(app, Receiver.class)));
        android.os.Bundle registration = lastBroadcast("virtuoso.intent.action.DEVICE_REGISTRATION");
        assertTrue(registration.getBoolean("did_fail"));
        assertEquals(-3, registration.getInt("failure_reason_code"));
        assertEquals(0, ISettingsRepository.getInstance(app).getServerSettings().getAuthenticationStatus());
        assertEquals(4, Common.verifyLicense().getError());
    }

    @Test
    public void backplaneRefusesSyncStatsAndPushButGivesItsTime() throws Exception {
        register(startup());
        IVirtuosoClock clock = IVirtuosoClock.getInstance(app);
        // The heartbeat succeeds and the clock becomes trusted even though the credentials are
        // refused, so the server's time alone is enough to trust it.
        assertTrue(background(() -> ServerComms.heartbeat(app, (VirtuosoClock) clock)));
        assertTrue(clock.trusted());

        // Sync returns the server's -3 and broadcasts did_fail, with the server's response_string
        // as failure_reason.
        ServerResponse sync = background(() -> ServerComms.sync(app, Receiver.class));
        assertEquals(-3, sync.getServerError().getResponseData().getCode());
        android.os.Bundle synced = lastBroadcast("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE");
        assertTrue(synced.getBoolean("did_fail"));
        assertEquals("invalid credentials", synced.getString("failure_reason"));
        // The stats response is unsigned, so it is refused whatever it says.
        assertEquals(-12, background(() -> ServerComms.deviceStatsTracking(app, 1)).getServerError().getResponseData().getCode());
        // Push registration reports the same refusal code; none of these calls moves
        // authentication status off 0.
        assertEquals(-3, background(() -> ServerComms.registerPush(app)).getServerError().getResponseData().getCode());
        assertEquals(0, ISettingsRepository.getInstance(app).getServerSettings().getAuthenticationStatus());
    }

    @Test
    public void registrationAndSyncStopAtTheLicenceCheck() throws Exception {
        // The device block every answer carries; register() supplies user-1 as the user id the
        // stored settings later show.
        String device = "\"device_information\":{\"device_id\":\"d-1\",\"nick_name\":\"phone\",\"protocol_version\":\"0.5.2\","
                + "\"client_version\":\"1.0\",\"sdk_type\":\"android\",\"device_model\":\"m\",\"device_version\":\"15\","
                + "\"download_enabled\":true,\"remote_wipe\":false,\"last_sync_date\":1,\"last_modified\":1,\"created\":1}";
        try (MockWebServer server = new MockWebServer()) {
            // A backplane that registers the device and syncs a licence this device's keys do not sign.
            server.setDispatcher(backplane(path -> path.endsWith("/sync")
                    ? OK + "," + device + ",\"license_key\":\"eyQlZIplj5EzQzwbGM3gDc3=\",\"license_signature\":\"unsigned\",\"mpd\":7}"
                    : OK + "," + device + "}"));
            backplaneAt(server);
            ISettingsRepository settings = startup();
            register(settings);
            // Startup registers and then syncs; the sync response it returns has code 0, and the
            // registration broadcast does not fail.
            ServerResponse sync = background(() -> ServerComms.startup(app, Receiver.class));
            assertEquals(0, sync.getServerError().getResponseData().getCode());
            assertFalse(lastBroadcast("virtuoso.intent.action.DEVICE_REGISTRATION").getBoolean("did_fail"));

            android.os.Bundle synced = lastBroadcast("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE");
            assertTrue(synced.getBoolean("did_fail"));
            // The licence check still fails the sync with reason code 5 and licence reason 1, yet
            // the rest of the sync is applied: authentication status 3, 7 permitted downloads from
            // mpd, and the lsync registry value; verifyLicense then reports error 1.
            assertEquals(5, synced.getInt("failure_reason_code"));
            assertEquals(1, synced.getInt("license_failure_reason"));
            assertEquals(3, settings.getServerSettings().getAuthenticationStatus());
            assertEquals(7, settings.getServerSettings().getMaxPermittedDownloads());
            assertNotNull(settings.getRegistryValue("lsync"));
            assertEquals(1, Common.verifyLicense().getError());

            // What the sync stored is read back after a restart, once observed as the SDK's
            // server settings do.
            SdkProcess.restart(app);
            ISettingsRepository restarted = startup();
            restarted.observeServerSettings(change -> Unit.INSTANCE);
            // The no-op observer only needs to be registered; await then waits for the stored
            // status 3 to load.
            await(() -> restarted.getServerSettings().getAuthenticationStatus() == 3);
            ServerSettings stored = restarted.getServerSettings();
            assertEquals(7, stored.getMaxPermittedDownloads());
            assertEquals("user-1", stored.getDeviceUserId());
        }
    }
}
