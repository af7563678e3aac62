/*
 * Reads the Items array inside a Body object and binds each element with the root class name; a
 * missing or null Body or Items gives null.
 */
package com.evsarix.http.parse;

import java.io.IOException;

import org.json.JSONException;

public abstract class ListBodyParser extends ResponseParser {

    @Override
    public final Object parseBody() throws IOException, JSONException {
        if (root == null || root.isNull("Body") || root.getJSONObject("Body").isNull("Items")) {
            return null;
        }
        return parseList(getRootKlassName(), root.getJSONObject("Body").getJSONArray("Items"));
    }

}
