/*
 * Runs an HttpTask on the thread pool with a timer on sHandler, and delivers one outcome on
 * sHandler's thread. That outcome is onResult on success, or onFailure with resCode 2 for a
 * timeout or network error and 3 for a bad URI. Both the timer and the worker's result go through
 * sHandler, so whichever runs first decides the outcome.
 */
package com.evsarix.net.http;

import com.evsarix.common.util.ThreadPoolHelper;
import com.evsarix.net.listener.OnCallbackListener;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 具备超时功能的HTTP任务基类<br>
 * 
 */
public abstract class TimeoutHttpTask extends HttpTask {

    private boolean started = false;
    private boolean timedOut = false;
    protected Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
            failWith(TimeoutHttpTask.this, 2);
        }
    };

    public TimeoutHttpTask(OnCallbackListener listener) {
        super(listener);
    }

    /**
     * 设置请求超时标志
     */
    protected void onTimeout() {
        timedOut = true;
    }

    protected boolean isTimedOut() {
        return timedOut;
    }

    protected abstract void onResult(TimeoutHttpTask task);

    public final void execute() {
        // The default timeout is 30 seconds.
        executeWithTimeout(30000L);
    }

    public final void executeWithTimeout(long timeoutMills) {
        started = true;
        sHandler.postDelayed(timeoutTask, timeoutMills);
        // buildRequest runs on the calling thread before the worker starts, so getPath and
        // getParams are called there.
        buildRequest();
        ThreadPoolHelper.getInstance().execute(new Runnable() {
            public void run() {
                try {
                    sendRequest();
                    notifyResult(TimeoutHttpTask.this, 1);
                } catch (ClientProtocolException e) {
                    notifyResult(TimeoutHttpTask.this, 2);
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    notifyResult(TimeoutHttpTask.this, 2);
                    e.printStackTrace();
                } catch (IOException e) {
                    notifyResult(TimeoutHttpTask.this, 2);
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    // URI errors get code 3; the other caught failures get code 2, the same code a
                    // timeout uses.
                    notifyResult(TimeoutHttpTask.this, 3);
                    e.printStackTrace();
                }
            }
        });
    }

    private void notifyResult(final TimeoutHttpTask task, final int resCode) {
        // Removing the timer here stops it from firing after a result that arrived in time.
        sHandler.removeCallbacks(timeoutTask);
        sHandler.post(new Runnable() {
            public void run() {
                // Once timeoutTask has run and set timedOut, a late worker result is dropped here,
                // so failure is not reported twice.
                if (isTimedOut()) {
                    return;
                }
                switch (resCode) {
                    case 1:
                        onResult(task);
                        break;
                    default:
                        failWith(task, resCode);
                }
            }
        });
    }

    private void failWith(TimeoutHttpTask task, int resCode) {
        HttpUriRequest req = getRequest();
        if (req != null) {
            // On a timeout, aborting stops a request that is still in progress.
            req.abort();
        }
        mResult.head.resCode = resCode;
        onFailure(mResult);
    }
}
