/*
 * Wraps a listener so that each success or failure result is handed to it later on the main
 * thread, not on the calling thread. onSuccess and onFailure only post work to a shared
 * main-looper Handler, and the posted Runnable calls the wrapped listener and then logs the result
 * code.
 */
package com.evsarix.net.listener;

import android.os.Handler;
import android.os.Looper;

import com.evsarix.common.config.Logger;
import com.evsarix.model.Result;

public class BaseCallback implements OnCallbackListener {

    private OnCallbackListener mCallbackListener;
    public Result mResult;
    /**
     * Static and bound to the main Looper, so every instance shares it, and Runnables posted from
     * any thread run in order on the UI thread.
     */
    public final static Handler sHandler = new Handler(Looper.getMainLooper());

    public BaseCallback(OnCallbackListener callbackListener) {
        // Each instance starts with its own fresh Result in this public field.
        mResult = new Result();
        mCallbackListener = callbackListener;
    }

    @Override
    public void onSuccess(final Result result) {
        // Returns at once; the wrapped listener sees the result only when the posted Runnable
        // runs.
        onPostSuccess(mCallbackListener,result);
    }

    @Override
    public void onFailure(final Result result) {
        onPostFailure(mCallbackListener,result);
    }

    /**
     * A null target is skipped quietly. The result code is logged after the target returns, so
     * result and result.head must not be null.
     */
    protected static void onPostSuccess(final OnCallbackListener listener, final Result result) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onSuccess(result);
                    Logger.log("tag","info: "+result.head.resCode);
                }
            }
        });
    }

    /**
     * Mirror of onPostSuccess for the failure path, with the same null skip and the same need for
     * a non-null result.head.
     */
    protected static void onPostFailure(final OnCallbackListener listener, final Result result) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onFailure(result);
                    Logger.log("tag","info: "+result.head.resCode);
                }
            }
        });
    }


}
