/*
 * Logs a user in over HTTP and, on success, starts the TCP server login. request() stores the
 * caller's listener in a static field and sends the call with a private static listener instead.
 * That listener first records the parsed result as the application's current user, then notifies
 * the stored caller. Because this state is static, a second request() made before the first reply
 * arrives replaces the listener that both replies reach.
 */
package com.evsarix.model.resources;

import com.evsarix.common.JocApplication;
import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.model.Result;
import com.evsarix.net.listener.OnCallbackListener;
import com.evsarix.net.tcp.TcpManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录
 *
 */
public class Login extends BaseProperty {
    private static final long serialVersionUID = 258768767575L;

    /**
     * Holds the listener from the latest request(); when it is null, results are only recorded and
     * no caller is told.
     */
    private static OnCallbackListener mLoginCallbackListener;

    // LOGIN对应
    private static final String USER_ID = "UserId";
    private static final String PASSWORD = "PassWord";
    private static final String STATUS = "Status";

    /**
     * Sits between the HTTP reply and the caller so that the user is set before the caller sees
     * the result.
     */
    private static final OnCallbackListener mCallbackListener = new OnCallbackListener() {
        @Override
        public void onSuccess(Result result) {
            changeUserInfo(result);
            // Runs only on success, and only after setUser has stored the new user.
            TcpManager.getInstance().loginServer(100); // 登陆服务器
            if (mLoginCallbackListener != null) {
                mLoginCallbackListener.onSuccess(result);
            }
        }

        @Override
        public void onFailure(Result result) {
            // Failures also pass through changeUserInfo, so a failure result whose object is null
            // clears the current user.
            changeUserInfo(result);
            if (mLoginCallbackListener != null) {
                mLoginCallbackListener.onFailure(result);
            }
        }
    };

    public static void request(final String userId, final String password, final int status,
                               OnCallbackListener callbackListener) {
        mLoginCallbackListener = callbackListener;
        new HttpGetRequest(mCallbackListener) {
            // The password goes in the request body, not in the address.
            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "Login");
                params.put(USER_ID, userId);
                params.put(PASSWORD, password);
                params.put(STATUS, status + "");
                return params;
            }

            @Override
            public ResponseParser createParser() {
                // The object this parser produces is what changeUserInfo casts to User.
                return new User.UserOperationHandler();
            }
        }.execute();
    }

    private static void changeUserInfo(Result result) {
        if (result.object != null) {
            JocApplication.setUser((User) result.object);
        } else {
            JocApplication.setUser(null);
        }
    }
}
