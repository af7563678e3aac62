package com.evsarix.http.binding;

import java.util.List;

public abstract class ListProperty extends Property
{
    /**
     * The element type is unchecked; the parser passes a list of Resource.
     */
    public abstract List<? extends Resource> getList(Resource resouce);

    public abstract void setList(Resource resouce, List<?> list);

    /**
     * The registered name of the items' class, which the parser binds each item with.
     */
    public abstract String getItemKlassName();
}
