/*
 * Describes one resource type: its class, the name it is registered under, and the property map
 * that the parser and shallow copies use. Concrete descriptors supply createInstance.
 */
package com.evsarix.http.binding;

import java.util.HashMap;

public abstract class ResourceClass {
    public Class<? extends Resource> type;
    public String name;
    public HashMap<String, Property> properties;

    /**
     * The recursion reaches the top first, so a nearer superclass's properties are copied last and
     * override same-named ones above it; a level whose superclass is unregistered copies nothing.
     */
    private void collectProperties(Class<? extends Resource> tt) {
        if (tt != Resource.class) {
            Class<? extends Resource> superClass = (Class<? extends Resource>) tt.getSuperclass();
            collectProperties(superClass);
            ResourceClass x = Resource.getKlass(superClass);
            if (x == null) {
                return;
            }
            for (String key : x.properties.keySet()) {
                properties.put(key, x.properties.get(key));
            }
        }
    }

    public abstract Resource createInstance();

    public ResourceClass(Class<? extends Resource> type, String name) {
        this.type = type;
        this.name = name;
        this.properties = new HashMap<String, Property>();
        collectProperties(type);
    }
}
