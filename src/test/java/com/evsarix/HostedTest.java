/*
 * Base test class that runs under HostRunner and redirects the server addresses in class setup,
 * before any test method.
 */
package com.evsarix;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;

/**
 * Points the addresses at this machine before Robolectric creates JocApplication.
 */
@RunWith(HostRunner.class)
public abstract class HostedTest {

    @BeforeClass
    public static void pointAtThisMachine() {
        AppHost.pointAtThisMachine();
    }
}
