package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Serialized;
import com.selberix.xep.annotations.Transient;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.FieldInfo;
import com.selberix.xep.internal.Generator;
import com.selberix.xep.internal.TypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class EventPersister extends CacheConnection {

	/**
	 * 5,000,000 bytes, shared by all bulk requests.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 5*1000*1000;
	public byte[] buffer;
	public byte[] header;

    /**
     * buffer is allocated once and kept across reconnects; header is replaced on every call.
     */
    synchronized void initBuffer () {
        if (buffer == null) {
            buffer = new byte[DEFAULT_BUFFER_SIZE];
            buffer[12] = 'X';
        }
        header = new byte[14];
        header[12] = 'X';
    }
	

	
	private ClassLoader classLoader = null;
	private Generator generator = null;
	/**
	 * Reads happen without locking in getIdKeys, and in getClassInfo for a finished entry; entries
	 * are added in synchronized validateSchema.
	 */
	private final Map<Class,ClassInfo> classInfo = new ConcurrentHashMap<>();
	private InterfaceResolver interfaceResolver  = null;	
	

	//////////////////////////////////////////////
	// Events, Connect
	//////////////////////////////////////////////	

	/**
	 * Connects to a cache server.
	 * <pre>
	 * An example call:
	 *
	 * <!-- %EmbeddedCode(true,TestXEP.java) %XEP EVENTPERSISTER "Example of connecting" -->
	 *  
	 * final EventPersister ep = new EventPersister();
	 * 
	 * ep.connect("localhost", 1972, "USER", "test", "SYS");
	 * 
	 * <!-- %EndEmbeddedCode -->
	 * 
	 * @param host IP address where the Cache server is running.
	 * @param port Port where server is listening.
	 * @param namespace Namespace to connect to.
	 * @param username Name of User
	 * @param password User's password
	 */
	public final void connect(final String host, final int port,
			final String namespace, String username, String password) {
                
                // Runs before argument checks, so the buffer exists even if validation then fails.
                initBuffer();
		validateStringParameter(host, "host");
		validateStringParameter(namespace, "namespace");
		xepConnect(host, port, namespace, username, password);		
	}

    /**
     * Connects to a cache server.
     * <pre>
     * An example call:
     *
     * <!-- %EmbeddedCode(true,TestXEP.java) %XEP EVENTPERSISTER "Example of connecting" -->
     *
     * final EventPersister ep = new EventPersister();
     *
     * ep.connect("localhost", 1972, "USER", "test", "SYS", "log.txt");
     *
     * <!-- %EndEmbeddedCode -->
     *
     * @param host IP address where the Cache server is running.
     * @param port Port where server is listening.
     * @param namespace Namespace to connect to.
     * @param username Name of User
     * @param password User's password
     * @param tracePathAndFile Path where trace messages are written to
     */
    public final void connect(final String host, final int port,
                              final String namespace, String username, String password, String tracePathAndFile) {

        initBuffer();
        validateStringParameter(host, "host");
        validateStringParameter(namespace, "namespace");
        xepConnect(host, port, namespace, username, password, tracePathAndFile);
    }

        
	/**
	 * Initializes an event object.
	 * <pre>
	 * An example call:
	 *   
	 * <!-- %EmbeddedCode(true,TestXEP.java) %XEP EVENTPERSISTER "Example of instantiating Event" -->
	 * 
	 * Event event101 = ep.getEvent("Event101");
	 * 
	 * <!-- %EndEmbeddedCode -->
	 * @param className ClassName
	 * @return Event which is used to store, delete, update, and query for data
	 */
	public final synchronized Event getEvent(final String className) {
		return getEvent(className, 0);
	}

	
	/**
	 * @param className ClassName
	 * @param indexMode Index name or index number
	 * @return Event which is used to store, delete, update, and query for data
	 */
	public final synchronized Event getEvent(final String className, final int indexMode) {
		checkIfClosed();
		validateStringParameter(className, "class name");
		return new Event(this, className, indexMode);
	}
	
	
	//////////////////////////////////////////////
	// Public
	//////////////////////////////////////////////	
	
	/**
	 * Imports the schema of a Java class, or of all classes in a jar file,
	 *   building the matching classes in Cache (flat mode).
	 *    
	 * @param classOrJarFileName jar file or a fully qualified class name
	 * @return names of the generated classes
	 */
    public final String[] importSchema(String classOrJarFileName) {
        validateStringParameter(classOrJarFileName, "class or jar file name");
        return importSchema(getClassesFromJar(classOrJarFileName), true);
    }

    /**
     * Imports the schema of a Java class, or of all classes in a jar file,
     * in full (non-flat) mode.
     */
    public final String[] importSchemaFull(String classOrJarFileName) {
        validateStringParameter(classOrJarFileName, "class or jar file name");
        return importSchema(getClassesFromJar(classOrJarFileName), false);
    }
	
	
    /**
     * Imports the schema of the named Java classes in full (non-flat) mode.
     */
    public final String[] importSchemaFull(String[] classNames) {
        return importSchema(loadClasses(classNames), false);
    }
        
        
	/**
	 * Imports the schema of the named Java classes, building the matching
	 *   classes in Cache (flat mode).
	 * <pre>
	 * An example call:
	 * 
	 * <!-- %EmbeddedCode(true,TestXEP.java) %EmbeddedCode() %XEP EVENTPERSISTER "Example of query from Cache object" -->
	 * 
	 * final String[] classes = { "com.selberix.xep.EventPersisterTest$Person",
     *                             "com.selberix.xep.EventPersisterTest$Address"}; 
	 * ep.importSchema(classes);
	 * 
	 * <!-- %EndEmbeddedCode -->
	 *    
	 * @param classNames Package qualified names of Java classes.
	 * @return names of the generated classes
	 */
	public final String[] importSchema(String[] classNames) {
		return importSchema(loadClasses(classNames), true);
	}

	
	/**
	 * Sets the class loader used to inspect schema classes.
	 * @param loader Class loader
	 */
	public final synchronized void setClassLoader(final ClassLoader loader) {
		classLoader = loader;
	}

	public final synchronized void setInterfaceResolver(final InterfaceResolver interfaceResolver) {
		this.interfaceResolver = interfaceResolver;
	}	

	public InterfaceResolver getInterfaceResolver() {
		return interfaceResolver;
	}
	
	/**
	 * Deletes the extent of the specified class from the database.
	 * @param className Class name
	 */
	public void deleteExtent(String className) {
		checkIfClosed();
		validateStringParameter(className, "class name");
		callApiXEP("DeleteExtent", className);
	}
	
	/**
	 * Deletes the specified class from the database.
	 * @param className the name of class to use for deletion
	 */
	public void deleteClass(String className) {
		checkIfClosed();
		validateStringParameter(className, "class name");
		callApiXEP("DeleteClass", className);
	}

	/**
	 * Starts a new transaction by turning off auto-commit.
	 */
	public final void startTransaction() {
		try {
			setAutoCommit(false);		
		}
		catch (SQLException ex) {
			throw new XEPException(ex);
		}
	}	

	/**
	 * Returns the global name associated with the given class.
	 * @param className a class name
	 * @return the associated global name
     */	
	public String getGlobalName (String className) {
		checkIfClosed();
		validateStringParameter(className, "class name");
	    Class clazz = loadClass(className);
	    validateSchema(clazz);
		ClassInfo info = getClassInfo(clazz);
		if (info == null || info.globalName == null)
			throw new XEPException("Corresponding global name not found, make sure to call importSchema first.");
		return info.globalName;
	}	
	
	/*
	 * This method is used when an xep object is loaded into Cache, but gets no
	 * id assigned to it.
	 * 
	 * @param className a class name
	 * @param data serialized data
	 * @return an id assigned to data
	 */
	final long insertObject(String className, byte[] data) {		
		// The new ID may come back as Integer, Long or String. Any other type leaves 0, and -1
		// signals failure.
		Object response = callFunction("InsertObjectNoId", "%apiXEP", new Object[]{className, data});
		long ret = 0;
		if (response instanceof Integer)
			ret = (int)response;
		else if (response instanceof String)
			ret = Long.parseLong((String)response);
		else if (response instanceof Long)
			ret = (long)response;
		if (ret == -1)
			throw new XEPException("Error inserting data.");
		return ret;
	}
	
	/*
	 * This method is used when an xep object is loaded into Cache with and id.
	 * 
	 * @param className a class name
	 * @param idList an external id
	 * @param data serialized data
	 */
	final void insertObject(String className, byte[] idList, byte[] data) {
		String error = (String)callFunction("InsertObject", "%apiXEP", new Object[]{className, idList, data});
		// An empty string means success; any other text is the server's error message.
		if (!error.equals("")) {
			throw new XEPException(error);
		}
	}

	/**
	 * Returns null if clazz has no descriptor yet. Keys missing on a descriptor are taken from the
	 * nearest superclass that has them and cached on this descriptor.
	 */
	FieldInfo[] getIdKeys(Class clazz) {
		ClassInfo classDescriptor = classInfo.get(clazz);
		if (classDescriptor == null)
			return null;
		// The map lookup above is lock-free; the walk and cache update are done under the instance
		// lock.
		synchronized(this) {
			FieldInfo[] idKeys = classDescriptor.idKeys;
			if (idKeys == null) {
				Class superClass = clazz.getSuperclass();
				if (superClass == Object.class)
					return null;
				idKeys = getIdKeys(superClass);
				if (idKeys != null)
					classDescriptor.idKeys = idKeys;
			}
			return idKeys;
		}
	}
	
	/* returns the name of the Cache class mapped to a Java class */
	String getCOSClassName (Class clazz) {
		return classInfo.get(clazz).cosClassName;
	}
	
	/* 
	 * Loads a class by name, using the configured class loader if one is set.
	 */
	final Class loadClass(final String className) {
		try {
			if (classLoader == null) {
				return Class.forName(className);
			} else {
				return classLoader.loadClass(className);
			}
		} 
		catch (ClassNotFoundException ex) {
			throw new XEPException("Class not found: " + ex.getMessage());
		}		
	}	

	/*
	 * This method checks whether the class in the schema matches the generated
	 * class in Cache.
	 * 
	 * Also, it verifies that the schema supports storing this class.
	 */
	final synchronized void validateSchema(Class clazz) {
		ClassInfo classDescriptor = classInfo.get(clazz);
		if (classDescriptor == null) {
			classDescriptor = new ClassInfo (clazz, this);
			classInfo.put(clazz, classDescriptor);
		}	
		
		String javaTimestamp = Generator.getClassLastCompiled(clazz);
		String className = TypeMap.normalizeName(clazz.getName());
		classDescriptor.cosClassName = className;
		Map<String,String> cosInfo = new LinkedHashMap<>(); 
		String cosTimestamp = getMetaData(classDescriptor, className, cosInfo);
		
		// Must run after getMetaData, because that call may clear classDescriptor.flat and so
		// change which fields are returned.
		FieldInfo[] javaInfoArray = FieldInfo.getFieldInfo(this, clazz, 
				classDescriptor.flat);
		
		// A differing compile stamp means the Java class changed after import. The fields are then
		// checked against the stored definition and reordered to match it.
		if ((cosTimestamp != null) && !javaTimestamp.equals(cosTimestamp)) {
			javaInfoArray = refactorCheck(cosInfo, javaInfoArray);
		} 
		
		Class superClass = clazz.getSuperclass();
		if (!classDescriptor.flat) {
            // In non-flat mode each superclass gets its own descriptor. The walk stops at Object
            // or at the first superclass already known.
            while ((superClass != null) && (superClass != Object.class) &&
                    (!classInfo.containsKey(superClass))) {
                validateSchema(superClass);
			    superClass = superClass.getSuperclass();
            }
        }
		for (FieldInfo fInfo : javaInfoArray) {
			if (fInfo.isTypeObject() && !classInfo.containsKey(fInfo.clazz)) {
				validateSchema(fInfo.clazz);
			} else if (fInfo.isListOrSet()){
				FieldInfo cType = fInfo.types[0];
				if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz))
					validateSchema(cType.clazz);
			} else if (fInfo.isMap()) {
				FieldInfo cType = fInfo.types[0];
				if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz))
					validateSchema(cType.clazz);
				cType = fInfo.types[1];
				if (cType.isTypeObject() && !classInfo.containsKey(cType.clazz))
					validateSchema(cType.clazz);
			}				
		}
		
		// No ID keys from the server means they come from @Id annotations. Otherwise the declared
		// keys are bound to the Java fields.
		if (classDescriptor.idKeys == null) {
			classDescriptor.fieldInfo = javaInfoArray;
			classDescriptor.processIdAnnotation(javaInfoArray);
		} else {
			classDescriptor.processIdKeys(javaInfoArray);
			
			for (int j=0;j<classDescriptor.idKeys.length;j++) {
				// A key with no class was declared on a superclass, so its FieldInfo is taken from
				// that superclass's descriptor.
				if (classDescriptor.idKeys[j].clazz == null) {
					Class sClass = clazz;
					while (sClass != Object.class) {
						sClass = sClass.getSuperclass();
						FieldInfo[] sIdKeys = getClassInfo(sClass).idKeys;
						if (sIdKeys != null)
							for (FieldInfo sIdKey: sIdKeys) {
								if (sIdKey.field.equals(classDescriptor.idKeys[j].field))
									classDescriptor.idKeys[j] = sIdKey;
							}
						if (classDescriptor.idKeys[j].clazz != null)
							break;
					}
				}
			}
		}
	}

	/**
	 * Returns the fields in the order of cosInfo, which follows the server reply. Each shared
	 * field must have an identical Cache type. Java fields absent from Cache are appended, and
	 * only scalar types are accepted for them. For example, Cache a,b and Java b,a,c (c an int)
	 * give a,b,c. More Cache fields than Java fields is rejected.
	 */
	private FieldInfo[] refactorCheck(Map<String, String> 
    cosInfo, FieldInfo[] javaInfoArray) {
		if (cosInfo.size() > javaInfoArray.length)
			// the Cache schema has more fields than the Java class
			throw new XEPException("Remove column not supported.");
		
		// there is possibility of a new field in java class that is not present in Cache schema, 
		// so FieldInfo array should be resized
		FieldInfo[] sortedInfo = new FieldInfo[javaInfoArray.length];
		int i = 0;
		Set<String> keySet = cosInfo.keySet();
		for (String fieldName : keySet) {
			for (FieldInfo fInfo : javaInfoArray) {
				if (fieldName.equals(TypeMap.normalizeName(fInfo.field.getName()))) {
					// same field in java and Cache, now we have to compare types
					String cosType = TypeMap.getCOSType(fInfo.field, 
							fInfo.field.getType(), this.interfaceResolver, 
							new HashSet<Class>());
					
					if (!cosInfo.get(fieldName).equals(cosType))
						throw new XEPException("Types for field " + fieldName +
								" do not match: " + cosInfo.get(fieldName) + " vs " + cosType);
					sortedInfo[i] = fInfo;
					i++;
					break;
				}
			}
		} 
		if (javaInfoArray.length != keySet.size()) {
			// looks like we have a new fields here - let's propagate them to FieldInfo
			// but first, let's make sure the type of the new field is a valid xEP type (scalar)
			for (FieldInfo fInfo : javaInfoArray) {
				if (!keySet.contains(TypeMap.normalizeName(fInfo.field.getName()))) {
					if (! isDatatype(fInfo.field.getType()))
						throw new XEPException("Unsupported refactoring field type: " + fInfo.field.getType());
					sortedInfo[i] = fInfo;
					i++;
				}
			}
		}
		return sortedInfo;
	}
	
	/*
	 * This method retrieves meta data for a given class (if it exists). 
	 */
	private synchronized String getMetaData(ClassInfo classInfo, String className, Map fields) {
		String [] metadata;
		try {
			metadata = ((String)callFunction("GetMetaData", "%apiXEP", new Object[]{className})).split(",");
		} catch (Exception e) {
			throw new XEPException("Matching class " + className + " not found; make" +
					" sure to call importSchema first.");
		}
		String timestamp = metadata[0];
		if (timestamp.equals("-1"))
			throw new XEPException("Matching class " + className + 
					" not found [ " + metadata[1] + "]");
		
		String importFlags = metadata[1];
		// Only ever clears flat; a descriptor already non-flat is never set back to flat here.
		if (importFlags.equals("0"))
			classInfo.flat = false;
		if (!metadata[2].equals("")) {
			classInfo.globalName = metadata[2].substring(1);
			// Encoded with the platform default charset.
			classInfo.globalNameAsBytes = ('^' + classInfo.globalName).getBytes();
		}
		classInfo.indexCount = Integer.parseInt(metadata[4]);
		String[] ids = metadata[5].split(":");
		List<Field> idKeys = new ArrayList<>();
		// ID names are resolved against the flat field list. For example, [5] = "a:b" yields the
		// fields named a and b in that order, and an unknown name throws.
		FieldInfo[] fieldInfoArray = FieldInfo.getFieldInfo(this, classInfo.clazz, true);
		for (String id : ids) {
			if (!id.equals("%%"))
				idKeys.add(getKeyField(id, fieldInfoArray));
		}
		
		// With no declared ID keys, a field marked @Id(generated=true) becomes the single key.
		if (ids.length == 1 && ids[0].equals("%%")) {
			Field gid  = getGeneratedIDKey(fieldInfoArray);
			if (gid != null)
				idKeys.add(gid);
		}
		
		if (!idKeys.isEmpty()) {
			FieldInfo[] idFields = new FieldInfo[idKeys.size()];
			for (int i=0;i<idKeys.size();i++) {
				idFields[i] = new FieldInfo(this, classInfo.flat);
				idFields[i].field = idKeys.get(i);
			}	
			classInfo.idKeys = idFields;
		}	
		
		classInfo.setInheritancePath();		
		
		// Fewer than eight entries means no field pairs, so fields stays empty.
		int len = (metadata.length - 6)/2;
		if (len == 0)
			return timestamp;
		for (int i=6;i<metadata.length;i+=2) {
			// This pair is not a field and is left out of the map.
			if (metadata[i].equals("%%CLASSNAME")) // for coordinating metadata with %classname
				continue;
			fields.put(metadata[i], metadata[i+1]);
		}	
	
		return timestamp;		
	}	
	
	/**
	 * An SQLException from isClosed is also reported as not connected.
	 */
	private void checkIfClosed() {
		try {
			if (isClosed())
				throw new XEPException("Not connected.");
		} catch (SQLException ex) {
			throw new XEPException("Not connected.");
		}	
	}	

	/* returns a class descriptor for a Java class */
	public ClassInfo getClassInfo (Class clazz) {
		ClassInfo ci = classInfo.get(clazz);
		// No record layout yet: another thread's validateSchema is still building it, so its lock is
		// waited for, or it failed and is run again.
		if (ci == null || ci.fieldInfo == null) {
			synchronized (this) {
				ci = classInfo.get(clazz);
				if (ci == null || ci.fieldInfo == null)
					validateSchema (clazz);
			}
			ci = classInfo.get(clazz);
		}	
		return ci;
	}
	
	public ClassInfo getClassInfo (String className) {
		return getClassInfo(loadClass(className));
	}	
	
	
	/**
	 * Rejects null and "" only; blank text passes.
	 */
	static void validateStringParameter (String parameter, String name) {
		if (parameter == null || parameter.equals("")) {
			throw new XEPException("Invalid " + name + " argument: " + parameter);
		}
	}	
	//////////////////////////////////////////////
	// Private
	//////////////////////////////////////////////	

    private synchronized String[] importSchema(final Class[] classes, boolean flat) {
        checkIfClosed();
        if ((classes == null) || (classes.length == 0)) {
            throw new XEPException("Invalid argument: "
                    + Arrays.toString(classes));
        }
        if (generator == null) {
            generator = new Generator(this);
        }
        generator.setImportMode(flat);
        List<String> generated = new ArrayList<>();
        for (Class clazz : classes) {
            if (skipImport(clazz, flat))
                continue;
            generated.addAll(generator.generate(clazz.getName(), clazz));
        }

        String[] ret = new String[generated.size()];
        generated.toArray(ret);
        return ret;
    }

	private static Field getKeyField (String idName, FieldInfo[] fieldInfoArray) {
		for (FieldInfo info : fieldInfoArray) {
			if (info.field.getName().equals(idName))
				return info.field;
        }
        throw new XEPException("Invalid ID: " + idName);
    }

    private Class[] loadClasses(String[] classNames) {
		Class[] classes = new Class[classNames.length];
		for (int i =0; i< classNames.length;i++) {
			classes[i] = loadClass(classNames[i]);
        }
        return classes;
    }

    /**
     * Interfaces are skipped only in flat mode; InterfaceResolver implementations are always
     * skipped.
     */
    private static boolean skipImport(Class clazz, boolean flatMode) {
        if (flatMode && clazz.isInterface()) {
            // skip interfaces if in 'flat' mode
            return true;
        }
        // skip InterfaceResolver implementations
        return (InterfaceResolver.class.isAssignableFrom(clazz));
    }

    /**
     * A name not ending in ".jar" is loaded as a single class. Jar entries are mapped to class
     * names, so "com/a/B$C.class" becomes "com.a.B$C". Any failure is wrapped, and close errors
     * are ignored.
     */
    private Class[] getClassesFromJar(String jarFileName) {
        if (!jarFileName.endsWith(".jar")) {
            return new Class[]{loadClass(jarFileName)};
        }
        JarInputStream jarFile = null;
        try {
            jarFile = new JarInputStream(new FileInputStream(jarFileName));
            // The jar goes on the system class path before its classes are loaded by name.
            addToClassPath(jarFileName);
            JarEntry jarEntry;
            List<Class> classes = new ArrayList<>();
            while (true) {
                jarEntry = jarFile.getNextJarEntry();
                if (jarEntry == null) {
                    break;
                }
                if (jarEntry.isDirectory()) {
                    continue;
                }
                String name = jarEntry.getName();
                if (!name.endsWith(".class")) {
                    continue;
                }
                name = name.substring(0, name.length() - 6);
                name = name.replaceAll("/", "\\.");
                classes.add(loadClass(name));
            }
            Class[] c = new Class[classes.size()];
            classes.toArray(c);
            return c;
        }
        catch (Exception ex) {
            throw new XEPException(ex);
        }
        finally {
            try {
                if (jarFile != null) jarFile.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Requires the system class loader to be a URLClassLoader; otherwise the cast throws
     * ClassCastException.
     */
    private static void addToClassPath(String jarFileName) throws Exception {
        URLClassLoader systemLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Method addToPath = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addToPath.setAccessible(true);
        addToPath.invoke(systemLoader, new File(jarFileName).toURI().toURL());
    }

    private static Field getGeneratedIDKey (FieldInfo[] fieldInfo) {
		int fieldIndex = -1;
		for (int i=0;i<fieldInfo.length;i++) {
			Id idAnnotation = fieldInfo[i].field.getAnnotation(Id.class);
			if (idAnnotation != null) {		
				if (fieldIndex != -1) {
					throw new XEPException("More than one @Id found.");	
				}					
				if (idAnnotation.generated())
					fieldIndex = i;
			}
		}									
		if (fieldIndex != -1)
			return fieldInfo[fieldIndex].field;
		else
			return null;
	}
    
    /**
     * Packs the 14-byte request header: bytes 0-3 len, 4-7 hasIds, 8-11 count (each
     * little-endian), byte 12 'X', byte 13 the function code. The byte order of fields differs
     * from the parameter order. For example, len 300 (0x12C) gives bytes 0-3 as 0x2C, 0x01, 0x00,
     * 0x00.
     */
    void writeHeader(int len, byte function, int count, int hasIds) {
        
        header[0] = (byte) (len);
        header[1] = (byte) (len >> 8);
        header[2] = (byte) (len >> 16);
        header[3] = (byte) (len >> 24);

        header[4] = (byte) (hasIds);
        header[5] = (byte) (hasIds >> 8);
        header[6] = (byte) (hasIds >> 16);
        header[7] = (byte) (hasIds >> 24);

        header[8] = (byte) (count);
        header[9] = (byte) (count >> 8);
        header[10] = (byte) (count >> 16);
        header[11] = (byte) (count >> 24);

        header[12] = 'X';
        header[13] = function;      
    }    
    
    /**
     * Writes val little-endian at buffer[o..o+3]; there is no bounds check, so o+3 must lie inside
     * the buffer.
     */
    void write4ByteInt(int o, int val) {
        buffer[o  ] = (byte) (val);
        buffer[o+1] = (byte) (val >> 8);
        buffer[o+2] = (byte) (val >> 16);
        buffer[o+3] = (byte) (val >> 24);
    }
   
    /**
     * Same layout as the other writeHeader, but written into the first 14 bytes of buffer itself,
     * so payload must start at offset 14 or later.
     */
    void writeHeader(byte function, int first, int second, int third) {
        buffer[12] = 'X';
        buffer[13] = function;
                
        write4ByteInt(0, first);
        write4ByteInt(4, second);
        write4ByteInt(8, third);        
    }

    /**
     * Same encoding as write4ByteInt, but returns offset+4 so successive writes can be chained.
     */
    int set4ByteInt(int number,int offset) {
        buffer[offset++] = (byte) (number);
        buffer[offset++] = (byte) (number >> 8);
        buffer[offset++] = (byte) (number >> 16);
        buffer[offset++] = (byte) (number >> 24);
        return offset;
    }
    
    /**
     * A null or empty reply is success; other text is raised as the error.
     */
    public void callApiXEP(String tag, Object... args) {
         String error = (String)callFunction(tag, "%apiXEP", args);
        if (error!= null && !error.equals("")) throw new XEPException(error);
    }   
   
    // class text is sent in chunks of 30000 characters
    public void importClass(String classText) {
       // The class text is split into at most five 30000-character slots, with unused slots passed
       // as "". For example, 70000 characters become 30000, 30000, 10000, "", "". Lengths of
       // 150000 or more are rejected.
       if (classText.length() < 30000) {
            callApiXEP("LoadClass", classText, "", "", "", "");
        } else if (classText.length() < 60000) {
            callApiXEP("LoadClass",classText.substring(0, 30000),classText.substring(30000), "", "", "");
        } else if (classText.length() < 90000) {
            callApiXEP("LoadClass",classText.substring(0, 30000), classText.substring(30000, 60000), classText.substring(60000), "", "");            
        } else if (classText.length() < 120000) {
            callApiXEP("LoadClass",classText.substring(0, 30000), classText.substring(30000, 60000), classText.substring(60000, 90000),classText.substring(90000), "");            
        } else if (classText.length() < 150000) {
            callApiXEP("LoadClass",classText.substring(0, 30000), classText.substring(30000, 60000), classText.substring(60000, 90000),classText.substring(90000, 120000),classText.substring(120000));            
        } else {
            throw new XEPException("Class text too long."); 
        }
    }
    
    /**
     * Sends the header and the first bufferLength bytes of buffer as one 'G' request. A nonzero
     * reply code is raised as an error.
     */
    long [] bulkStore (int count, int bufferLength, int hasIds) {                        
        try {            
            writeHeader(bufferLength, (byte) 'G', count, hasIds);            
            ((OutStream)getOutMessage()).writeHeaderAndSend(header, buffer, bufferLength);  
           int error = ((InStream)getInMessage()).readHeaderXEP(false);
            if (error != 0) {
                throw new XEPException("Error in bulk store");
            }
            // Puts the 'X' marker back at byte 12 before buffer is filled again.
            buffer[12] = 'X';
            return new long[count];
        }
        catch (Exception ex) {
            throw new XEPException(ex);
        }
    }

	private static boolean isDatatype(Class type) {
		return type.isPrimitive() || isPrimitiveWrapper(type)
				|| type == String.class || isTemporal(type) || type == BigDecimal.class;
    }
    
    private static boolean isTemporal(Class type) 
    {
        return (type == Date.class || type == Time.class  || type == Timestamp.class || type==java.util.Date.class );
    }
    
	private static boolean isPrimitiveWrapper(Class type) {
		return type == Boolean.class || type == Integer.class
				|| type == Long.class || type == Short.class
				|| type == Float.class || type == Double.class
				|| type == Byte.class || type == Character.class;
	}
    
	/**
	 * Recursively checks that a type can be stored as an event. typeStack holds the types on the
	 * current path, so a type seen again on that path is a circular reference.
	 */
	public static void isEvent(Type type, ArrayDeque<Type> typeStack)
	{
		if (typeStack.contains(type)) {
			throw new XEPException("\r\nNot an Event - Circular reference detected:\r\n Class: " + type);
		}
		if (type instanceof ParameterizedType) {
			Type[] genericArguments = ((ParameterizedType) type).getActualTypeArguments();
			// A type variable argument ends the check; when it is the first argument, the second
			// is not examined.
			if (genericArguments[0] instanceof TypeVariable) {
				return;
			}
			isEvent(genericArguments[0], typeStack);
			if (genericArguments.length == 2) {
				if (genericArguments[1] instanceof TypeVariable) {
					return;
				}
				isEvent(genericArguments[1], typeStack);
			}	
			return;
		}
		if (type instanceof Class) { // do nothing
		} else if (type instanceof GenericArrayType) {
			type = ((GenericArrayType) type).getGenericComponentType();
		} else {
			throw new XEPException("Unrecognized type: "+type.toString());
		}
		Class clazz = (Class) type;
		// Scalars, temporals, BigDecimal and enums need no further inspection.
		if (isDatatype(clazz) || clazz.isEnum()) {
			return;
		}
		if (clazz == Object.class) {
			throw new XEPException("\r\nNot an event - java.lang.Object is not a valid XEP type.");
		}
		// An array is checked through its element type.
		if (clazz.isArray()) {
			isEvent(clazz.getComponentType(), typeStack);
			return;
		}
		typeStack.push(type);
		List<Field> fields = FieldInfo.getAllFields(clazz, true);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			// Serialized and transient fields are not stored as columns, so their types are not
			// checked.
			if ((field.isAnnotationPresent(Serialized.class))
					|| (field.isAnnotationPresent(Transient.class))) {
				continue;
			}
			Type fieldType = field.getType();
			if (List.class.isAssignableFrom((Class) fieldType)
					|| (Set.class.isAssignableFrom((Class) fieldType))
					|| (Map.class.isAssignableFrom((Class) fieldType))) {
				fieldType = field.getGenericType();
				// A raw List, Set or Map would hold Object elements, which are rejected.
				if (!(fieldType instanceof ParameterizedType)) {
					throw new XEPException("\r\nNot an event - java.lang.Object is not a valid XEP type.");
				}
			}
			// A field of the enclosing type is rejected here directly, before recursion.
			if (fieldType == type) {
				throw new XEPException("Not an event: " + type);
			}

			isEvent(fieldType, typeStack);
		}
		// Popped on return so sibling fields may reuse the same type without being treated as a
		// cycle.
		typeStack.pop();
	}
	
}
