/*
 * Integer binding that converts a JSON value and stores it through the subclass's setInt, and
 * copies it between resources through its getter and setter.
 */
package com.evsarix.http.binding;

import java.io.IOException;

import org.json.JSONException;

public abstract class IntProperty extends GenericProperty
{
    public abstract void setInt(Resource resource, int i);

    public abstract int getInt(Resource resource);

    private String name;

    public IntProperty(String name)
    {
        this.name = name;
    }

    @Override
    public void copyValue(Resource resource, Resource subResource)
    {
        this.setInt(resource, this.getInt(subResource));
    }

    @Override
    public void parseValue(Resource resource, Object value)
            throws JSONException, IOException
    {
        // A JSON null stores 0, Integer values pass straight through, and other values are parsed
        // from their text, so "42" gives 42.
        if (value == null)
            this.setInt(resource, 0);
        else
        {
            if (value instanceof Integer)
                this.setInt(resource, (Integer) value);
            else
            {
                // Text that isn't a whole int, such as 3.5 or 3000000000, fails parseInt and is
                // rethrown as JSONException.
                try
                {
                    this.setInt(resource, Integer.parseInt(value.toString()));
                } catch (Exception e)
                {
                    throw new JSONException("IntProperty ---the value must be munber value = " + value);
                }
            }
        }
    }

}
