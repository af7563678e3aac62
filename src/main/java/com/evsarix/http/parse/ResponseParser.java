/*
 * Turns response text into bound resources: parse builds the JSON root and binds its Head, then a
 * subclass's parseBody reads the Body. parse must run first, because before it root is null and
 * the body parsers return null. Binding looks each class up in Resource's registry and creates an
 * instance. It then hands every JSON key that names a known property to that property, recursing
 * for nested objects and arrays.
 */
package com.evsarix.http.parse;

import com.evsarix.http.binding.GenericProperty;
import com.evsarix.http.binding.ListProperty;
import com.evsarix.http.binding.ModelProperty;
import com.evsarix.http.binding.Property;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.model.Head;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseParser {

    protected String rawData;
    protected JSONObject root;

    protected Head head;

    public Head getHead() {
        return head;
    }

    public JSONObject getJson() {
        return root;
    }

    public abstract Object parseBody() throws IOException, JSONException;

    protected abstract String getRootKlassName();

    /**
     * Null or empty text throws JSONException; a missing or JSON null Head yields a default Head,
     * and a present head is bound with the descriptor registered under Head's simple class name.
     */
    public void parse(String responseString) throws IOException, JSONException {
        this.rawData = responseString;
        if (rawData != null && rawData.length() > 0) {
            root = new JSONObject(rawData);
            if (!root.isNull("Head")) {
                head = (Head) this.parseObject(Head.class.getSimpleName(), root.getJSONObject("Head"));
            } else {
                head = new Head();
            }
        } else {
            throw new JSONException("dataSource is 'null' !");
        }
    }

    protected Property getProperty(String name, ResourceClass klass) {
        return klass.properties.get(name);
    }

    /**
     * A null array gives null; elements keep their order, and an element that isn't a JSON object
     * makes getJSONObject throw JSONException.
     */
    protected ArrayList<Resource> parseList(String klassName, JSONArray tradeArray) throws JSONException, IOException {
        if (null == tradeArray) {
            return null;
        }
        int count = tradeArray.length();
        ArrayList<Resource> result = new ArrayList<Resource>(count);
        for (int i = 0; i < count; i++) {
            result.add(parseObject(klassName, tradeArray.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Uses the subclass's root class name, which is how ObjectBodyParser binds its Body.
     */
    public Resource parseObject(JSONObject json) throws IOException, JSONException {
        ResourceClass klass = Resource.getKlass(getRootKlassName());
        return bindObject(klass, json);
    }

    public Resource parseObject(String klassName, JSONObject json) throws IOException, JSONException {
        ResourceClass klass = Resource.getKlass(klassName);
        return bindObject(klass, json);
    }

    private Resource bindObject(ResourceClass klass, JSONObject json) throws JSONException, IOException {
        Resource resource = null;
        // An unknown class name or type has no descriptor, so binding ends with JSONException.
        if (klass == null) {
            throw new JSONException("klass is 'null' !");
        } else {
            resource = klass.createInstance();
        }
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            Object value = json.get(name);
            // JSON null becomes Java null, so each property's parseValue sees only one null case.
            if (value == JSONObject.NULL) {
                value = null;
            }
            Property p = this.getProperty(name, klass);
            // Keys with no matching property are skipped, so extra response fields are ignored
            // without error.
            if (p == null) {
                continue;
            }
            if (p instanceof GenericProperty) {
                GenericProperty m = (GenericProperty) p;
                m.parseValue(resource, value);
            } else if (p instanceof ModelProperty) {
                ModelProperty m = (ModelProperty) p;
                ResourceClass subClass = Resource.getKlass(m.getModelKlass());
                JSONObject subObj = (JSONObject) value;
                // A JSON null nested object sets a null model; otherwise the object is bound
                // recursively with the model's registered descriptor.
                m.setModel(resource, subObj == null ? null : bindObject(subClass, subObj));
            } else if (p instanceof ListProperty) {
                ListProperty l = (ListProperty) p;
                JSONArray a = (JSONArray) value;
                // List items are bound with the class that the list property names.
                l.setList(resource, this.parseList(l.getItemKlassName(), a));
            }
        }
        return resource;
    }
}
