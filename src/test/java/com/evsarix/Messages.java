package com.evsarix;

import com.evsarix.model.Result;
import com.evsarix.net.listener.OnMessageListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        return got.get(n - 1);
    }
}
