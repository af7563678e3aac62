package com.evsarix.http.binding;

import java.util.List;

public abstract class ListProperty extends Property
{
    /**
     * The element type is unchecked; the parser passes a list of Resource.
     */
    public abstract List<? extends Resource> getList(Resource resouce);

    public abstract void setList(Resource resouce, List<?> list);
}
