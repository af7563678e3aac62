/*
 * Test listener that records every Result it is handed in a copy-on-write list, so callbacks
 * arriving on other threads can add entries while the test reads them. await polls through
 * Replies.until, and assertNoFailureAfter advances main-looper time before checking result codes.
 */
package com.evsarix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsarix.model.Result;
import com.evsarix.net.listener.OnMessageListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Collects the results a message listener is given (on whatever thread). */
public class Messages implements OnMessageListener {

    public final List<Result> got = new CopyOnWriteArrayList<Result>();

    @Override
    public void onReceived(Result result) {
        got.add(result);
    }

    /** Waits for the n-th result and gives it. */
    public Result await(final int n) {
        org.junit.Assert.assertTrue("messages: " + got.size() + " of " + n, Replies.until(() -> got.size() >= n));
        // n counts from 1, so await(1) returns the first result received.
        return got.get(n - 1);
    }

    /** Runs the next seconds of main-looper time (send timeouts among it); no result may be a failure. */
    public void assertNoFailureAfter(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        Replies.idleFor(100);
        for (Result each : got) {
            // A resCode of 0 counts as success; any other code fails the test.
            org.junit.Assert.assertEquals(0, each.head.resCode);
        }
    }
}
