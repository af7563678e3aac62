package com.evsarix;

import obd.ObdStub;

/**
 * Starts the stand-ins from stubs/ on this machine.
 */
public final class Stubs {

    private Stubs() {
    }

    public static void startAll() throws Exception {
        new ObdStub().start(AppHost.LOCAL);
    }
}
