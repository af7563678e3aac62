/*
 * Boolean binding that reads a loose JSON value into a resource through the subclass's setBoolean,
 * and copies the value between resources through its getter and setter.
 */
package com.evsarix.http.binding;

import java.io.IOException;

import org.json.JSONException;

public abstract class BooleanProperty extends GenericProperty
{
    public abstract void setBoolean(Resource resource, boolean bool);

    public abstract boolean getBoolean(Resource resource);

    private String name;

    public BooleanProperty(String name)
    {
        this.name = name;
    }

    @Override
    public void copyValue(Resource resource, Resource subResource)
    {
        this.setBoolean(resource, this.getBoolean(subResource));
    }

    @Override
    public void parseValue(Resource resource, Object value)
            throws JSONException, IOException
    {
        // A JSON null becomes false; otherwise the trimmed text is tested, so " Yes ", 1 and true
        // give true while 2 or "no" give false.
        if (value == null)
            this.setBoolean(resource, false);
        else
        {
            String ss = value.toString().trim();
            if (ss.equalsIgnoreCase("true") || ss.equalsIgnoreCase("1") || ss.equalsIgnoreCase("YES"))
                this.setBoolean(resource, true);
            else
                this.setBoolean(resource, false);
        }
    }

}
