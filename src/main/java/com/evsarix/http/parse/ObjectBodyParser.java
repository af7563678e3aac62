/*
 * Binds a Body that is a single JSON object with the root class's descriptor; a missing or null
 * Body gives null.
 */
package com.evsarix.http.parse;

import java.io.IOException;

import org.json.JSONException;

public abstract class ObjectBodyParser extends ResponseParser {

    @Override
    public final Object parseBody() throws IOException, JSONException {
        if (root == null || root.isNull("Body")) {
            return null;
        }

        return parseObject(root.getJSONObject("Body"));
    }

}
