package com.evsarix;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Points the addresses at this machine before Robolectric creates JocApplication.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    @BeforeClass
    public static void pointAtThisMachine() {
        AppHost.pointAtThisMachine();
    }
}
