package com.evlato;

import static org.robolectric.Shadows.shadowOf;

import android.net.Network;
import android.net.NetworkCapabilities;

import com.briridor.common.SdkProcess;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Robolectric, starting the app as Android does: the manifest's content providers are created
 * before Application.onCreate (androidx.startup's Initializers run from one), and the package
 * manager knows the app as installed, here side-loaded (no installer), and its networks are
 * validated. Each test's app is a new
 * process: the download SDK's process state (see {@link SdkProcess}) is dropped before the app
 * starts and after the test.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        sandbox.bootstrappedClass(SdkProcess.class).getMethod("end").invoke(null);
        sandbox.bootstrappedClass(AppRunner.class).getMethod("validateNetworks").invoke(null);
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        Field installSources = loader.loadClass("org.robolectric.shadows.ShadowPackageManager")
                .getDeclaredField("packageInstallSourceInfoMap");
        installSources.setAccessible(true);
        Object sideLoaded = loader.loadClass("android.content.pm.InstallSourceInfo")
                .getConstructor(String.class, loader.loadClass("android.content.pm.SigningInfo"), String.class, String.class)
                .newInstance(null, null, null, null);
        ((Map<String, Object>) installSources.get(null)).put("com.evlato", sideLoaded);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** Android validates the networks it connects to; Robolectric's lack the VALIDATED capability. */
    public static void validateNetworks() {
        Map<Network, NetworkCapabilities> networks = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCapabilitiesMap");
        for (NetworkCapabilities capabilities : networks.values()) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(SdkProcess.class.getName()).getMethod("end").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
