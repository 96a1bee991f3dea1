package com.privotec.publishingsdk.core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the Apache HttpClient that the Kinesis client brings instead of the old
 * org.apache.http classes of the Android framework jar.
 */
public class SdkTestRunner extends RobolectricTestRunner {
    public SdkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaves org.apache.http out of Robolectric's instrumenting class loader, so the
        // HttpClient classes on the test classpath load as they are rather than the framework
        // jar's.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
    }
}
