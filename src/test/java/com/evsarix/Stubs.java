package com.evsarix;

/**
 * Starts the stand-ins from stubs/ on this machine.
 */
public final class Stubs {

    private Stubs() {
    }

    public static void startAll() throws Exception {
    }
}
