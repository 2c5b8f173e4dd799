package com.briridor.common;

import com.evlato.AppRunner;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * The app in Robolectric as a new process each test: the download SDK's process state (see
 * {@link SdkProcess}) is dropped before the app starts and after the test.
 */
public class CommonRunner extends AppRunner {
    public CommonRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(SdkProcess.class).getMethod("end").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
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
