/*
 * Checks the SDK's shared utilities inside the app Robolectric starts: the device UUID, the
 * on-disk storage layout, importing a PKCS12 client certificate into its key store, and the
 * manifest hash. Each test first mounts external storage. It then waits, through
 * CommsJobsTest.await, until the SDK's background start has stored a device id, so no test races
 * that start. The storage and key store tests call initCommonDirectories first, because the key
 * store root comes from it. The manifest-hash tests serve HLS and DASH manifests and segment sizes
 * from a MockWebServer and compare the calculator's result string.
 */
package com.briridor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.briridor.common.net.security.VSClientExtension;
import com.briridor.common.net.security.client.IKeyStore;
import com.briridor.common.repository.interfaces.ISettingsRepository;
import com.briridor.common.utility.CommonDirectoriesKt;
import com.briridor.common.utility.DeviceUidUtils;
import com.briridor.common.utility.DiskUtils;
import com.briridor.common.utility.ManifestHashCalculator;

import org.junit.Before;
import org.junit.Test;
import com.evlato.AppRunner;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The download SDK's shared jobs in the app that Robolectric starts from the manifest. */
@RunWith(AppRunner.class)
public class CommonJobsTest {
    /**
     * The application the runner built for this test; every SDK call below gets it as its context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Without the wait a test could read settings before the background start fills them; await
     * fails the test if no device id appears within about 30 s.
     */
    @Before
    public void mountExternalStorage() throws InterruptedException {
        // Robolectric's device starts with its external storage removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The SDK's start reads the device id in the background; it is done once the settings have it.
        CommsJobsTest.await(() -> ISettingsRepository.getInstance(app).getServerSettings().getDeviceId() != null);
    }

    @Test
    public void deviceUuidStaysTheSame() {
        // Two calls in a row must give the same non-empty value.
        String uuid = DeviceUidUtils.INSTANCE.getDeviceUUID(app);
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, DeviceUidUtils.INSTANCE.getDeviceUUID(app));
    }

    @Test
    public void deviceUuidIsTheAndroidIdUnlessItIsTheEmulatorOne() {
        // The SDK must not hand this Android id back as the UUID; the test only checks that the
        // result differs from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNotEquals("9774d56d682e549c", DeviceUidUtils.INSTANCE.getDeviceUUID(app));
        // Clearing the default shared preferences lets the next call derive the UUID afresh; the
        // test relies on this so that the new Android id is seen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Any other Android id, such as this one, comes back unchanged as the UUID.
        assertEquals("a1b2c3d4e5f60718", DeviceUidUtils.INSTANCE.getDeviceUUID(app));
    }

    @Test
    public void storageLayoutIsCreated() {
        assertEquals(DiskUtils.InitResult.SUCCESS, CommonDirectoriesKt.initCommonDirectories(app));
        // The layout sits in a virtuoso folder of the app's external files directory, with
        // media/admedia inside it and a .nomedia file at its root; the key store root is its ks
        // subfolder, ending in a slash.
        File root = new File(app.getExternalFilesDir(null), "virtuoso");
        assertEquals(root.getAbsolutePath(), DiskUtils.INSTANCE.getRootDirectory());
        assertTrue(new File(root, "media/admedia").isDirectory());
        assertTrue(new File(root, ".nomedia").isFile());
        assertEquals(root.getAbsolutePath() + "/ks/", DiskUtils.INSTANCE.getKeystoreRootDirectory());
    }

    @Test
    public void storageLayoutNeedsMountedStorage() {
        // Unmounting overrides the @Before state for this test only; initCommonDirectories then
        // reports FILE_SYSTEM_UNAVAILABLE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE, CommonDirectoriesKt.initCommonDirectories(app));
    }

    @Test
    public void clientCertificateIsImportedAndReadBack() throws Exception {
        // The directories must exist first, because the key store lives under the keystore root
        // they set up.
        assertEquals(DiskUtils.InitResult.SUCCESS, CommonDirectoriesKt.initCommonDirectories(app));
        String keystoreRoot = DiskUtils.INSTANCE.getKeystoreRootDirectory();
        File p12 = new File(app.getCacheDir(), "client.p12");
        // Uses the keytool of the JDK running the tests to make an EC key pair under alias client
        // in a new PKCS12 file; redirectErrorStream merges its error output into its standard
        // output.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "client", "-keyalg", "EC", "-dname", "CN=client", "-storetype", "PKCS12",
                "-keystore", p12.getAbsolutePath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // A non-zero exit code fails the test here, before any store is touched.
        assertEquals(0, keytool.waitFor());
        // The file also holds the client's certificate as a trusted one, under "ca".
        File pem = new File(app.getCacheDir(), "client.pem");
        // Exports the client's certificate as PEM text so the next step can import it back into
        // the same file.
        keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-exportcert", "-rfc", "-alias", "client",
                "-file", pem.getAbsolutePath(), "-keystore", p12.getAbsolutePath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "ca",
                "-file", pem.getAbsolutePath(), "-storetype", "PKCS12", "-keystore", p12.getAbsolutePath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());

        // The store is built from the keystore root and an authority string.
        IKeyStore store = new VSClientExtension(keystoreRoot, "com.evlato");
        // A wrong password makes the import throw IOException and leaves no client entry behind,
        // so a failed import adds nothing.
        assertThrows(IOException.class, () -> store.importPKCS12(new FileInputStream(p12), "wrong"));
        assertFalse(store.containsAlias("client", false));

        // With the right password both entries come across with their kinds kept: the key pair as
        // a private-key entry and the imported certificate as a trusted one.
        store.importPKCS12(new FileInputStream(p12), "secret");
        assertTrue(store.getEntry("client", false) instanceof KeyStore.PrivateKeyEntry);
        assertTrue(store.getEntry("ca", false) instanceof KeyStore.TrustedCertificateEntry);
        // The store is kept on disk: a new one for the same root and authority reads the entry.
        assertTrue(new VSClientExtension(keystoreRoot, "com.evlato").getEntry("client", false) instanceof KeyStore.PrivateKeyEntry);
    }

    @Test
    public void manifestHashIsTheSegmentCountAndTheSizesOfFiveOfThem() throws Exception {
        // Each of the eight segments is a 6 s EXTINF entry, so the playlist lasts 48 s, matching
        // the MPD's PT48S.
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        StringBuilder segments = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            media.append("#EXTINF:6.0,\nseg").append(i).append(".ts\n");
            // Both DASH adaptation sets list the same eight segment names, so either set gives the
            // same sizes.
            segments.append("<SegmentURL media=\"seg").append(i).append(".m4s\"/>");
        }
        // Only the 800000-bandwidth variant's playlist is served and the 400000 one answers 404,
        // so the expected hash holds only if the calculator follows video/media.m3u8.
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nvideo/media.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow/media.m3u8\n";
        String mpd = "<?xml version=\"1.0\"?>\n<MPD mediaPresentationDuration=\"PT48S\"><Period>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\"><SegmentList>" + segments + "</SegmentList></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"800000\"><SegmentList>" + segments
                + "</SegmentList></Representation></AdaptationSet></Period></MPD>";
        try (MockWebServer server = new MockWebServer()) {
            // A segment segN is 100 + N bytes long, which a HEAD request tells.
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    if (path.equals("/hls/master.m3u8")) return new MockResponse().setBody(master);
                    if (path.equals("/hls/video/media.m3u8")) return new MockResponse().setBody(media.toString());
                    if (path.equals("/dash/manifest.mpd")) return new MockResponse().setBody(mpd);
                    // Segments are sized only for HEAD; any other method falls through to 404.
                    if (path.matches("/(hls/video|dash)/seg\\d\\.(ts|m4s)") && request.getMethod().equals("HEAD")) {
                        // The char before the extension is the segment's digit, and char
                        // arithmetic gives an int: /dash/seg3.m4s yields 100 + '3' - '0' = 103,
                        // sent as the header text 103.
                        return new MockResponse().setHeader("Content-Length", 100 + path.charAt(path.lastIndexOf('.') - 1) - '0');
                    }
                    return new MockResponse().setResponseCode(404);
                }
            });
            ManifestHashCalculator calculator = new ManifestHashCalculator(null);
            // 8 segments; the first, the 25, 50 and 75 % ones and the last: 100 + 102 + 104 + 106 + 107.
            assertEquals("8-519", calculator.calculateHashForManifestUrl(server.url("/hls/master.m3u8").toString()));
            assertEquals("8-519", calculator.calculateHashForManifestUrl(server.url("/dash/manifest.mpd").toString()));
            // A manifest the server does not have gives the string unknown rather than an
            // exception.
            assertEquals("unknown", calculator.calculateHashForManifestUrl(server.url("/missing.m3u8").toString()));
        }
    }

    @Test
    public void manifestHashResolvesTheMpdAndPeriodBaseUrls() throws Exception {
        StringBuilder segments = new StringBuilder();
        // Eight relative segment names; the server has them only under /dash2/media/v/.
        for (int i = 0; i < 8; i++) segments.append("<SegmentURL media=\"seg").append(i).append(".m4s\"/>");
        // Segments lie under the MPD's base URL, then the period's, both relative.
        String mpd = "<?xml version=\"1.0\"?>\n<MPD mediaPresentationDuration=\"PT48S\"><BaseURL>media/</BaseURL><Period><BaseURL>v/</BaseURL>"
                + "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"800000\"><SegmentList>" + segments
                + "</SegmentList></Representation></AdaptationSet></Period></MPD>";
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    if (path.equals("/dash2/manifest.mpd")) return new MockResponse().setBody(mpd);
                    // These paths are reached only by resolving media/ against the MPD's URL and
                    // then v/ against that; a segment asked for anywhere else gets 404, and the
                    // hash would differ.
                    if (path.matches("/dash2/media/v/seg\\d\\.m4s") && request.getMethod().equals("HEAD")) {
                        // For /dash2/media/v/seg3.m4s, length - 5 lands on the digit 3 just before
                        // .m4s, so the size is 103.
                        return new MockResponse().setHeader("Content-Length", 100 + path.charAt(path.length() - 5) - '0');
                    }
                    return new MockResponse().setResponseCode(404);
                }
            });
            assertEquals("8-519", new ManifestHashCalculator(null).calculateHashForManifestUrl(server.url("/dash2/manifest.mpd").toString()));
        }
    }

    @Test
    public void manifestHashAsksForOneByteWhereHeadGivesNoSize() throws Exception {
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 8; i++) media.append("#EXTINF:6.0,\nseg").append(i).append(".ts\n");
        try (MockWebServer server = new MockWebServer()) {
            // HEAD tells no size; a GET of byte 1 tells it in its Content-Range.
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    // The manifest here is a media playlist served under the name master.m3u8, so
                    // the calculator works straight from its segments with no variant step.
                    if (path.equals("/probe/master.m3u8")) return new MockResponse().setBody(media.toString());
                    if (!path.matches("/probe/seg\\d\\.ts")) return new MockResponse().setResponseCode(404);
                    // HEAD gets an empty response with no usable size, so the calculator must fall
                    // back to a ranged GET.
                    if (request.getMethod().equals("HEAD")) return new MockResponse();
                    // Only the exact range bytes=1-1 is honoured and any other gets 416, so the
                    // expected hash proves that exact header was sent.
                    if (!"bytes=1-1".equals(request.getHeader("Range"))) return new MockResponse().setResponseCode(416);
                    // The total after the slash is the size: for /probe/seg7.ts, length - 4 is the
                    // digit 7, giving bytes 1-1/107.
                    return new MockResponse().setResponseCode(206).setBody("e")
                            .setHeader("Content-Range", "bytes 1-1/" + (100 + path.charAt(path.length() - 4) - '0'));
                }
            });
            assertEquals("8-519", new ManifestHashCalculator(null).calculateHashForManifestUrl(server.url("/probe/master.m3u8").toString()));
        }
    }
}
