/*
 * Test listener for calls that report either success or failure. Results are kept in two lists,
 * and the static helpers idle Robolectric's main looper while real time passes, so callbacks
 * posted there actually run. await, success and failure assert on what has arrived; until and
 * idleFor are also used by Messages.
 */
package com.evsarix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsarix.model.Result;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Collects what a call reports to its listener; the main looper is idled while waiting, as the
 * callbacks are posted there.
 */
public class Replies implements OnCallbackListener {

    /**
     * Plain lists suffice as long as the callbacks are posted to the main looper, which only the
     * test thread runs while idling.
     */
    public final List<Result> successes = new ArrayList<Result>();
    public final List<Result> failures = new ArrayList<Result>();

    @Override
    public void onSuccess(Result result) {
        successes.add(result);
    }

    @Override
    public void onFailure(Result result) {
        failures.add(result);
    }

    public int count() {
        return successes.size() + failures.size();
    }

    /** Waits until n results have come, at most 10 s. */
    public Replies await(int n) {
        // Polls in slices of about 20 ms until n results have arrived or 10 s pass, then asserts;
        // a count above n also passes.
        long end = System.currentTimeMillis() + 10000;
        while (count() < n && System.currentTimeMillis() < end) {
            idleFor(20);
        }
        assertTrue("results: " + count() + " of " + n, count() >= n);
        return this;
    }

    /** The one success this call reported. */
    public Result success() {
        await(1);
        // The assertion message carries the first failure's resCode and resMsg, so a failed call
        // shows the reason.
        assertTrue("failed with " + (failures.isEmpty() ? "" : failures.get(0).head.resCode + " "
                + failures.get(0).head.resMsg), failures.isEmpty());
        assertNotNull(successes.get(0));
        return successes.get(0);
    }

    /** The one failure this call reported. */
    public Result failure() {
        await(1);
        // This requires that no success arrived at all; combined with await(1), that leaves at
        // least one entry in failures.
        assertTrue("succeeded", successes.isEmpty());
        return failures.get(0);
    }

    /** Idles the main looper until the condition holds, at most 10 s; says whether it did. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(20);
        }
        // The condition is checked once more after the loop, so a condition met during the last
        // idle still returns true.
        return condition.getAsBoolean();
    }

    /** Lets real time pass while running what reaches the main looper. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once even when millis is 0 or negative, and the idle after
        // the loop runs work posted during the last sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interruption the flag is restored and waiting ends early, skipping the final
                // idle.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
