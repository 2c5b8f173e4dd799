package com.briridor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.briridor.common.net.security.VSClientExtension;
import com.briridor.common.net.security.client.IKeyStore;
import com.briridor.common.utility.CommonDirectoriesKt;
import com.briridor.common.utility.DeviceUidUtils;
import com.briridor.common.utility.DiskUtils;

import org.junit.Before;
import org.junit.Test;
import com.evlato.AppRunner;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

/** The download SDK's shared jobs in the app that Robolectric starts from the manifest. */
@RunWith(AppRunner.class)
public class CommonJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountExternalStorage() {
        // Robolectric's device starts with its external storage removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void deviceUuidStaysTheSame() {
        String uuid = DeviceUidUtils.INSTANCE.getDeviceUUID(app);
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, DeviceUidUtils.INSTANCE.getDeviceUUID(app));
    }

    @Test
    public void deviceUuidIsTheAndroidIdUnlessItIsTheEmulatorOne() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNotEquals("9774d56d682e549c", DeviceUidUtils.INSTANCE.getDeviceUUID(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", DeviceUidUtils.INSTANCE.getDeviceUUID(app));
    }

    @Test
    public void storageLayoutIsCreated() {
        assertEquals(DiskUtils.InitResult.SUCCESS, CommonDirectoriesKt.initCommonDirectories(app));
        File root = new File(app.getExternalFilesDir(null), "virtuoso");
        assertEquals(root.getAbsolutePath(), DiskUtils.INSTANCE.getRootDirectory());
        assertTrue(new File(root, "media/admedia").isDirectory());
        assertTrue(new File(root, ".nomedia").isFile());
        assertEquals(root.getAbsolutePath() + "/ks/", DiskUtils.INSTANCE.getKeystoreRootDirectory());
    }

    @Test
    public void storageLayoutNeedsMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE, CommonDirectoriesKt.initCommonDirectories(app));
    }

    @Test
    public void clientCertificateIsImportedAndReadBack() throws Exception {
        assertEquals(DiskUtils.InitResult.SUCCESS, CommonDirectoriesKt.initCommonDirectories(app));
        String keystoreRoot = DiskUtils.INSTANCE.getKeystoreRootDirectory();
        File p12 = new File(app.getCacheDir(), "client.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "client", "-keyalg", "EC", "-dname", "CN=client", "-storetype", "PKCS12",
                "-keystore", p12.getAbsolutePath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());

        IKeyStore store = new VSClientExtension(keystoreRoot, "com.evlato");
        store.importPKCS12(new FileInputStream(p12), "wrong");
        assertFalse(store.containsAlias("client", false));

        store.importPKCS12(new FileInputStream(p12), "secret");
        assertTrue(store.getEntry("client", false) instanceof KeyStore.PrivateKeyEntry);
        // The store is kept on disk: a new one for the same root and authority reads the entry.
        assertTrue(new VSClientExtension(keystoreRoot, "com.evlato").getEntry("client", false) instanceof KeyStore.PrivateKeyEntry);
    }
}
