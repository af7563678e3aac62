/*
 * Keeps the global registry of ResourceClass descriptors, indexed by Java class and by registered
 * name, and copies property values between resource instances through those descriptors. The
 * static block fills the registry when Resource is first initialized. ResponseParser looks
 * descriptors up here to create and bind instances. Shallow copies walk the source type's property
 * map and move each value with that property's own accessors.
 */
package com.evsarix.http.binding;

import com.evsarix.model.Head;
import com.evsarix.model.resources.Activity_;
import com.evsarix.model.resources.Chat;
import com.evsarix.model.resources.Group;
import com.evsarix.model.resources.GroupClass;
import com.evsarix.model.resources.PairsInfo;
import com.evsarix.model.resources.Point;
import com.evsarix.model.resources.Position;
import com.evsarix.model.resources.User;

import java.util.HashMap;
import java.util.Map;

public abstract class Resource {

    private static final long serialVersionUID = 2707559104317898946L;

    public static final int DEFAULT_UNSET_FIELD = -1;

    // type --> klass
    private static HashMap<Class<? extends Resource>, ResourceClass> sSubclassMap = new HashMap<Class<? extends Resource>, ResourceClass>();

    /**
     * Only descriptors with a non-null name go here, so the base Resource descriptor can be found
     * by class but not by name.
     */
    private static HashMap<String, ResourceClass> sNameMap = new HashMap<String, ResourceClass>();

    /**
     * Registering a second descriptor with the same type or name replaces the earlier entry in
     * that map.
     */
    public static void registerSubClass(ResourceClass klass) {
        sSubclassMap.put(klass.type, klass);
        if (null != klass.name) {
            sNameMap.put(klass.name, klass);
        }
    }

    static {
        // Resource goes first because each descriptor collects inherited properties from already
        // registered superclass descriptors while it is being constructed.
        registerSubClass(Resource.getPropertyClass());
        registerSubClass(Head.getPropertyClass());
        registerSubClass(Chat.getPropertyClass());
        registerSubClass(Activity_.getPropertyClass());
        registerSubClass(Group.getPropertyClass());
        registerSubClass(GroupClass.getPropertyClass());
        registerSubClass(PairsInfo.getPropertyClass());
        registerSubClass(Point.getPropertyClass());
        registerSubClass(User.getPropertyClass());
        registerSubClass(Position.getPropertyClass());
    }

    /**
     * Both lookups return null for an unregistered class or name.
     */
    public static ResourceClass getKlass(Class<?> name) {
        return sSubclassMap.get(name);
    }

    public static ResourceClass getKlass(String name) {
        return sNameMap.get(name);
    }

    /**
     * An exact class match is required, so copying an Animal into a Human, or the reverse, throws.
     */
    public final void shallowCopy(Resource other) {
        if (other.getClass() != getClass()) {
            throw new UnsupportedOperationException("You can only shallowCopy the same type of resource");
        }

        unguardedShallowCopy(other);
    }

    /**
     * Besides the same type of resource shallow copy, this method also allows
     * copying the same ancestor type of resource. (Resource ability subtype is
     * an ancestor) Example:
     * 
     * <pre>
     * class Animal extended Resource {
     *     String name;
     *     int age;
     * }
     * 
     * class Human extends Animal {
     *     String school;
     *     int classLevel;
     * }
     * 
     * Human a, b;
     * 
     * Animal random = someMagicalSourceOfAnimals();
     * a.shallowCopyAncestorType(random);
     * 
     * Human h = someMagicalSourceOfHuman();
     * b.shallowCopyAncestorType(h);
     * </pre>
     */
    public final void shallowCopyAncestorType(Resource other) {
        Class<? extends Resource> klass = getClass();
        Class<? extends Resource> otherKlass = other.getClass();
        if (otherKlass == Resource.class) {
            // we get Resource, just copy all fields of Resource
            unguardedShallowCopy(other);
            return;
        }
        // check super class relation
        while (klass != otherKlass && klass != Resource.class) {
            // Walks up from this type until it meets other's type: a Human target reaches Animal
            // and copies, but an Animal target given a Human climbs to Resource and throws.
            klass = (Class<? extends Resource>) klass.getSuperclass();
        }
        if (klass == Resource.class) {
            throw new UnsupportedOperationException(otherKlass.getName() + " is not a superclass of " + getClass().getName());
        }
        unguardedShallowCopy(other);
    }

    /**
     * Iterates the descriptor of other's type, so only properties that type knows are written and
     * any extra fields of this stay as they were; other's type must be registered.
     */
    private final void unguardedShallowCopy(Resource other) {
        ResourceClass klass;
        klass = getKlass(other.getClass());

        for (Map.Entry<String, Property> entry : klass.properties.entrySet()) {
            Property property = entry.getValue();
            if (property instanceof GenericProperty) {

                ((GenericProperty) property).copyValue(this, other);

            } else if (property instanceof ListProperty) {

                ((ListProperty) property).setList(this, ((ListProperty) property).getList(other));
            } else if (property instanceof ModelProperty) {
                ((ModelProperty) property).setModel(this, ((ModelProperty) property).getModel(other));
            }
        }
    }

    /**
     * Base descriptor with no name; createInstance returns null because Resource itself is
     * abstract.
     */
    public static ResourceClass getPropertyClass() {
        return new ResourceClass(Resource.class, null) {

            @Override
            public Resource createInstance() {
                return null;
            }

        };
    }

}
