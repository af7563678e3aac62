/*
 * Date binding that reads a timestamp embedded in text and stores it through the subclass's
 * setDate.
 */
package com.evsarix.http.binding;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public abstract class DateProperty extends GenericProperty {

    static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public abstract void setDate(Resource resource, Date d);

    public abstract Date getDate(Resource resource);

    private String name;

    public DateProperty(String name) {
        this.name = name;
    }

    @Override
    public void copyValue(Resource resource, Resource subResource) {
        this.setDate(resource, this.getDate(subResource));

    }

    @Override
    public void parseValue(Resource resource, Object value) throws JSONException, IOException {
        String s = null;
        // Takes the characters from index 6 up to the first '+' as epoch milliseconds, so
        // "/Date(1300000000000+0800)/" yields 1300000000000 and the offset after '+' is not
        // applied; a null value, a missing '+' or non-numeric text all end in a stored null date.
        try {
            s = value.toString();
            s = s.substring(6, s.indexOf("+"));
            Date date = new Date(Long.parseLong(s.trim()));
            this.setDate(resource, date);
        } catch (Exception e) {
            this.setDate(resource, null);
        }
    }

}
