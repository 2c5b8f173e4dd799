package com.evlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.briridor.common.comms.ServerComms;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.utility.DeviceUidUtils;
import com.briridor.common.utility.VirtuosoClock;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.common.SdkProcess;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.dallaren.BriridorModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The RN module Briridor over the download SDK, as JavaScript calls it in the app Robolectric starts. */
@RunWith(AppRunner.class)
public class BriridorTest {
    private static final String AUTHORITY = "com.evlato.virtuoso.provider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ServiceHost services;

    @Before
    public void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the app (its services hosted as one across the test), plays the JavaScript lines and returns what they printed. */
    private String js(String... lines) throws Exception {
        out.reset();
        if (services == null) services = new ServiceHost(app);
        AppStart.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true), services);
        return out.toString();
    }

    /** The Virtuoso that the module built. */
    private Virtuoso virtuoso() {
        BriridorModule module = (BriridorModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("Briridor");
        return ReflectionHelpers.getField(module, "virtuoso");
    }

    /** Lets the app's threads and main thread run until the condition holds (30 s at most). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            services.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startEngineStartsTheServiceInTheForegroundWithTheProviderAndTellsReady() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        await(() -> services.get(VirtuosoService.class) != null);
        VirtuosoService service = services.get(VirtuosoService.class);
        // In the foreground as notification 101, the app's; it leaves the foreground again as the
        // device may not download (not registered).
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        await(() -> shadowOf(service).isForegroundStopped());
        Intent start = services.starts().get(0);
        assertEquals(Common.START_VIRTUOSO_SERVICE_UI, start.getAction());
        Notification notification = start.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice");
        assertEquals("EVLATO_CHANNEL_ID", notification.getChannelId());
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/files"), null, null, null, null)) {
            assertEquals(0, c.getCount());
            assertTrue(c.getColumnIndex("assetId") >= 0);
        }
        List<String> ready = new CopyOnWriteArrayList<>();
        virtuoso().addObserver((Observers.IStartupObserver) () -> ready.add("ready"));
        await(() -> !ready.isEmpty());
    }

    @Test
    public void startupReachesTheBackplaneWhichRefusesIt() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        List<String> completions = new CopyOnWriteArrayList<>();
        virtuoso().addObserver((Observers.IBackplaneObserver) (type, result, message) -> completions.add(type + " " + result + " " + message));
        // startup sends the device's id, which the settings hold once their registry has loaded, to
        // the download service, which takes it once it runs.
        await(() -> virtuoso().getBackplane().getSettings().getDeviceId() != null && services.get(VirtuosoService.class) != null);
        js("Briridor.startup(\"jwt\",\"key\")");
        await(() -> !completions.isEmpty());
        // Registration (callback type 2) is sent only once the clock is trusted; until then it
        // fails (1) unsent. Without network time the clock takes the backplane's from its
        // heartbeat, signed with the keys startup stored (run here at once, off the main thread).
        VirtuosoClock clock = (VirtuosoClock) IVirtuosoClock.Companion.getInstance(app);
        Executors.newSingleThreadExecutor().submit(() -> ServerComms.heartbeat(app, clock)).get(30, TimeUnit.SECONDS);
        await(clock::trusted);
        // Started again (the module starts once), it reaches the backplane, which refuses it:
        // INVALID_CREDENTIALS (4), its -3.
        virtuoso().startup(virtuoso().getBackplane().getSettings().getDeviceId(), null, "jwt", "key", null);
        await(() -> completions.size() > 1);
        assertEquals("2 4 null", completions.get(1));
        assertEquals(0, virtuoso().getBackplane().getAuthenticationStatus());
    }

    @Test
    public void backplaneDeviceIdIsTheDevicesId() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        await(() -> virtuoso().getBackplane().getSettings().getDeviceId() != null);
        assertEquals("Briridor.getBackplaneDeviceID -> resolve " + DeviceUidUtils.INSTANCE.getDeviceUUID(app) + "\n",
                js("Briridor.getBackplaneDeviceID()"));
    }

    @Test
    public void settingsStringHoldsWhatStartEngineSet() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        await(() -> virtuoso().getBackplane().getSettings().getDeviceId() != null);
        // Robolectric's disk reports no free space, so the storage left is 0: disk status not OK.
        assertEquals("Briridor.getBriridorSettings -> resolve ServiceStatus:IDLE,BPDeviceID:" + DeviceUidUtils.INSTANCE.getDeviceUUID(app)
                        + ",blockedReasonFlag:0,MaxStorage:2097152,CellDataQuota:-1,Headroom:1024,CellDataQuotaOK:T,DiskPermissionOK:T"
                        + ",StorageUsed:0.0,utilCellDataQuo:0.0,DownloadLimitOK:T,DiskStatusOK:F\n",
                js("Briridor.getBriridorSettings()"));
    }

    @Test
    public void adConsentSetsAndClearsTheGlobalPrivacyControlHeader() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.setAdConsent(true)");
        IInternalSettings settings = (IInternalSettings) virtuoso().getSettings();
        Bundle headers = settings.getGlobalRequestHeaders();
        assertEquals("1", headers.getString("Sec-GPC"));
        assertEquals(1, headers.size());
        js("Briridor.setAdConsent(false)");
        assertNull(settings.getGlobalRequestHeaders());
    }

    @Test
    public void deviceChangesAreRejectedWhileTheBackplaneRefusesTheDevice() throws Exception {
        assertEquals("Briridor.updateUserNickname -> reject Unable to set Briridor backplane nickname : "
                        + "com.briridor.virtuososdk.client.BackplaneException: Not registered - called startup method?\n"
                        + "Briridor.updateExternalDeviceID -> reject Unable to set Briridor backplane external device ID :"
                        + "com.briridor.virtuososdk.client.BackplaneException: Not registered - called startup method?\n",
                js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.startup(\"jwt\",\"key\")",
                        "Briridor.updateUserNickname(\"x\")", "Briridor.updateExternalDeviceID(\"y\")"));
    }

    @Test
    public void pauseStopsAndResumeRestoresTheDownloadEventsToJs() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.download(\"http://127.0.0.1:1/a.mp4\", \"a1\", \"{}\")");
        IAsset asset = (IAsset) virtuoso().getAssetManager().getByAssetId("a1").get(0);
        Bundle extras = new Bundle();
        extras.putParcelable("notification_file", asset);
        Intent started = new Intent(AUTHORITY + ".NOTIFICATION_DOWNLOAD_START").setClassName(app, "com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox$ClientMessageReceiver").putExtras(extras);

        js("Briridor.onPause()");
        app.sendBroadcast(started);
        Thread.sleep(500);
        services.run();
        assertFalse(out.toString().contains("downloadEngineDidStartDownloadingAsset"));

        js("Briridor.onResume()");
        app.sendBroadcast(started);
        await(() -> out.toString().contains("emit downloadEngineDidStartDownloadingAsset {\"assetID\":\"a1\"}"));
    }

    @Test
    public void bootReachesTheAppsStarterWhichStartsTheService() throws Exception {
        js();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        await(() -> services.get(VirtuosoService.class) != null);
        Intent start = services.starts().get(0);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, start.getAction());
        assertNotNull(start.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice"));
    }

    @Test
    public void listAssetsReadsTheDownloadedAssetsIds() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.download(\"http://127.0.0.1:1/a.mp4\", \"a1\", \"{}\")");
        android.content.ContentValues done = new android.content.ContentValues();
        done.put("errorType", 10);
        done.put("filePath", "a1.mp4");
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/files"), done, "assetId = ?", new String[]{"a1"});
        assertEquals("Briridor.listAssets -> resolve {\"a1\":{\"assetID\":\"a1\",\"filePath\":\"a1.mp4\",\"contentType\":\"FILE_IDENTIFIER\"}}\n",
                js("Briridor.listAssets()"));
    }

    @Test
    public void queueHoldsTheQueuedAssetsUntilFlushed() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.download(\"http://127.0.0.1:1/a.mp4\", \"a1\", \"{}\")",
                "Briridor.download(\"http://127.0.0.1:1/b.mp4\", \"b1\", \"{}\")");
        assertEquals(2, virtuoso().getAssetManager().getQueue().size());
        try (Cursor c = virtuoso().getAssetManager().getQueue().getCursor()) {
            assertTrue(c.moveToFirst());
            assertEquals("a1", c.getString(c.getColumnIndexOrThrow("assetId")));
        }
        assertEquals("Briridor.cancelAllPendingDownloads -> resolve Successfully flushed queue\n", js("Briridor.cancelAllPendingDownloads()"));
        assertEquals(0, virtuoso().getAssetManager().getQueue().size());
        assertEquals(2, virtuoso().getAssetManager().getByAssetId("a1").size() + virtuoso().getAssetManager().getByAssetId("b1").size());
    }

    @Test
    public void settingsOutliveTheProcess() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.setAdConsent(true)");
        // The registry stores the settings off the main thread; a new process reads them back.
        com.briridor.common.database.impl.RegistrySettingsDao stored = com.briridor.common.database.impl.CommonDatabase.Companion.getInstance(app).getRegistrySettingsDao();
        await(() -> background(() -> stored.getRegistryValue("setting_global_headers") != null && stored.getRegistryValue("setting_max_storage") != null
                && stored.getRegistryValue("setting_cell_quota") != null));
        SdkProcess.restart(app);
        IInternalSettings settings = background(() -> (IInternalSettings) new Virtuoso(app).getSettings());
        // The new process loads its registry in the background too.
        await(() -> background(settings::getMaxStorageAllowed) == 2097152);
        assertEquals(-1, (long) background(settings::getCellularDataQuota));
        assertEquals("1", background(settings::getGlobalRequestHeaders).getString("Sec-GPC"));
    }

    private static <T> T background(java.util.concurrent.Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void startupNeedsAUserId() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        try {
            virtuoso().startup(null, null, "jwt", "key", null);
        } catch (IllegalArgumentException e) {
            assertEquals("Startup requires a user id", e.getMessage());
            return;
        }
        throw new AssertionError("startup without a user id");
    }
}
