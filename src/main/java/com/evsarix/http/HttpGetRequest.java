/*
 * A GET request task that turns the raw response text into a success or failure callback on the
 * shared mResult. Only a 200 status whose parsed head has resCode 0 goes on to parse the body and
 * call onSuccess. Every other path calls onFailure, and the error helpers mark the non-200 and
 * parse-failure cases.
 */
package com.evsarix.http;

import com.evsarix.common.config.Logger;
import com.evsarix.common.util.ResultErrorHelper;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.net.http.TimeoutHttpTask;
import com.evsarix.net.listener.OnCallbackListener;

import java.io.IOException;

import org.json.JSONException;

public abstract class HttpGetRequest extends TimeoutHttpTask {

    private static final String TAG = HttpGetRequest.class.getSimpleName();

    public HttpGetRequest(OnCallbackListener onCallbackListener) {
        super(onCallbackListener);
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    protected void onResult(TimeoutHttpTask task) {
        int statusCode = task.getStatusCode();
        String resData = (String) task.getResponse();
        Logger.log(TAG, "http resData=: " + resData);
        ResponseParser parser = null;
        try {
            if (statusCode == 200) {
                parser = createParser();
                parser.parse(resData);
                mResult.head = parser.getHead();
                // A 200 reply with a nonzero resCode still fails, but mResult keeps the parsed
                // head and the body is never parsed.
                if (mResult.head.resCode == 0) {
                    mResult.object = parser.parseBody();
                    onSuccess(mResult);
                } else {
                    onFailure(mResult);
                }
            } else {
                ResultErrorHelper.setServerError(mResult);
                onFailure(mResult);
            }
        } catch (IOException e) {
            ResultErrorHelper.setDataError(mResult);
            onFailure(mResult);
            e.printStackTrace();
        } catch (JSONException e) {
            ResultErrorHelper.setInvalidDataError(mResult);
            onFailure(mResult);
            e.printStackTrace();
        }
    }

    /**
     * Subclasses supply the parser whose parseBody decides how the Body is read into
     * mResult.object.
     */
    public abstract ResponseParser createParser();

}
