/*
 * Base for properties bound from one JSON value and copied one value at a time from another
 * resource.
 */
package com.evsarix.http.binding;

import java.io.IOException;

import org.json.JSONException;

public abstract class GenericProperty extends Property {

    public abstract void parseValue(Resource resource, Object value) throws JSONException, IOException;

    public abstract void copyValue(Resource resource, Resource subResource);


}
