package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.annotations.Serialized;
import com.selberix.xep.annotations.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes one stored field, or one element type of a collection field. The type codes are
 * the ones that Serializer and Deserializer read: 0-7 primitives, 8 String, 9-16 wrappers,
 * 17 java.sql.Date, 18 Time, 19 Timestamp, 20 java.util.Date, 21 BigDecimal, 22 enum,
 * 23 object, 25 serialized, 26 List, 27 Set, 28 Map.
 */
public class FieldInfo {
    /** Index in this list is the type code. */
    static final List<Class> CODES = Arrays.asList(short.class, int.class, long.class,
            float.class, double.class, boolean.class, byte.class, char.class, String.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class,
            Byte.class, Character.class, java.sql.Date.class, java.sql.Time.class,
            java.sql.Timestamp.class, java.util.Date.class, java.math.BigDecimal.class);

    public Field field;
    /** For an array, the innermost element class. */
    public Class clazz;
    /** For an array, the element type's code. */
    public int code;
    public int arrayDim;
    /** Element types: [0] for List and Set, [0] key and [1] value for Map. */
    public FieldInfo[] types;
    /** Objects of the field are kept inline in the record rather than as references. */
    public boolean embedded;
    public boolean isIdKey;
    private final EventPersister persister;

    public FieldInfo(EventPersister persister, boolean flat) {
        this.persister = persister;
        embedded = flat;
    }

    public boolean isTypeObject() {
        return code == 23;
    }

    public boolean isListOrSet() {
        return code == 26 || code == 27;
    }

    public boolean isMap() {
        return code == 28;
    }

    static int getCode(Class type) {
        int code = CODES.indexOf(type);
        if (code >= 0)
            return code;
        if (type.isEnum())
            return 22;
        if (List.class.isAssignableFrom(type))
            return 26;
        if (Set.class.isAssignableFrom(type))
            return 27;
        return Map.class.isAssignableFrom(type) ? 28 : 23;
    }

    private void setType(Type type, Class declaringClass, boolean serialized) {
        while (type instanceof GenericArrayType || (type instanceof Class && ((Class) type).isArray())) {
            arrayDim++;
            type = type instanceof Class ? ((Class) type).getComponentType()
                    : ((GenericArrayType) type).getGenericComponentType();
        }
        clazz = type instanceof ParameterizedType ? (Class) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class) type : Object.class;
        code = serialized ? 25 : getCode(clazz);
        if (code == 23 && (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()))) {
            Class implementation = TypeMap.getImplementationClass(persister, declaringClass, clazz);
            if (implementation != null)
                clazz = implementation;
        }
        if (code >= 26 && type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            types = new FieldInfo[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                types[i] = new FieldInfo(persister, embedded);
                types[i].setType(arguments[i], declaringClass, false);
            }
        }
    }

    /**
     * Flat: the fields of the class and of all its superclasses, root first; full: the class's
     * own fields.
     */
    public static FieldInfo[] getFieldInfo(EventPersister persister, Class clazz, boolean flat) {
        List<Field> fields = getAllFields(clazz, flat);
        FieldInfo[] infos = new FieldInfo[fields.size()];
        for (int i = 0; i < infos.length; i++) {
            Field field = fields.get(i);
            infos[i] = new FieldInfo(persister, flat);
            infos[i].field = field;
            infos[i].setType(field.getGenericType(), field.getDeclaringClass(),
                    field.isAnnotationPresent(Serialized.class));
        }
        return infos;
    }

    /** The stored fields: no static, synthetic, transient or @Transient ones; made accessible. */
    public static List<Field> getAllFields(Class clazz, boolean withSuperclasses) {
        List<Field> fields = new ArrayList<>();
        Class superClass = clazz.getSuperclass();
        if (withSuperclasses && superClass != null && superClass != Object.class)
            fields.addAll(getAllFields(superClass, true));
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                    || field.isAnnotationPresent(Transient.class))
                continue;
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }
}
