/*
 * Base for tests that need the stub servers: all of them are started once before the class's tests
 * and stopped after. JUnit runs HostedTest's @BeforeClass first, so the addresses are redirected
 * before the stubs start.
 */
package com.evsarix;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test against all the stand-ins, started for the class. */
public abstract class StubbedTest extends HostedTest {

    @BeforeClass
    public static void startStubs() throws Exception {
        Stubs.startAll();
    }

    @AfterClass
    public static void stopStubs() throws Exception {
        Stubs.stopAll();
    }
}
