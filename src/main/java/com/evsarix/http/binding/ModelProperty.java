/*
 * Property holding one nested resource; the parser binds its JSON object with the descriptor
 * registered for getModelKlass.
 */
package com.evsarix.http.binding;

public abstract class ModelProperty extends Property
{

    public Class<? extends Resource> getModelKlass()
    {
        return modelKlass;
    }

    public abstract void setModel(Resource resource, Resource model);

    public abstract Resource getModel(Resource resource);

    private Class<? extends Resource> modelKlass;

}
