/*
 * Translates Java names and field types into the names and type text of COS class definitions, and
 * turns key text back into key field values. getCOSType walks a field's generic type recursively.
 * Arrays append "[]", and parameterized List, Set and Map become %List, %Set or %Map of their
 * element types. Scalar codes from FieldInfo index COS_TYPES, and enums give %Enum. Any other
 * class is first resolved through the InterfaceResolver when it is abstract, then added to the
 * caller's set and named by its normalized class name.
 */
package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Serialized;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Maps Java names and types to COS names and types.
 */
public final class TypeMap {
    /** COS type of each type code 0-21 (see FieldInfo). */
    private static final String[] COS_TYPES = {"%SmallInt", "%Integer", "%BigInt", "%Float",
            "%Double", "%Boolean", "%TinyInt", "%Char", "%String", "%SmallInt", "%Integer",
            "%BigInt", "%Float", "%Double", "%Boolean", "%TinyInt", "%Char", "%Date", "%Time",
            "%TimeStamp", "%DateTime", "%Numeric"};

    private TypeMap() {
    }

    /** COS names hold only letters, digits and dots: "a.B$C" gives "a.BC". */
    public static String normalizeName(String name) {
        StringBuilder normalized = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Dots keep the package structure, while '$', '_' and other symbols are dropped;
            // "com.x.Outer$Book" gives "com.x.OuterBook".
            if (Character.isLetterOrDigit(c) || c == '.')
                normalized.append(c);
        }
        return normalized.toString();
    }

    /**
     * The COS type of a field, free of commas. The classes of objects that the field holds are
     * added to classes.
     */
    public static String getCOSType(Field field, Class type, InterfaceResolver resolver, Set<Class> classes) {
        // A serialized field is one binary value whatever its type, so no classes are collected
        // for it.
        if (field.isAnnotationPresent(Serialized.class))
            return "%Binary";
        // For the field's declared type, the generic type is used so that collection type
        // arguments are seen. Any other type passed by the caller is mapped as given.
        return getCOSType(type == field.getType() ? field.getGenericType() : type,
                field.getDeclaringClass(), resolver, classes);
    }

    private static String getCOSType(Type type, Class declaringClass, InterfaceResolver resolver, Set<Class> classes) {
        if (type instanceof GenericArrayType)
            return getCOSType(((GenericArrayType) type).getGenericComponentType(), declaringClass, resolver, classes) + "[]";
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            // List and Set read only argument 0. For a Map, argument 0 is the key and 1 the value,
            // so Map<String, Integer> gives "%Map(%String:%Integer)".
            int code = FieldInfo.getCode((Class) ((ParameterizedType) type).getRawType());
            String element = getCOSType(arguments[0], declaringClass, resolver, classes);
            if (code == 28)
                return "%Map(" + element + ":" + getCOSType(arguments[1], declaringClass, resolver, classes) + ")";
            return (code == 27 ? "%Set(" : "%List(") + element + ")";
        }
        if (!(type instanceof Class))
            throw new XEPException("Unsupported type: " + type);
        Class clazz = (Class) type;
        if (clazz.isArray())
            return getCOSType(clazz.getComponentType(), declaringClass, resolver, classes) + "[]";
        int code = FieldInfo.getCode(clazz);
        // Codes 0-21 cover primitives, wrappers, String, the date types and BigDecimal; int and
        // Integer both give %Integer.
        if (code < COS_TYPES.length)
            return COS_TYPES[code];
        if (code == 22)
            return "%Enum";
        // getCode never yields 24 or 25, so only 26-28 can reach this line: a raw List, Set or Map
        // with no type arguments.
        if (code != 23)
            throw new XEPException("Collection type without element type: " + clazz.getName());
        // With no resolver, or when it returns null, the interface or abstract class itself is
        // collected.
        if ((clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) && resolver != null) {
            Class implementation = resolver.getImplementationClass(declaringClass, clazz);
            if (implementation != null)
                clazz = implementation;
        }
        // The set belongs to the caller; Generator passes its set and then generates each
        // collected class.
        classes.add(clazz);
        return normalizeName(clazz.getName());
    }

    /** Sets each key field of object from its text, converted to the field's type. */
    public static void setIdKeys(Object object, FieldInfo[] idKeys, String[] keys) {
        // A class with no key has nothing to set.
        if (idKeys == null)
            return;
        try {
            // Stops at the shorter array, so surplus key text or surplus key fields are left
            // untouched.
            for (int i = 0; i < idKeys.length && i < keys.length; i++) {
                Field field = idKeys[i].field;
                Class type = field.getType();
                Object value = keys[i];
                // Only int, long, short, double and their wrappers are parsed. Any other field
                // receives the text itself: "42" becomes 42 for an int field but stays "42" for a
                // String field.
                if (type == int.class || type == Integer.class)
                    value = Integer.valueOf(keys[i]);
                else if (type == long.class || type == Long.class)
                    value = Long.valueOf(keys[i]);
                else if (type == short.class || type == Short.class)
                    value = Short.valueOf(keys[i]);
                else if (type == double.class || type == Double.class)
                    value = Double.valueOf(keys[i]);
                field.set(object, value);
            }
        } catch (Exception ex) {
            // Number parse failures and reflective set failures, such as text set into a byte
            // field, are rethrown unchecked.
            throw new XEPException(ex);
        }
    }

    /** The innermost element class of an array class. */
    public static Class getArrayType(Class clazz) {
        while (clazz.isArray())
            clazz = clazz.getComponentType();
        return clazz;
    }

    /** The class that the persister's resolver names for the type; null when there is none. */
    public static Class getImplementationClass(EventPersister persister, Class declaringClass, Class clazz) {
        InterfaceResolver resolver = persister.getInterfaceResolver();
        // When the persister has no resolver, abstract types keep their declared class.
        return resolver == null ? null : resolver.getImplementationClass(declaringClass, clazz);
    }
}
