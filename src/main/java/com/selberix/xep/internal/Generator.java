package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes the COS class text of Java classes and loads it into the server.
 */
public class Generator {
    private final EventPersister persister;
    private boolean flat = true;
    /** Classes made by the current import. */
    private final Set<Class> made = new HashSet<>();

    public Generator(EventPersister persister) {
        this.persister = persister;
    }

    /** Starts an import in flat (true) or full mode. */
    public void setImportMode(boolean flat) {
        this.flat = flat;
        made.clear();
    }

    /** The last-modified time of the class file, as text; "0" when it cannot be read. */
    public static String getClassLastCompiled(Class clazz) {
        URL url = clazz.getResource('/' + clazz.getName().replace('.', '/') + ".class");
        if (url == null)
            return "0";
        try {
            URLConnection connection = url.openConnection();
            long time = connection.getLastModified();
            connection.getInputStream().close();
            return Long.toString(time);
        } catch (IOException ex) {
            return "0";
        }
    }

    /**
     * Loads the COS class of clazz and of each class it needs that this import has not made yet:
     * in full mode its superclasses, first; in both modes the classes of its object fields, of
     * array elements and of collection elements. Returns the names of the COS classes made.
     */
    public List<String> generate(String className, Class clazz) {
        List<String> names = new ArrayList<>();
        if (!made.add(clazz))
            return names;
        Class superClass = clazz.getSuperclass();
        boolean subclass = !flat && superClass != null && superClass != Object.class;
        if (subclass)
            names.addAll(generate(superClass.getName(), superClass));
        String name = TypeMap.normalizeName(className);
        StringBuilder text = new StringBuilder("Class ").append(name).append(" Extends ")
                .append(subclass ? TypeMap.normalizeName(superClass.getName()) : "%Persistent")
                .append("\n{\nParameter IMPORTFLAGS = ").append(flat ? 1 : 0)
                .append(";\nParameter JAVATIMESTAMP = \"").append(getClassLastCompiled(clazz)).append("\";\n");
        if (subclass)
            text.append("Parameter SUBSCRIPT = \"").append(clazz.getSimpleName()).append("\";\n");
        StringBuilder keys = new StringBuilder();
        StringBuilder indexes = new StringBuilder();
        Set<Class> needed = new LinkedHashSet<>();
        for (FieldInfo info : FieldInfo.getFieldInfo(persister, clazz, flat)) {
            Field field = info.field;
            String property = TypeMap.normalizeName(field.getName());
            Id id = field.getAnnotation(Id.class);
            text.append("Property ").append(property).append(" As ")
                    .append(TypeMap.getCOSType(field, field.getType(), persister.getInterfaceResolver(), needed))
                    .append(id != null && id.generated() ? " [ Identity ];\n" : ";\n");
            if (id != null && !id.generated())
                keys.append(keys.length() == 0 ? "" : ",").append(property);
            if (field.isAnnotationPresent(Index.class))
                indexes.append("Index ").append(property).append("Index On (").append(property).append(");\n");
        }
        if (keys.length() > 0)
            text.append("Index IDKEY On (").append(keys).append(") [ IdKey ];\n");
        persister.importClass(text.append(indexes).append("}\n").toString());
        names.add(name);
        for (Class c : needed)
            names.addAll(generate(c.getName(), c));
        return names;
    }
}
