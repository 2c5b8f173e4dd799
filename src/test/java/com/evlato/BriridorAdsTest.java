/*
 * Tests the download SDK's ad handling and scheduled workers inside the running app. configure
 * turns ads and playlists on in the app's manifest meta-data, names Ads as the background
 * processing manager, and starts a MockWebServer serving HLS playlists, VAST, ad media and a DAI
 * endpoint. It then starts the app and its engine from one JS line. Tests create assets through
 * the SDK's asset manager, poll with await, which advances Robolectric's clock and runs the
 * service host, and read the SDK's tables through its content provider with rows. The static adUrl
 * and parserErrors tie Ads, which the SDK creates by itself, to the running test.
 */
package com.evlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdParserObserver;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.dallaren.BriridorModule;

import org.junit.After;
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
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Ads of HLS assets (client-side VAST, server-side DAI) and the SDK's scheduled workers: with the
 * SDK's ads and playlist switches on in this test's configuration (the app's manifest leaves them
 * off), and ad servers of the test's own on localhost.
 */
@RunWith(AppRunner.class)
public class BriridorAdsTest {
    /**
     * Authority of the SDK's content provider, used by rows and by the direct table updates.
     */
    private static final String AUTHORITY = "com.evlato.virtuoso.provider";
    /**
     * %1$s is filled with the server's base URL, so the error, impression, tracking and media URLs
     * all lead back to server.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><Error>%1$s/err</Error>"
            + "<Impression>%1$s/imp</Impression><Creatives><Creative><Linear><TrackingEvents>"
            + "<Tracking event=\"start\">%1$s/start</Tracking></TrackingEvents><MediaFiles>"
            + "<MediaFile type=\"video/mp4\">%1$s/ad.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives>"
            + "</InLine></Ad></VAST>";
    /**
     * Static and volatile because the SDK builds Ads from its class name and calls the resolvers
     * on its own threads; each test sets it before downloading.
     */
    static volatile URL adUrl;
    /**
     * A copy-on-write list, since the observer adds from SDK threads while await reads it.
     */
    static final List<String> parserErrors = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Only handed to the licence check in vastAdsAreParsedAndTheirMediaDownloaded, and shut down
     * after every test.
     */
    private final MockWebServer backplane = new MockWebServer();
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private ServiceHost services;
    /**
     * Volatile because server threads read it while the DAI test changes it between refreshes.
     */
    private volatile String cuePoints = "[{\"start\": 0, \"end\": 5}]";

    /** The app's part: its ad URL resolver and parser observer, named by the manifest meta-data. */
    public static class Ads implements IBackgroundProcessingManager, IClientSideAdsParserProvider {
        /**
         * The same object serves as the manager and as the parser provider.
         */
        public IClientSideAdsParserProvider getClientSideAdsParserProvider() { return this; }
        public Iterable<IVirtuosoAdParserObserver> getAdParserObservers() {
            // Each error is recorded as the asset id, a space and the code.
            return List.of((asset, code, message) -> parserErrors.add(asset.getAssetId() + " " + code));
        }
        public Iterable<IVirtuosoAdUrlResolver> getAdUrlResolvers() {
            // The first resolver has no URL for an asset named "malformed", the next one has.
            return List.of(asset -> {
                // Throwing for "malformed" makes the SDK go on to the second resolver, as
                // aLaterResolverGivesTheAdUrlWhenAnEarlierOneFails checks.
                if (asset.getAssetId().equals("malformed")) throw new java.net.MalformedURLException(asset.getAssetId());
                // Any other asset gets no URL here and falls through to the second resolver, which
                // returns adUrl.
                return null;
            }, asset -> adUrl);
        }
    }

    @Before
    public void configure() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The installed package's meta-data is changed before the app is started below, so the SDK
        // reads these switches at its start.
        Bundle meta = org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putBoolean("com.briridor.virtuososdk.client.ads_enabled", true);
        meta.putBoolean("com.briridor.virtuososdk.client.playlists_enabled", true);
        // The SDK creates this class from its name.
        meta.putString("com.briridor.virtuososdk.client.background_processing_manager", Ads.class.getName());
        parserErrors.clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path is recorded, so the tests can check which tracking URLs reached the
                // server.
                requested.add(request.getPath());
                switch (request.getPath()) {
                    case "/hls/master.m3u8": return new MockResponse().setBody(BriridorHlsTest.MASTER);
                    case "/hls/low/index.m3u8": return new MockResponse().setBody(BriridorHlsTest.LOW);
                    case "/hls/high/index.m3u8": return new MockResponse().setBody(BriridorHlsTest.HIGH);
                    // url("/t") with the trailing /t stripped gives the base without a trailing
                    // slash, so %1$s/err becomes base/err.
                    case "/vast.xml": return new MockResponse().setBody(String.format(VAST, server.url("/t").toString().replaceAll("/t$", "")));
                    case "/bad.xml": return new MockResponse().setBody("{\"not\": \"vast\"}");
                    case "/imp": return new MockResponse();
                    case "/ad.mp4": return new MockResponse().setBody("ad media");
                    // Only a POST gets 201 with the stream manifest and the current cuePoints;
                    // other methods get 405.
                    case "/dai": return request.getMethod().equals("POST") ? new MockResponse().setResponseCode(201).setBody(
                            "{\"stream_manifest\": \"" + server.url("/hls/master.m3u8") + "\", \"cuepoints\": " + cuePoints + "}")
                            : new MockResponse().setResponseCode(405);
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        // Starts the app and its engine from one JS line; the output is thrown away.
        services = AppStart.run(new BufferedReader(new StringReader("Briridor.startEngine(\"a\",\"b\",\"c\")")),
                new PrintStream(new ByteArrayOutputStream(), true));
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        backplane.shutdown();
    }

    private Virtuoso virtuoso() {
        // The module's private virtuoso field is read by reflection.
        BriridorModule module = (BriridorModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("Briridor");
        return ReflectionHelpers.getField(module, "virtuoso");
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 s of real time and of shadow clock; the assertTrue
        // fails if the condition is still false after that.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Advancing the shadow clock lets delays measured on SystemClock come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            services.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> rows(String table, String column) {
        List<String> list = new ArrayList<>();
        // Sorted by _id, so rows come in insertion order.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + table), null, null, null, "_id")) {
            while (c.moveToNext()) list.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return list;
    }

    /** Creates a client-side-ads HLS asset, as the app would through the SDK's builder. */
    private void download(String assetId) throws Exception {
        // Desired bitrate 1,800,000 and adSupport(2), matching the client-side ads this helper
        // makes; the DAI test uses adSupport(1) instead.
        virtuoso().getAssetManager().createHLSSegmentedAssetAsync(new HLSAssetBuilder().assetId(assetId)
                .manifestUrl(server.url("/hls/master.m3u8").url()).desiredVideoBitrate(1800000).addToQueue(true).adSupport(2).build());
    }

    @Test
    public void vastAdsAreParsedAndTheirMediaDownloaded() throws Exception {
        // Test-only: the engine downloads behind the licence check; the service starts anew past it.
        services.destroy();
        // The service is destroyed first, then the engine is taken past the licence check with a
        // granted licence and free storage, and the service is started again.
        DownloadsTest.pastTheLicenceCheck(app, services, backplane, DownloadsTest.GRANT);
        DownloadsTest.freeStorage();
        com.briridor.virtuososdk.service.VirtuosoServiceStarter.internalStartService(app);
        // Ads are fetched only once the restarted service has its adVideoFetcher.
        await(() -> services.get(VirtuosoService.class) != null && ReflectionHelpers.getField(services.get(VirtuosoService.class), "adVideoFetcher") != null);
        adUrl = server.url("/vast.xml").url();
        download("ad1");
        // Waits until the single cached ad is no longer pending.
        await(() -> rows("advideocache", "pending").equals(List.of("0")));
        String base = server.url("/").toString();
        assertEquals(List.of(base + "ad.mp4"), rows("advideocache", "remoteUrl"));
        // The three tracking rows come in the order error, impression, start, and the type column
        // below follows that order.
        assertEquals(List.of(base + "err", base + "imp", base + "start"), rows("adtracking", "url"));
        assertEquals(List.of("3", "1", "2"), rows("adtracking", "type"));
        // The file on disk holds the body that /ad.mp4 served.
        assertEquals("ad media", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(rows("advideocache", "filePath").get(0)))));
        assertTrue(Long.parseLong(rows("advideocache", "completeTime").get(0)) > 0);
    }

    @Test
    public void anUnreachableOrBadAdUrlGivesTheObserverItsError() throws Exception {
        adUrl = server.url("/bad.xml").url();
        // /bad.xml is JSON, not VAST.
        download("bad");
        // Each case is awaited before the next starts, so the errors arrive in a known order.
        await(() -> parserErrors.size() == 1);
        // Port 1 on the loopback address, where no server is expected to accept the connection.
        adUrl = new URL("http://127.0.0.1:1/vast.xml");
        download("gone");
        await(() -> parserErrors.size() == 2);
        // Neither resolver gives a URL for this asset.
        adUrl = null;
        download("none");
        await(() -> parserErrors.size() == 3);
        assertEquals(List.of("bad 2", "gone 1", "none 4"), parserErrors);
        // None of the three failures caches any ad media.
        assertTrue(rows("advideocache", "remoteUrl").isEmpty());
    }

    @Test
    public void aLaterResolverGivesTheAdUrlWhenAnEarlierOneFails() throws Exception {
        adUrl = server.url("/vast.xml").url();
        download("malformed");
        // Either condition ends the wait, so a parser error fails at the next assert instead of
        // timing out.
        await(() -> !parserErrors.isEmpty() || rows("adtracking", "url").size() == 3);
        assertEquals(List.of(), parserErrors);
    }

    @Test
    public void aProxyImpressionHitSendsTheTrackingRequest() throws Exception {
        adUrl = server.url("/vast.xml").url();
        download("ad1");
        await(() -> rows("adtracking", "url").size() == 3);
        // Waits until the SDK's proxy address is set.
        await(() -> com.briridor.common.utility.CommonUtil.getProxy() != null);
        // The trailing slash is removed so the routes below can be appended.
        String proxy = com.briridor.common.utility.CommonUtil.getProxy().replaceAll("/$", "");
        OkHttpClient http = new OkHttpClient();
        // The player reads the ads from the proxy's inline package; its impression is a proxy route.
        String uuid = ((IAsset) virtuoso().getAssetManager().getByAssetId("ad1").get(0)).getUuid();
        String adPackage;
        try (Response inline = http.newCall(new Request.Builder().url(proxy + "/ads/adpackage/" + uuid).build()).execute()) {
            assertEquals(200, inline.code());
            adPackage = inline.body().string();
        }
        java.util.regex.Matcher impression = java.util.regex.Pattern.compile("<Impression>(.*?)</Impression>").matcher(adPackage);
        assertTrue(impression.find());
        assertTrue(adPackage.contains("<Tracking event=\"start\">" + proxy + "/ads/adtracking/"));
        // The tracking id is the last path segment of the impression URL.
        String id = impression.group(1).replaceAll(".*/", "");
        // The same id under the plain adtracking route also answers 200, yet the sent column below
        // shows only the impression marked.
        try (Response wrongType = http.newCall(new Request.Builder().url(proxy + "/ads/adtracking/" + id).build()).execute()) {
            assertEquals(200, wrongType.code());
        }
        try (Response hit = http.newCall(new Request.Builder().url(impression.group(1)).build()).execute()) {
            assertEquals(200, hit.code());
        }
        // Hitting the impression route makes the SDK request the real /imp on server.
        await(() -> requested.contains("/imp"));
        // Only the impression, the second of the error, impression and start rows, is marked sent,
        // and /start is never requested.
        await(() -> rows("adtracking", "sent").equals(List.of("0", "1", "0")));
        assertTrue(!requested.contains("/start"));
    }

    @Test
    public void aDaiRefreshKeepsIdenticalCuePointsAndRefetchesChangedSegments() throws Exception {
        // The manifest URL is the DAI endpoint, which the SDK POSTs to and which answers with the
        // stream manifest and cue points.
        virtuoso().getAssetManager().createHLSSegmentedAssetAsync(new HLSAssetBuilder().assetId("dai")
                .manifestUrl(server.url("/dai").url()).desiredVideoBitrate(1800000).addToQueue(true).adSupport(1).build());
        // Waits until the file row's errorType reads 1.
        await(() -> rows("files", "errorType").equals(List.of("1")));
        com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile asset = (com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile)
                virtuoso().getAssetManager().getByAssetId("dai").get(0);
        android.content.ContentValues done = new android.content.ContentValues();
        done.put("downloadStatus", 10);
        // An update with no selection sets every segment row to status 10.
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/segments"), done, null, null);
        // With unchanged cue points the refresh returns 0 and changes no segment.
        assertEquals(0, com.briridor.virtuososdk.ads.AdRefreshWorker.refresh(app, asset, 1800000));
        // The first break now ends at 8 s: the first segment (0-10 s) plays in it, the second does not.
        cuePoints = "[{\"start\": 0, \"end\": 8}]";
        // With the changed break, the refresh returns 1: one segment is reset.
        assertEquals(1, com.briridor.virtuososdk.ads.AdRefreshWorker.refresh(app, asset, 1800000));
        List<String> status = new ArrayList<>();
        // Only rows with isRaw = 0 are read.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/segments"), null, "isRaw = 0", null, "_id")) {
            while (c.moveToNext()) status.add(c.getString(c.getColumnIndexOrThrow("assetUrl")).replaceAll(".*/", "") + " " + c.getInt(c.getColumnIndexOrThrow("downloadStatus")));
        }
        // seg0 goes back to status 0 to be fetched again, while the key and seg1 keep 10.
        assertEquals(List.of("aes.key 10", "seg0.ts 0", "seg1.ts 10"), status);
        // A third refresh with the same cue points returns 0 again.
        assertEquals(0, com.briridor.virtuososdk.ads.AdRefreshWorker.refresh(app, asset, 1800000));
    }

    private String uniqueWork(String name) throws Exception {
        // The state name of the first WorkInfo for that unique work, or null if none was enqueued.
        List<androidx.work.WorkInfo> infos = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(0).getState().name();
    }

    @Test
    public void theDrmRefreshAndPlaylistWorkersRunWhenScheduled() throws Exception {
        // The playlist worker is enqueued at the app's start; exceptions from get count as not
        // done yet.
        await(() -> { try { return "SUCCEEDED".equals(uniqueWork("VirtuosoPlaylistWorker")); } catch (Exception e) { return false; } });
        download("drm");
        await(() -> rows("files", "errorType").equals(List.of("1")));
        android.content.ContentValues licensed = new android.content.ContentValues();
        licensed.put("protected", 1);
        licensed.put("hasAllLicenses", 1);
        // Every file row is marked protected and holding all its licences.
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/files"), licensed, null, null);
        // The cancel is awaited before reschedule, so the refresh worker is enqueued anew.
        androidx.work.WorkManager.getInstance(app).cancelUniqueWork("VirtuosoDrmRefreshWorker").getResult().get();
        com.briridor.virtuososdk.drm.DrmRefreshWorker.reschedule(app);
        // A protected asset holds no licence in this build: the refresh records that.
        await(() -> rows("files", "hasAllLicenses").equals(List.of("0")));
    }
}
