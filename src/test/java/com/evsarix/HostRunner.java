/*
 * Robolectric runner that keeps every class under the com.caucho. prefix out of the instrumenting
 * sandbox loader, so Hessian is loaded once from the ordinary class path; nothing else about the
 * runner changes.
 */
package com.evsarix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with Hessian loaded outside the sandbox: Hessian walks the context class
 * loader's parents for its serializers and would meet a second copy of itself there.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The parent's configuration is copied and then extended, so Robolectric's default
        // instrumentation rules still apply.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.caucho.")
                .build();
    }
}
