package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.annotations.Id;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes how a Java class maps to its COS class: names, global, keys and record layout.
 */
public class ClassInfo {
    public final Class clazz;
    public String cosClassName;
    public String globalName;
    public byte[] globalNameAsBytes;
    /** Cleared by EventPersister.getMetaData for a class imported in full mode. */
    public boolean flat = true;
    /** Null when the class has no id key. */
    public FieldInfo[] idKeys;
    /** The @Id(generated=true) field, whose value the server assigns. */
    public Field generatedKeyField;
    public int indexCount;
    /** The record layout. */
    public FieldInfo[] fieldInfo;
    /** Java names of the superclasses below Object and of the class, root first, joined by '~'. */
    public String inheritancePath;

    public ClassInfo(Class clazz, EventPersister persister) {
        this.clazz = clazz;
    }

    /**
     * Binds the keys that the server declared to the matching fields of the record layout. A key
     * not found there (declared on a superclass) is left unbound, with clazz null.
     */
    public void processIdKeys(FieldInfo[] javaInfoArray) {
        fieldInfo = javaInfoArray;
        for (int j = 0; j < idKeys.length; j++) {
            Id id = idKeys[j].field.getAnnotation(Id.class);
            if (id != null && id.generated())
                generatedKeyField = idKeys[j].field;
            for (FieldInfo info : javaInfoArray) {
                if (info.field.equals(idKeys[j].field)) {
                    info.isIdKey = true;
                    idKeys[j] = info;
                }
            }
        }
    }

    /**
     * The server declared no keys: the fields annotated with @Id are the keys.
     */
    public void processIdAnnotation(FieldInfo[] javaInfoArray) {
        List<FieldInfo> keys = new ArrayList<>();
        for (FieldInfo info : javaInfoArray) {
            Id id = info.field.getAnnotation(Id.class);
            if (id != null) {
                info.isIdKey = true;
                keys.add(info);
                if (id.generated())
                    generatedKeyField = info.field;
            }
        }
        if (!keys.isEmpty())
            idKeys = keys.toArray(new FieldInfo[0]);
    }

    public void setInheritancePath() {
        StringBuilder path = new StringBuilder(clazz.getName());
        for (Class c = clazz.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass())
            path.insert(0, c.getName() + "~");
        inheritancePath = path.toString();
    }
}
