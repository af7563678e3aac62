/*
 * String binding that stores a JSON value's text through the subclass's setString, and copies it
 * between resources through its getter and setter.
 */
package com.evsarix.http.binding;

import java.io.IOException;

import org.json.JSONException;

public abstract class StringProperty extends GenericProperty
{
    public abstract void setString(Resource resource, String string);

    public abstract String getString(Resource resource);

    private String name;

    public StringProperty(String name)
    {
        this.name = name;
    }

    @Override
    public void copyValue(Resource resource, Resource subResource)
    {
        this.setString(resource, this.getString(subResource));
    }

    @Override
    public void parseValue(Resource resource, Object value)
            throws JSONException, IOException
    {
        // A JSON null stays null rather than becoming "null", and the number 5 is stored as "5".
        if (value == null)
            this.setString(resource, null);
        else
            this.setString(resource, value.toString());
    }


}
