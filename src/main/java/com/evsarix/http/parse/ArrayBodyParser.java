/*
 * Reads a Body that is a JSON array and binds each element with the root class name; a missing or
 * null Body gives null.
 */
package com.evsarix.http.parse;

import java.io.IOException;

import org.json.JSONException;

public abstract class ArrayBodyParser extends ResponseParser {

    @Override
    public final Object parseBody() throws IOException, JSONException {
        if (root == null || root.isNull("Body")) {
            return null;
        }
        return parseList(getRootKlassName(), root.getJSONArray("Body"));
    }

}
