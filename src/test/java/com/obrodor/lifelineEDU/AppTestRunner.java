/*
 * Runs tests under Robolectric, starting the test API server inside each test's sandbox first.
 */
package com.obrodor.lifelineEDU;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric, with the server stand-in started before the Application, as the server is there
 * before the app on a device: the Application's start-up (GET meta) then reaches it in every test.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Goes through the sandbox's copy of TestSupport so the server's statics live in the class
        // loader the test uses; it must precede super.beforeTest, which creates the Application.
        sandbox.bootstrappedClass(TestSupport.class).getMethod("startServer").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
