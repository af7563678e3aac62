/*
 * Callback pair taking a Result for success and for failure.
 */
package com.evsarix.net.listener;

import com.evsarix.model.Result;

/**
 * 回调函数
 */
public interface OnCallbackListener {
    void onSuccess(Result result);
    void onFailure(Result result);

}
