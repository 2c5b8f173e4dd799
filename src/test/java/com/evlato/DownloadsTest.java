package com.evlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;

import com.briridor.common.comms.ServerComms;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.ISettingsRepository;
import com.briridor.common.utility.VirtuosoClock;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.dallaren.BriridorModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dagger.internal.InstanceFactory;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The download SDK's engine as JavaScript drives it through the Briridor module, with files served on localhost. */
@RunWith(AppRunner.class)
@Config(shadows = DownloadsTest.RecordingNotifications.class)
public class DownloadsTest {
    static final String GRANT = "{\"response_header\":{\"timestamp\":1,\"response_code\":0,\"response_string\":\"ok\"},"
            + "\"download_allowed\":true,\"account_max\":-1,\"asset_max\":-1,\"copies_max\":-1,"
            + "\"asset\":{\"total_downloads\":0,\"downloads\":[]},\"account\":{\"total_downloads\":0,\"downloads\":[]}}";
    private static final String REFUSAL = "{\"response_header\":{\"timestamp\":1,\"response_code\":-3,\"response_string\":\"invalid credentials\"}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final MockWebServer files = new MockWebServer();
    private final MockWebServer backplane = new MockWebServer();
    private final List<RecordedRequest> fileRequests = new CopyOnWriteArrayList<>();
    private ServiceHost services;

    /** Records the title of each notification posted, as the user sees them in turn. */
    @Implements(NotificationManager.class)
    public static class RecordingNotifications extends ShadowNotificationManager {
        static final List<String> titles = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            titles.add(id + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            super.notify(tag, id, notification);
        }
    }

    @Before
    public void serve() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordingNotifications.titles.clear();
        files.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                fileRequests.add(request);
                int size = request.getPath().equals("/a.mp4") ? 300 * 1024 : request.getPath().equals("/b.mp4") ? 100 * 1024 : -1;
                if (size < 0) return new MockResponse().setResponseCode(404);
                String range = request.getHeader("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                MockResponse response = new MockResponse().setBody(new Buffer().write(new byte[size - from]))
                        .setResponseCode(range == null ? 200 : 206);
                return range == null ? response : response.addHeader("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            }
        });
        files.start();
    }

    @After
    public void stop() throws Exception {
        if (services != null) services.destroy();
        files.shutdown();
        backplane.shutdown();
    }

    private String js(String... lines) throws Exception {
        if (services == null) services = new ServiceHost(app);
        AppStart.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true), services);
        return out.toString();
    }

    private String file(String name) {
        return files.url("/" + name).toString();
    }

    private Virtuoso virtuoso() {
        BriridorModule module = (BriridorModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("Briridor");
        return ReflectionHelpers.getField(module, "virtuoso");
    }

    private IFile asset(String id) {
        return background(() -> (IFile) virtuoso().getAssetManager().getByAssetId(id).get(0));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            services.run();
        }
        assertTrue(out + " " + RecordingNotifications.titles, condition.getAsBoolean());
    }

    private static <T> T background(java.util.concurrent.Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's storage: 4 GB free. */
    static void freeStorage() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    private void pastTheLicenceCheck(String answer) throws Exception {
        js();
        pastTheLicenceCheck(app, services, backplane, answer);
    }

    /**
     * Test-only: puts the SDK in the state that lies past its licence check, which nothing in the
     * app can pass here (the backplane stand-in refuses every device). The server settings that
     * the SDK's components are given answer that the device is registered, may download and holds
     * a valid licence; the rest is the SDK's own. The backplane is the test's, on localhost,
     * answering download permission requests with {@code answer}, and the device holds the keys
     * its requests are signed with and a clock it trusts.
     */
    static void pastTheLicenceCheck(Application app, ServiceHost services, MockWebServer backplane, String answer) throws Exception {
        CommonUtil.initializeSDK(app);
        Object component = CommonUtil.getDIContextComponent();
        IInternalServerSettings settings = (IInternalServerSettings) ((javax.inject.Provider<?>) ReflectionHelpers.getField(component, "serverSettingsImplProvider")).get();
        Object passed = Proxy.newProxyInstance(DownloadsTest.class.getClassLoader(), new Class<?>[]{IInternalServerSettings.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAuthenticationStatus":
                case "getBackplaneAuthenticationStatus":
                    return 1;
                case "getDownloadEnabled":
                case "hasValidSession":
                case "hasValidDownloadSession":
                    return true;
                default:
                    try {
                        return method.invoke(settings, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
        ReflectionHelpers.setField(component, "serverSettingsImplProvider", InstanceFactory.create(passed));
        backplane.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = request.getPath().startsWith("/Subscriptions/client/checkPermissionPreDownloadStart") ? answer : REFUSAL;
                return new MockResponse().setBody(body).addHeader("Date", new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", java.util.Locale.US) {{
                    setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
                }}.format(new java.util.Date()));
            }
        });
        backplane.start();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BRIRIDOR_SERVER_URL", backplane.url("/").toString());
        ISettingsRepository repository = ISettingsRepository.getInstance(app);
        background(() -> {
            repository.saveBackplaneData(null, "user-1", "private-key", "public-key", 0L);
            return null;
        });
        VirtuosoClock clock = (VirtuosoClock) IVirtuosoClock.Companion.getInstance(app);
        background(() -> ServerComms.heartbeat(app, clock));
        services.run();
        assertTrue(clock.trusted());
    }

    /** The events JS got, in turn, of the kinds named. */
    private String events() {
        StringBuilder events = new StringBuilder();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("emit downloadEngine")) events.append(line.replaceAll("\\{.*\"assetID\":\"(\\w+)\".*", "$1")).append('\n');
        }
        return events.toString().replaceAll("(emit downloadEngineProgressUpdatedForAsset (\\w+)\n)+", "$1");
    }

    /** The last download stop the engine told of for the asset. */
    private android.content.Intent stopped(String assetId) {
        android.content.Intent last = null;
        for (android.content.Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.evlato.virtuoso.provider.NOTIFICATION_DOWNLOAD_STOPPED")
                    && assetId.equals(((IFile) intent.getParcelableExtra("notification_file")).getAssetId())) last = intent;
        }
        return last;
    }

    /** Waits for the download service's engine, which follows the queue from then on. */
    private void engineStarted() throws Exception {
        await(() -> services.get(VirtuosoService.class) != null
                && ReflectionHelpers.getField(services.get(VirtuosoService.class), "contentObserver") != null);
        Thread.sleep(300);
    }

    @Test
    public void downloadQueuesTheAssetWhichTheRefusedDeviceMayNotDownload() throws Exception {
        freeStorage();
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        engineStarted();
        BriridorModule module = (BriridorModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("Briridor");
        assertFalse(module.download("not a url", "x", "{}"));
        assertTrue(module.download(file("a.mp4"), "a1", "{\"title\":\"A\"}"));
        // The service tells why (stopped: authentication), with the app's notification for it.
        await(() -> stopped("a1") != null);
        android.content.Intent stopped = stopped("a1");
        assertEquals(18, stopped.getIntExtra("notification_download_stop_reason", -1));
        ServiceForegroundNotificationProvider provider = new ServiceForegroundNotificationProvider();
        provider.prepareNotificationProvider(app);
        provider.getForegroundServiceNotification(app, asset("a1"), new android.content.Intent("com.evlato.virtuoso.provider.NOTIFICATION_DOWNLOAD_UPDATE"));
        assertEquals("Evlato: Stopped downloads", provider.getForegroundServiceNotification(app, asset("a1"), stopped)
                .extras.getCharSequence(Notification.EXTRA_TITLE));
        // It shows no progress bar, though a progress notification came first.
        assertEquals(0, provider.getForegroundServiceNotification(app, null, null).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        int status = -1;
        for (android.content.Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(".virtuoso.intent.action.ENGINE_STATUS_UPDATE")) status = intent.getIntExtra("engineStatus", -1);
        }
        assertEquals(4, status);
        assertEquals(1, asset("a1").getDownloadStatus());
        assertEquals(0, fileRequests.size());
        assertTrue(js("Briridor.getAssetStatus(\"a1\")", "Briridor.listAssets()").endsWith(
                "Briridor.getAssetStatus -> resolve 1\nBriridor.listAssets -> resolve {}\n"));
    }

    @Test
    public void queuedFilesAreDownloadedInTurnWithTheirEventsAndNotifications() throws Exception {
        pastTheLicenceCheck(GRANT);
        freeStorage();
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.onResume()", "Briridor.setAdConsent(true)");
        engineStarted();
        js("Briridor.download(\"" + file("a.mp4") + "\", \"a1\", \"{}\")", "Briridor.download(\"" + file("b.mp4") + "\", \"b1\", \"{}\")");
        await(() -> out.toString().contains("emit downloadEngineDidFinishDownloadingAsset {\"assetID\":\"b1\"}"));
        assertEquals("emit downloadEngineDidStartDownloadingAsset a1\nemit downloadEngineProgressUpdatedForAsset a1\n"
                + "emit downloadEngineDidFinishDownloadingAsset a1\nemit downloadEngineDidStartDownloadingAsset b1\n"
                + "emit downloadEngineProgressUpdatedForAsset b1\nemit downloadEngineDidFinishDownloadingAsset b1\n", events());
        assertTrue(out.toString().matches("(?s).*\"percentComplete\":\\d+,\"assetID\":\"a1\",\"progress\":\"[\\d.]+ % 0MB\",\"isDiskOK\":true.*"));
        IFile a1 = asset("a1");
        assertEquals(10, a1.getDownloadStatus());
        assertEquals(300 * 1024, new File(a1.getFilePath()).length());
        assertEquals(300 * 1024, (long) a1.getCurrentSize());
        assertEquals("1", fileRequests.get(0).getHeader("Sec-GPC"));
        assertTrue(backplane.takeRequest(1, TimeUnit.SECONDS) != null);
        assertTrue(RecordingNotifications.titles.contains("101 Evlato: Downloading..."));
        assertTrue(RecordingNotifications.titles.contains("101 Evlato: Download complete"));
        String listed = js("Briridor.listAssets()");
        assertTrue(listed, listed.contains("\"b1\":{\"assetID\":\"b1\",\"filePath\":") && listed.contains(new File(asset("b1").getFilePath()).getName()));

        js("Briridor.deleteDownload(\"a1\")", "Briridor.cancelDownload(\"b1\")");
        assertFalse(new File(a1.getFilePath()).exists());
        assertTrue(out.toString().contains("emit downloadAssetCancelled {\"assetID\":\"b1\"}"));
        assertEquals(0, (int) background(() -> virtuoso().getAssetManager().getByAssetId("b1").size()));
    }

    @Test
    public void aMissingFileIsRetriedThenReportedWithItsStatus() throws Exception {
        pastTheLicenceCheck(GRANT);
        freeStorage();
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.onResume()");
        engineStarted();
        js("Briridor.download(\"" + file("gone.mp4") + "\", \"g1\", \"{}\")");
        await(() -> out.toString().contains("emit downloadEngineDidEncounterErrorForAsset"));
        assertTrue(out.toString().contains("emit downloadEngineDidEncounterErrorForAsset {\"assetID\":\"g1\",\"error\":\"NONE\"}"));
        assertTrue(fileRequests.size() >= com.briridor.virtuososdk.download.DownloaderImpl.MAX_DOWNLOAD_ERRORS);
        assertEquals(0, (int) background(() -> virtuoso().getAssetManager().getQueue().size()));
    }

    @Test
    public void theBackplaneRefusingTheDownloadBlocksTheAsset() throws Exception {
        pastTheLicenceCheck(REFUSAL);
        freeStorage();
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.onResume()");
        engineStarted();
        js("Briridor.download(\"" + file("a.mp4") + "\", \"a1\", \"{}\")");
        await(() -> out.toString().contains("emit downloadEngineDidEncounterErrorForAsset {\"assetID\":\"a1\",\"error\":\"PENDING_ON_PERMISSION\"}"));
        assertEquals(15, asset("a1").getDownloadStatus());
        assertEquals(0, fileRequests.size());
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        pastTheLicenceCheck(GRANT);
        freeStorage();
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.onResume()");
        engineStarted();
        background(() -> {
            ((com.briridor.virtuososdk.internal.interfaces.IInternalSettings) virtuoso().getSettings()).setDownloadThrottle(100);
            return null;
        });
        js("Briridor.download(\"" + file("a.mp4") + "\", \"a1\", \"{}\")");
        await(() -> out.toString().contains("emit downloadEngineProgressUpdatedForAsset"));
        com.briridor.virtuososdk.interfaces.IVirtuosoService binder = ReflectionHelpers.getField(services.get(VirtuosoService.class), "downloadBinder");
        background(() -> {
            binder.pauseDownloads();
            return null;
        });
        await(() -> RecordingNotifications.titles.contains("101 Evlato: Paused downloads"));
        background(() -> {
            ((com.briridor.virtuososdk.internal.interfaces.IInternalSettings) virtuoso().getSettings()).setDownloadThrottle(0);
            binder.resumeDownloads();
            return null;
        });
        await(() -> out.toString().contains("emit downloadEngineDidFinishDownloadingAsset {\"assetID\":\"a1\"}"));
        assertTrue(fileRequests.get(1).getHeader("Range").matches("bytes=[1-9]\\d*-"));
        assertEquals(300 * 1024, new File(asset("a1").getFilePath()).length());
    }

    @Test
    public void fullStorageAndLowBatteryStopTheDownloads() throws Exception {
        pastTheLicenceCheck(GRANT);
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.onResume()");
        engineStarted();
        js("Briridor.download(\"" + file("a.mp4") + "\", \"a1\", \"{}\")");
        await(() -> RecordingNotifications.titles.contains("101 Evlato: Storage is full"));
        background(() -> virtuoso().getSettings().setBatteryThreshold(0.5f));
        freeStorage();
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 10).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        await(() -> RecordingNotifications.titles.contains("101 Evlato: Below battery threshold (20%), stopped downloads"));
        assertEquals(0, fileRequests.size());
    }

    @Test
    public void workManagerDownloadsTheQueueThroughTheBoundService() throws Exception {
        pastTheLicenceCheck(GRANT);
        freeStorage();
        // Queued while the app is in the background: its service is not started, only bound.
        Virtuoso virtuoso = new Virtuoso(app);
        background(() -> {
            virtuoso.getAssetManager().createFileAsset(new com.briridor.virtuososdk.client.builders.FileAssetBuilder()
                    .assetId("a1").manifestUrl(new java.net.URL(file("a.mp4"))).addToQueue(true).withMetadata("{}").build());
            new com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler().scheduleDownloadIfRequired();
            return null;
        });
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(app);
        BooleanSupplier succeeded = () -> background(() -> {
            List<androidx.work.WorkInfo> infos = workManager.getWorkInfosForUniqueWork("download_work").get();
            return !infos.isEmpty() && infos.get(0).getState() == androidx.work.WorkInfo.State.SUCCEEDED;
        });
        for (int i = 0; i < 600 && !succeeded.getAsBoolean(); i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertTrue(succeeded.getAsBoolean());
        // The app's process ends: the service the worker bound goes with it.
        for (android.content.ServiceConnection connection : new java.util.ArrayList<>(shadowOf(app).getBoundServiceConnections())) app.unbindService(connection);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        IFile a1 = background(() -> (IFile) virtuoso.getAssetManager().getByAssetId("a1").get(0));
        assertEquals(10, a1.getDownloadStatus());
        assertEquals(300 * 1024, new File(a1.getFilePath()).length());
    }

    @Test
    public void licenceReverificationLeavesAnInvalidLicenceInvalid() throws Exception {
        js();
        ISettingsRepository repository = ISettingsRepository.getInstance(app);
        background(() -> {
            repository.saveBackplaneData(null, "user-1", "private-key", "public-key", 0L);
            repository.saveLicenseValues("licence", "a signature the backplane did not make");
            repository.setAuthenticationStatus(3, 1L);
            return null;
        });
        CommonUtil.initializeSDK(app);
        IInternalServerSettings settings = CommonUtil.getDIAssetHelper().getBackplaneSettings();
        background(() -> {
            new com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler().scheduleLicenseVerifier(1);
            return null;
        });
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(app);
        BooleanSupplier finished = () -> background(() -> {
            List<androidx.work.WorkInfo> infos = workManager.getWorkInfosForUniqueWork(
                    com.briridor.virtuososdk.internal.impl.workmanager.LicenseVerificationWorker.WORKER_NAME).get();
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        });
        for (int i = 0; i < 600 && !finished.getAsBoolean(); i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertTrue(finished.getAsBoolean());
        assertEquals(3, (int) background(settings::getBackplaneAuthenticationStatus));
        assertFalse(background(settings::hasValidDownloadSession));
    }
}
