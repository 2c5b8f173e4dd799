/*
 * Tests the Briridor module's HLS downloads and the offline playback that follows. They run
 * JavaScript lines through AppStart against a MockWebServer origin that serves a master playlist,
 * two variant playlists, an AES key and two segments that honour byte ranges. js() runs a script
 * and returns what it printed, await() polls a condition while moving the Robolectric clock and
 * running the services, and rows() reads the download tables through the content provider. The
 * origin is started before each test, and one ServiceHost is created lazily and shared by every
 * script and wait in that test.
 */
package com.evlato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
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
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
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

/** HLS downloads and their offline playback through the local proxy, as JavaScript calls them. */
@RunWith(AppRunner.class)
public class BriridorHlsTest {
    /**
     * Content provider authority that rows() and the row updates use to build their table URIs.
     */
    private static final String AUTHORITY = "com.evlato.virtuoso.provider";
    /**
     * Two variants at 800000 and 2000000. For a requested 1800000 the distances are 1000000 and
     * 200000, so the tests expect the 2000000 variant to be chosen.
     */
    static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh/index.m3u8\n";
    /**
     * A single-segment variant with no key, which the bitrate choice is expected to pass over.
     */
    static final String LOW = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n";
    /**
     * Its key URI and segment names are relative, so they resolve against high/. The key and the
     * two segments give the three non-raw segment rows the tests expect, in that order.
     */
    static final String HIGH = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"aes.key\",IV=0x000102030405060708090a0b0c0d0e0f\n"
            + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";
    /**
     * The Robolectric application, cast to MainApplication wherever the React native module is
     * needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives everything scripts print, including events emitted later while the services run. It
     * is reset at the start of each js call, so checks see only output since the latest script.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final MockWebServer origin = new MockWebServer();
    /**
     * Handed to the DownloadsTest helper. It is shut down after each test together with the
     * origin.
     */
    private final MockWebServer backplane = new MockWebServer();
    /**
     * Left null until the first js call, which is why await() can only be used after js has run.
     */
    private ServiceHost services;

    @Before
    public void startOrigin() throws Exception {
        // External storage is marked mounted before any download needs to write to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        origin.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests are routed by exact path. Any other path gets a 404, and the
                // missing-manifest test relies on that.
                switch (request.getPath()) {
                    case "/hls/master.m3u8": return new MockResponse().setBody(MASTER);
                    case "/hls/low/index.m3u8": return new MockResponse().setBody(LOW);
                    case "/hls/high/index.m3u8": return new MockResponse().setBody(HIGH);
                    // A STREAM-INF line with no URI after it: a master whose only variant has no
                    // playlist, so parsing it fails.
                    case "/hls/bad.m3u8": return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n");
                    // The key is served as raw bytes so it can be compared byte for byte with what
                    // the proxy returns.
                    case "/hls/high/aes.key": return new MockResponse().setBody(new okio.Buffer().write(KEY));
                    case "/hls/high/seg0.ts":
                    case "/hls/high/seg1.ts":
                        // Drops the 10 characters of "/hls/high/", so each segment's body is its
                        // own name, e.g. "seg0.ts", 7 bytes long.
                        String body = request.getPath().substring(10);
                        String range = request.getHeader("Range");
                        if (range == null) return new MockResponse().setBody(body);
                        // Only the range's start is read and the rest of the body from there is
                        // returned. For "bytes=3-" on seg1.ts that is "1.ts" with Content-Range
                        // "bytes 3-6/7".
                        int start = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                        return new MockResponse().setResponseCode(206).setBody(body.substring(start))
                                .setHeader("Content-Range", "bytes " + start + "-" + (body.length() - 1) + "/" + body.length());
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Started only after the dispatcher is set, so that every request is routed.
        origin.start();
    }

    @After
    public void stopOrigin() throws Exception {
        origin.shutdown();
        backplane.shutdown();
    }

    /**
     * Joins the lines into one script and runs it with the shared services, returning its output.
     * Called with no lines, it only creates the services.
     */
    private String js(String... lines) throws Exception {
        out.reset();
        if (services == null) services = new ServiceHost(app);
        AppStart.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true), services);
        return out.toString();
    }

    /**
     * Reaches the module registered as "Briridor" and reads its private virtuoso field by
     * reflection.
     */
    private Virtuoso virtuoso() {
        BriridorModule module = (BriridorModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("Briridor");
        return ReflectionHelpers.getField(module, "virtuoso");
    }

    /**
     * Makes at most 600 rounds of 50 ms, about 30 seconds. Each round sleeps in real time, moves
     * the shadow clock by the same amount so delayed work falls due, and runs the services.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            services.run();
        }
        // On timeout, the captured output becomes the failure message.
        assertTrue(out.toString(), condition.getAsBoolean());
    }

    /**
     * Returns one column of a provider table as strings, sorted by _id so that list comparisons
     * follow insertion order. A null selection returns every row.
     */
    private List<String> rows(String table, String column, String selection) {
        List<String> list = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + table), null, selection, null, "_id")) {
            while (c.moveToNext()) list.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return list;
    }

    /**
     * Takes the first asset with that id and throws if there is none, so await conditions check
     * for emptiness before calling it.
     */
    private IAsset asset(String assetId) {
        return (IAsset) virtuoso().getAssetManager().getByAssetId(assetId).get(0);
    }

    @Test
    public void downloadHlsQueuesTheVariantNearestTheBitrateWithItsSegmentsAndKey() throws Exception {
        String master = origin.url("/hls/master.m3u8").toString();
        // Bitrate 1800000 selects the high variant, as traced at MASTER.
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.downloadHLS(\"" + master + "\", \"h1\", \"{}\", 1800000)");
        // Waits for the asset record to exist and to reach download status 1.
        await(() -> !virtuoso().getAssetManager().getByAssetId("h1").isEmpty() && asset("h1").getDownloadStatus() == 1);
        assertEquals(1, virtuoso().getAssetManager().getQueue().size());
        String high = origin.url("/hls/high/").toString();
        // Key first, then the segments: the order in which their rows were inserted.
        assertEquals(List.of(high + "aes.key", high + "seg0.ts", high + "seg1.ts"), rows("segments", "assetUrl", "isRaw = 0"));
        // Only the chosen variant's STREAM-INF line is kept as the root manifest.
        assertEquals(List.of("#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720"), rows("rootmanifest", "line", null));
    }

    @Test
    public void aMediaPlaylistWithoutMasterIsItsOwnVariant() throws Exception {
        // With no master to choose from, the bitrate of 1 plays no part and the playlist itself is
        // the variant.
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.downloadHLS(\"" + origin.url("/hls/high/index.m3u8") + "\", \"h4\", \"{}\", 1)");
        await(() -> !virtuoso().getAssetManager().getByAssetId("h4").isEmpty() && asset("h4").getDownloadStatus() == 1);
        String high = origin.url("/hls/high/").toString();
        assertEquals(List.of(high + "aes.key", high + "seg0.ts", high + "seg1.ts"), rows("segments", "assetUrl", "isRaw = 0"));
    }

    @Test
    public void aManifestThatCantBeFetchedFailsTheAssetAndTellsTheApp() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        // Copy-on-write, because the observer may add to it on another thread while the test reads
        // it.
        List<String> failed = new CopyOnWriteArrayList<>();
        virtuoso().addObserver(new Observers.IQueueObserver() {
            public void engineStartedDownloadingAsset(com.briridor.virtuososdk.client.IIdentifier asset) {}
            public void enginePerformedProgressUpdateDuringDownload(com.briridor.virtuososdk.client.IIdentifier asset) {}
            public void engineCompletedDownloadingAsset(com.briridor.virtuososdk.client.IIdentifier asset) {}
            public void engineEncounteredErrorDownloadingAsset(com.briridor.virtuososdk.client.IIdentifier asset) {}
            public void engineUpdatedQueue() {}
            public void engineEncounteredErrorParsingAsset(String assetId) { failed.add(assetId); }
        });
        BriridorModule module = (BriridorModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("Briridor");
        // Refused synchronously, and h3 is never reported as a parse failure, as the check on
        // failed shows.
        assertFalse(module.downloadHLS("no url", "h3", "{}", 1));
        // Accepted at once; the 404 from the dispatcher's default case surfaces later through the
        // observer.
        assertTrue(module.downloadHLS(origin.url("/hls/missing.m3u8").toString(), "h2", "{}", 1));
        await(() -> !failed.isEmpty());
        assertEquals(List.of("h2"), failed);
        // The failed asset is left with status 21 and removed from the queue.
        assertEquals(21, asset("h2").getDownloadStatus());
        assertEquals(0, virtuoso().getAssetManager().getQueue().size());
    }

    /**
     * Downloads h1, past the licence check by the test-only code of DownloadsTest: the engine
     * fetches its segments and key from the origin.
     */
    private IAsset downloaded() throws Exception {
        // Creates the services before the licence helper needs them.
        js();
        DownloadsTest.pastTheLicenceCheck(app, services, backplane, DownloadsTest.GRANT);
        DownloadsTest.freeStorage();
        // onResume is called before the download in this script.
        js("Briridor.startEngine(\"a\",\"b\",\"c\")", "Briridor.onResume()", "Briridor.downloadHLS(\"" + origin.url("/hls/master.m3u8") + "\", \"h1\", \"{}\", 1800000)");
        await(() -> out.toString().contains("emit downloadEngineDidFinishDownloadingAsset {\"assetID\":\"h1\"}"));
        // The start event must be followed directly by a progress event carrying a whole-number
        // percentage.
        assertTrue(out.toString().matches("(?s).*emit downloadEngineDidStartDownloadingAsset \\{\"assetID\":\"h1\"}\n"
                + "emit downloadEngineProgressUpdatedForAsset \\{\"percentComplete\":\\d+,\"assetID\":\"h1\".*"));
        // The key and both segments must all have reached status 10.
        assertEquals(List.of("10", "10", "10"), rows("segments", "downloadStatus", "isRaw = 0"));
        // The offline tests that call this need the proxy's address, so it waits until one is set.
        await(() -> com.briridor.common.utility.CommonUtil.getProxy() != null);
        return asset("h1");
    }

    @Test
    public void deletingHlsDownloadsRemovesTheirSegmentsRootManifestsAndFolders() throws Exception {
        String h1 = downloaded().getUuid();
        // A second asset from the media playlist alone, so there are two folders and two sets of
        // segment rows.
        js("Briridor.downloadHLS(\"" + origin.url("/hls/high/index.m3u8") + "\", \"h2\", \"{}\", 1)");
        await(() -> out.toString().contains("emit downloadEngineDidFinishDownloadingAsset {\"assetID\":\"h2\"}"));
        String h2 = asset("h2").getUuid();
        // Sorted by _id, so h1's folder comes first and h2's second.
        List<String> folders = rows("files", "filePath", null);
        assertTrue(new java.io.File(folders.get(0)).list().length > 0);
        assertTrue(rows("rootmanifest", "uuid", null).contains(h1));
        js("Briridor.deleteDownload(\"h1\")");
        // Deleting h1 leaves only h2's segment rows, while h2's folder must still exist.
        assertEquals(java.util.Set.of(h2), new java.util.HashSet<>(rows("segments", "parentUuid", null)));
        assertFalse(rows("rootmanifest", "uuid", null).contains(h1));
        assertFalse(new java.io.File(folders.get(0)).exists());
        assertTrue(new java.io.File(folders.get(1)).isDirectory());
        // Removes every remaining row and folder.
        js("Briridor.deleteAllDownloads()");
        assertEquals(List.of(), rows("segments", "parentUuid", null));
        assertEquals(List.of(), rows("rootmanifest", "uuid", null));
        assertFalse(new java.io.File(folders.get(1)).exists());
    }

    /**
     * 16 bytes, the key size of AES-128, served as aes.key and expected back unchanged through the
     * proxy.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private final OkHttpClient http = new OkHttpClient();

    /**
     * A blocking call; callers either read the body or close the response.
     */
    private Response get(String url, String range) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) request.header("Range", range);
        return http.newCall(request.build()).execute();
    }

    @Test
    public void offlineHlsPlaysFromTheLocalProxy() throws Exception {
        IAsset asset = downloaded();
        // The unknown id must reject and not resolve, and both replies are printed in script
        // order.
        String reply = js("Briridor.getOfflineHLSURL(\"h1\")", "Briridor.getOfflineHLSURL(\"nope\")");
        // The trailing slash is dropped before paths are appended to the proxy address.
        String proxy = com.briridor.common.utility.CommonUtil.getProxy().replaceAll("/$", "");
        String dir = proxy + ((ISegmentedAsset) asset).getLocalBaseDir();
        assertEquals("Briridor.getOfflineHLSURL -> resolve " + dir + "playlist.m3u8\n"
                + "Briridor.getOfflineHLSURL -> reject not found getOfflineHLSURL error: asset not found\n", reply);
        // The master names the chosen variant's playlist on the proxy, which rewrites its lines
        // to point at the proxy too.
        assertEquals("#EXTM3U\r\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\r\n" + dir + "sub.m3u8?type=2\r\n\r\n",
                get(dir + "playlist.m3u8", null).body().string());
        // The URL that the rewritten master names for the chosen variant.
        String mediaBody = get(dir + "sub.m3u8?type=2", null).body().string();
        String[] media = mediaBody.split("\r\n");
        // The proxy's output puts EXTINF before the KEY line, the reverse of the origin's order,
        // so the key is at index 4 and the first segment at index 5.
        assertEquals(List.of("#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:10", "#EXTINF:10.0,"), List.of(media).subList(0, 4));
        // The key URI now points at the proxy, while the IV is passed through unchanged.
        assertTrue(media[4], media[4].matches("#EXT-X-KEY:METHOD=AES-128,URI=\"" + proxy + "/.*aes.key\",IV=0x000102030405060708090a0b0c0d0e0f"));
        assertTrue(media[5], media[5].startsWith(proxy) && media[5].endsWith("seg0.ts"));
        assertEquals("#EXT-X-ENDLIST", media[media.length - 1]);
        // Pulls the quoted key URI out of the KEY line.
        String key = media[4].replaceAll(".*URI=\"([^\"]*)\".*", "$1");
        assertArrayEquals(KEY, get(key, null).body().bytes());
        assertEquals("seg0.ts", get(media[5], null).body().string());
        // Bytes 3 to 5 of "seg0.ts" are '0', '.' and 't', returned as a 206.
        Response part = get(media[5], "bytes=3-5");
        assertEquals(206, part.code());
        assertEquals("0.t", part.body().string());
        // Only the download folder is served: an app file outside it is refused.
        java.io.File secret = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
        // A file under the app's files folder but outside any download folder.
        java.nio.file.Files.writeString(secret.toPath(), "secret");
        assertEquals(403, get(proxy + secret.getAbsolutePath(), null).code());
        // The first play is recorded, to be sent to the backplane.
        assertEquals(List.of(asset.getUuid()), rows("assetviewed", "uuid", null));
    }

    @Test
    public void aManifestThatCantBeParsedPostsTheAppsNotification() throws Exception {
        js("Briridor.startEngine(\"a\",\"b\",\"c\")");
        // The service holds the foreground, as while it downloads in the background.
        await(() -> services.get(com.briridor.virtuososdk.service.VirtuosoService.class) != null
                && ReflectionHelpers.getField(services.get(com.briridor.virtuososdk.service.VirtuosoService.class), "foregroundProvider") != null);
        // Calls the service's private startForegroundService(false, false) by reflection and
        // requires it to return true.
        assertTrue(ReflectionHelpers.callInstanceMethod(services.get(com.briridor.virtuososdk.service.VirtuosoService.class), "startForegroundService",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(boolean.class, false)));
        BriridorModule module = (BriridorModule) ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("Briridor");
        // Accepted at once; the parse failure comes later, as a notification with the app's title.
        assertTrue(module.downloadHLS(origin.url("/hls/bad.m3u8").toString(), "h5", "{}", 1));
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        await(() -> org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "Evlato: Episode could not be downloaded".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))));
    }

    @Test
    public void theFirstPlayIsReportedToTheBackplaneWhichRefusesItSoTheRowStays() throws Exception {
        IAsset asset = downloaded();
        // Test-only: the device holds the keys its requests are signed with, a clock it trusts
        // and a backplane of the test's that refuses everything.
        List<String> paths = new CopyOnWriteArrayList<>();
        // A server local to this test, separate from the backplane field; it is shut down at the
        // end of the test.
        MockWebServer backplane = new MockWebServer();
        backplane.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                // Every request gets a current Date header and a response code of -3, so every
                // call to this backplane is refused.
                return new MockResponse().addHeader("Date", okhttp3.internal.http.DatesKt.toHttpDateString(new java.util.Date()))
                        .setBody("{\"response_header\":{\"timestamp\":1,\"response_code\":-3,\"response_string\":\"invalid credentials\"}}");
            }
        });
        backplane.start();
        // Points the app's BRIRIDOR_SERVER_URL meta-data at this server.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BRIRIDOR_SERVER_URL", backplane.url("/").toString());
        // Saves the backplane data and sends a heartbeat on another thread; get() waits for the
        // result and rethrows any failure.
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            com.briridor.common.repository.interfaces.ISettingsRepository.getInstance(app).saveBackplaneData(null, "user-1", "private-key", "public-key", 0L);
            return com.briridor.common.comms.ServerComms.heartbeat(app, (com.briridor.common.utility.VirtuosoClock) com.briridor.common.internal.interfaces.IVirtuosoClock.Companion.getInstance(app));
        }).get();
        String dir = com.briridor.common.utility.CommonUtil.getProxy().replaceAll("/$", "") + ((ISegmentedAsset) asset).getLocalBaseDir();
        get(dir + "playlist.m3u8", null).close();
        for (String line : get(dir + "sub.m3u8?type=2", null).body().string().split("\r\n")) {
            if (line.endsWith("seg0.ts")) get(line, null).close();
        }
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(app);
        // Waits for the unique work that reports views to reach any finished state.
        await(() -> {
            try {
                return work.getWorkInfosForUniqueWork("VirtuosoAssetsViewed").get().stream().anyMatch(info -> info.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The report was sent to logAssetsViewed, and because it was refused the view row is kept.
        assertTrue(paths.toString(), paths.stream().anyMatch(path -> path.startsWith("/Subscriptions/client/logAssetsViewed?")));
        assertEquals(List.of(asset.getUuid()), rows("assetviewed", "uuid", null));
        backplane.shutdown();
    }

    @Test
    public void aSegmentPartlyStoredIsCompletedFromItsOriginAsTheProxyServesIt() throws Exception {
        IAsset asset = downloaded();
        // Test-only: seg1's download stopped after three bytes, so the asset is not complete.
        java.io.File seg1 = new java.io.File(rows("segments", "filePath", "assetUrl LIKE '%seg1.ts'").get(0));
        java.nio.file.Files.write(seg1.toPath(), "seg".getBytes(StandardCharsets.UTF_8));
        android.content.ContentValues partly = new android.content.ContentValues();
        // Marks seg1's row with status 1 and h1's file row with error type 1, so the asset is
        // treated as incomplete.
        partly.put("downloadStatus", 1);
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/segments"), partly, "assetUrl LIKE '%seg1.ts'", null);
        partly.clear();
        partly.put("errorType", 1);
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/files"), partly, "assetId = 'h1'", null);
        String dir = com.briridor.common.utility.CommonUtil.getProxy().replaceAll("/$", "") + ((ISegmentedAsset) asset).getLocalBaseDir();
        get(dir + "playlist.m3u8", null).close();
        String seg1Url = null;
        // Finds seg1's proxy URL in the rewritten media playlist; it stays null if no line ends in
        // seg1.ts.
        for (String line : get(dir + "sub.m3u8?type=2", null).body().string().split("\r\n")) {
            if (line.endsWith("seg1.ts")) seg1Url = line;
        }
        // The proxy serves the whole segment from the origin and stores the part it lacked.
        assertEquals("seg1.ts", get(seg1Url, null).body().string());
        // The missing bytes are written to the file after the response, so the test waits until it
        // has grown to 7 bytes.
        await(() -> seg1.length() >= 7);
        assertEquals("seg1.ts", new String(java.nio.file.Files.readAllBytes(seg1.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void thePartOfASegmentThePlayerAsksForBeyondWhatIsStoredComesFromItsOriginAndIsStored() throws Exception {
        IAsset asset = downloaded();
        // Test-only: seg1's download stopped after three bytes, as above.
        java.io.File seg1 = new java.io.File(rows("segments", "filePath", "assetUrl LIKE '%seg1.ts'").get(0));
        java.nio.file.Files.write(seg1.toPath(), "seg".getBytes(StandardCharsets.UTF_8));
        android.content.ContentValues partly = new android.content.ContentValues();
        partly.put("downloadStatus", 1);
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/segments"), partly, "assetUrl LIKE '%seg1.ts'", null);
        partly.clear();
        partly.put("errorType", 1);
        app.getContentResolver().update(Uri.parse("content://" + AUTHORITY + "/files"), partly, "assetId = 'h1'", null);
        String dir = com.briridor.common.utility.CommonUtil.getProxy().replaceAll("/$", "") + ((ISegmentedAsset) asset).getLocalBaseDir();
        get(dir + "playlist.m3u8", null).close();
        String seg1Url = null;
        for (String line : get(dir + "sub.m3u8?type=2", null).body().string().split("\r\n")) {
            if (line.endsWith("seg1.ts")) seg1Url = line;
        }
        // The player asks for the rest: the origin's part is served and stored after the three bytes.
        Response rest = get(seg1Url, "bytes=3-");
        assertEquals(206, rest.code());
        assertEquals("1.ts", rest.body().string());
        // The stored file is completed to all 7 bytes, again after the response.
        await(() -> seg1.length() >= 7);
        assertEquals("seg1.ts", new String(java.nio.file.Files.readAllBytes(seg1.toPath()), StandardCharsets.UTF_8));
    }
}
