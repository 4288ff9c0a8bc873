package com.selberix.xep.internal;

import com.selberix.jdbc.CacheListReader;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Deserializer {
	
	public static Object readObject(Event event,
			EventPersister persister, ClassInfo classInfo, CacheListReader vList,
			String[] keyFields) {		
		
		if (null == vList){
			return null;
		}
		else if (0 == vList.getLength()){
			return null;
		}

		if (!classInfo.flat){ // Inherit - the actual type is stored first in the list
			String actualType = null;
			try {
				actualType = vList.getString();
			}
			catch (SQLException e){
				throw new XEPException(e);
			}

			//Grab actual class information from persister
			if (actualType != null){
				classInfo = getActualType(persister, actualType);
			}
		} 

		Object obj = createObject(persister,classInfo.clazz);

		if (keyFields != null) {
			// This came from a top-level record where the keyfields should be set.
			TypeMap.setIdKeys(obj, classInfo.idKeys, keyFields);
		}

		if (!classInfo.flat) {
			// loop up the class hierarchy to the root class.
			// collect attributes from superclasses and populate into object			
			Class tempClazz = classInfo.clazz;
			Class superClass = tempClazz.getSuperclass();
			while (superClass != Object.class) {
				CacheListReader superList = event.getData(classInfo,
						getIdKeysForSubclass(keyFields, tempClazz.getSimpleName()));
				obj = readObject(event, persister, classInfo, superList, obj);
				tempClazz = superClass;
				classInfo = persister.getClassInfo(tempClazz);
				superClass = tempClazz.getSuperclass();
			}
		}

		return readObject(event,persister,classInfo, vList, obj);
	}



	private static Object[] getIdKeysForSubclass(Object[] parentKeys,
			String subClassName) {
		Object[] keys = new Object[parentKeys.length + 1];
		for (int i = 0; i < parentKeys.length; i++) {
			keys[i] = parentKeys[i];
		}
		keys[parentKeys.length] = subClassName;
		return keys;
	}



	/**
	 * Populates the fields of the object with data from the list.	 
	 * Returns the populated object
	 */
	public static Object readObject(Event event,
			EventPersister persister, ClassInfo classInfo, CacheListReader vList,
			Object obj) {
				
		Object val = null;
		int len = classInfo.fieldInfo.length;
		for (int i = 0; i < len; i++ ) { 	//Iterate through each field in the class
			
			FieldInfo fieldInfo = classInfo.fieldInfo[i];

			// Skip any IDField keys... 
			if (fieldInfo.isIdKey) {
				continue;
			}

			// Get field and Cache types
			int type = fieldInfo.code;
			Field f = fieldInfo.field;			

			if (fieldInfo.arrayDim > 0){
				val = readArray(event,persister,vList,fieldInfo);				
			}

			else if (type <= 7) { //A primitive is the same for both Cache and Java type codes
				readPrimitive(vList, type, f, obj);
				continue;
			}

			else if (type <= 22 ) // it's a non primitive wrapper       
				val = readWrapper(vList, fieldInfo);

			else {
				if (type == 23){ // Object type
					val = readObjectOrWrapper(event,persister,vList,type,fieldInfo);
				}
				else if (type == 28 ) {
					val = readMap(event,persister,vList,fieldInfo);
				}
				else if (type == 26) {
					val = readList(event,persister,vList,fieldInfo);
				}
				else if (type == 27) {
					val = readSet(event,persister,vList,fieldInfo);
				}
				else if (type == 25) {
					// This only happens for a Serializable object not a properly formed array.

					val = readSerialized(event,vList.getBytesXEP());
				}
				else
  					throw new XEPException("Unknown type: " + type);
			}		

			try {
				f.set(obj,val);
			} catch (Exception e) {
				throw new XEPException(e);
			}							
		}
		return obj;
	}

	private static void readPrimitive(CacheListReader vList,	int type, 	Field f, Object obj) {
		//A primitive is the same for both Cache and Java type codes

		try {
			if (type == 0) // short
				f.setShort(obj, vList.getShort()); 

			else if (type == 1) // int
				f.setInt(obj, vList.getInt()); 

			else if (type == 2) // long
				f.setLong(obj, vList.getLong()); 

			else if (type == 3) // float
				f.setFloat(obj, vList.getFloat()); 

			else if (type == 4) // double
				f.setDouble(obj, vList.getDouble());

			else if (type == 5) // boolean
				f.setBoolean(obj, vList.getShort() != 0); 

			else if (type == 6) // byte
				f.setByte(obj, vList.getByte());

			else if (type == 7) // char
				f.setChar(obj, (char) vList.getByte());
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	private static Object readWrapper(CacheListReader vList, FieldInfo fieldInfo) {

		// wrapper classes are like objects but mapped to primitive cache types
		int type = fieldInfo.code;

		try {
			if (type == 8) // String
				return vList.getString();

			else if (type == 10) // Integer
				return vList.getInt();

			else if (type == 11) // Long
				return vList.getLong();

			else if (type == 13) // Double
				return vList.getDouble();

			else if (type == 12) // Float
				return vList.getFloat();

			else if (type == 9) // Short
				return vList.getShort();

			else if (type == 17) // java.sql.Date
				return vList.getDate();

			else if (type == 18) // Time
				return vList.getTime();			

			else if (type == 19) // Timestamp
				return vList.getTimestamp();

			else if (type == 20) // java.util.Date
				return vList.getUtilDate();

			else if (type == 21) // BigDecimal
				return vList.getBigDecimal();			

			else if ( type == 14) // Boolean
				return vList.getBoolean();	

			else if (type == 15) // Byte
				return  vList.getByte();			

			else if (type == 16) // Character
				return (char) vList.getByte();
			else if (type == 22) { // enum
				String ts = vList.getString();
				if (ts == null) {
					return null;
				}
				else {
					return Enum.valueOf(fieldInfo.clazz,ts);
				}

			}
		}

		catch (SQLException e) {
			throw new XEPException(e);
		}

		throw new XEPException("Unknown type: " + type);
	}

	private static Object readArray(Event event,EventPersister persister,CacheListReader vList, FieldInfo fi) {
		Object res = null;

		try {
			if (event.skipArrays()) {
				//don't try to deserialize any arrays 
				vList.next();
				return null; 
			}
			if (fi.code == 25) {
				//checks for arrays of Serializable Objects
				return readSerialized(event,vList.getBytes(0));
			}
			if (fi.arrayDim == 1)
				res = read1DimArray(event,persister,vList,fi);
			else if (fi.arrayDim == 2)
				res = read2DimArray(event,persister,vList,fi);
			else if (fi.arrayDim == 3)
				res = read3DimArray(event,persister,vList,fi);
			else if (fi.arrayDim == 4)
				res = read4DimArray(event,persister,vList,fi);
			else if (fi.arrayDim == 5)
				res = read5DimArray(event,persister,vList,fi);
			else 
				throw new XEPException("Only up to five dimensional arrays supported.");
		} catch (SQLException e) {
			throw new XEPException(e);
		}
		return res;
	}

	/**
	 * Returns a one dimensional array.
	 */
	private static Object read1DimArray(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {

		Object array = null; 

		try {
			int type = fi.code;
			if (type == 7) {
				String in = vList.getString();
				if (in == null) {
					return null;
				}
				return in.toCharArray();
			} else {
				byte[] val = vList.getBytesXEP();
				if (val == null) {
					return null;
				}
				else if (type == 6) {
					// byte arrays are special and remain byte arrays.
					return val;
				} else {
					CacheListReader t = new CacheListReader(val,val.length,null);

					if (type == 0)
						array = t.getShortArray();

					else if (type == 8)
						array = t.getStringArray();

					else if (type == 10)
						array = t.getIntWArray();

					else if (type == 1)
						array = t.getIntArray();

					else if (type == 11)
						array = t.getLongWArray();

					else if (type == 2)
						array = t.getLongArray();

					else if (type == 9)
						array = t.getShortWArray();

					else if (type == 4)
						array = t.getDoubleArray();

					else if (type == 13)
						array = t.getDoubleWArray();

					else if (type == 3)
						array = t.getFloatArray();

					else if (type == 12)
						array = t.getFloatWArray();

					else if (type == 17)
						array = t.getDateArray();

					else if (type == 18)
						array = t.getTimeArray();

					else if (type == 19)
						array = t.getTimestampArray();

					else if (type == 23) {
						Class cls = TypeMap.getArrayType(fi.field.getType());
						int len = t.count();
						array = Array.newInstance(cls,len);
						for (int i = 0; i < len; i++)
							Array.set(array,i,readObjectType(event,persister,t,fi));
					}

					else if (type == 20)
						array = t.getUtilDateArray();

					else if (type == 21)
						array = t.getBigDecimalArray();

					else if (type == 5)
						array = t.getBooleanArray();

					else if (type == 14)
						array = t.getBooleanWArray();

					else if (type == 15)
						array = t.getByteWArray();

					else if (type == 16)
						array = t.getCharWArray();

					else if (type == 22) {
						// handle arrays of enum types
						String[] temp = t.getStringArray();

						// figure out what the enum class is since in this case we're not getting this information
						// from the persister
						Class enumCls = TypeMap.getArrayType(fi.field.getType());
						int len = temp.length;
						array = Array.newInstance(enumCls,len);
						for (int i = 0; i < len; i++) {
							if (temp[i] == null) {
								Array.set(array,i, null);
							}
							else {
								Array.set(array, i, Enum.valueOf(enumCls,temp[i]));	
							}

						}

					} 

					else if (type == 28) {
						Class cls = TypeMap.getArrayType(fi.field.getType());
						if (cls == Map.class)
							cls = HashMap.class;
						int len = t.count();
						array = Array.newInstance(cls,len);
						for (int i = 0; i < len; i++) {
							Array.set(array,i,readMap(event,persister,t,fi));
						}

					} 
					else if (type == 26) {
						// figure out array type
						Class cls = TypeMap.getArrayType(fi.field.getType());
						if (cls == List.class)
							// if we have a List interface then substitute with default ArrayList implementation
							cls = ArrayList.class;
						int len = t.count();
						array = Array.newInstance(cls,len);
						for (int i = 0; i < len; i++) {
							Array.set(array,i,readList(event,persister,t,fi));
						}
						return array;
					}

					else if (type == 27) {
						// figure out array type
						Class cls = TypeMap.getArrayType(fi.field.getType());
						if (cls == Set.class)
							// if we have a Set interface then substitute with default HashSet implementation
							cls = HashSet.class;
						int len = t.count();
						array = Array.newInstance(cls,len);
						for (int i = 0; i < len; i++) {
							Array.set(array,i,readSet(event,persister,t,fi));
						}
						return array;
					}
				}
			}

		}  catch (SQLException e) {
			e.printStackTrace();
			throw new XEPException(e);
		}

		return array;
	}

	/**
	 * For 2 dimensional arrays of patterns [[],[],[]].
	 * Each element is a 1 dim array.       
	 */
	private static Object read2DimArray(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {
		CacheListReader t = null;
		try {
			t = vList.getInnerList();
		}
		catch (SQLException e) {
			throw new XEPException(e);
		}

		if (t == null) {
			return null;
		}

		int len1 = t.count(); // get length of dim 1
	
		// make dim 2 of the field's element type; each row is set below, so a null or empty one is kept
		Object array = Array.newInstance(TypeMap.getArrayType(fi.field.getType()), len1, 0);
		for (int i = 0; i < len1; i++) {
			Object temp = read1DimArray(event,persister, t, fi);

			Array.set(array, i,temp);
		}
		return array;
	}

	/**
	 * For 3 dimensional arrays of patterns [[][][]]. 
	 * Each child element is a 2 dim array.
	 */
	private static Object read3DimArray(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {

		CacheListReader t = null;

		try {
			t = vList.getInnerList();
		}
		catch (SQLException e) {
			throw new XEPException(e);
		}

		if (t == null) {
			return null;
		}

		int len1 = t.count();// get length of dim 1

		// make dim 3 of the field's element type, whatever the first element holds
		Object array = Array.newInstance(TypeMap.getArrayType(fi.field.getType()), len1, 0, 0);

		for (int i = 0; i < len1; i++) {
			Object temp = read2DimArray(event,persister,t,fi);

			Array.set(array, i,temp);
		}
		return array;
	}

	/**
	 * For 4 dimensional arrays. 
	 * Each child element is a 3 dim array.
	 */
	private static Object read4DimArray(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {
		CacheListReader t = null;
		try {
			t = vList.getInnerList();
		}
		catch (SQLException e) {
			throw new XEPException(e);
		}

		if (t == null) {
			return null;
		}

		int len1 = t.count(); // get length of dim 1

		// make dim 4 of the field's element type, whatever the first element holds
		Object array = Array.newInstance(TypeMap.getArrayType(fi.field.getType()), len1, 0, 0, 0);

		for (int i = 0; i < len1; i++) {
			Object temp = read3DimArray(event,persister,t,fi);

			Array.set(array, i,temp);
		}
		return array;
	}

	/**
	 * For 5 dimensional arrays. 
	 * Each child element is a 4 dim array.
	 */
	private static Object read5DimArray(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {
		CacheListReader t = null;
		try {
			t = vList.getInnerList();
		}
		catch (SQLException e) {
			throw new XEPException(e);
		}

		if (t == null) {
			return null;
		}

		int len1 = t.count();// get length of dim 1

		// make dim 5 of the field's element type, whatever the first element holds
		Object array = Array.newInstance(TypeMap.getArrayType(fi.field.getType()), len1, 0, 0, 0, 0);

		for (int i = 0; i < len1; i++) {
			Object temp = read4DimArray(event,persister,t,fi);

			Array.set(array, i,temp);
		}
		return array;
	}


	private static Object readSerialized(Event event,byte[] val) {

		//a java Serializable field returns byte[] from reader
		if (val == null || event.skipObjects()) {
			return null;
		}
		try {
			return new ObjectInputStream(new ByteArrayInputStream(val)).readObject();
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	/**
	 * Reads a List whose elements are described by the first contained type of the field information.
	 */
	private static List readList(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {

		// collection handling skipped if skipCollections == true				
		if (event.skipCollections()) {
			//don't try to deserialize any Collections 
			try {
				vList.next();
			}
			catch (Exception e) {
			}
			return null; 
		}

		CacheListReader t = null;
		try {
			t = vList.getInnerList();
		}
		catch (SQLException e) {
			throw new XEPException(e);
		}
		
		if (t == null)
			return null;

		// figure out list type
		Class cls = fi.clazz;
		if (cls == List.class)
			// if we have a List interface then substitute with default ArrayList implementation
			cls = ArrayList.class;

		List l = (List) newInstance(cls);  // the field class is a list

		// get stored contained element type
		int valueType = fi.types[0].code;
				
		while (!t.isEnd()) {
			l.add(readObjectOrWrapper(event,persister,t,valueType,fi.types[0]));
		}
		return l;
	}


	private static Object readSet(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {

		// collection handling skipped if skipCollections == true				
		if (event.skipCollections()) {
			//don't try to deserialize any Collections 
			try {
				vList.next();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null; 
		}

		CacheListReader t = null;
		try {
			t = vList.getInnerList();
		}
		catch (SQLException e) {
			throw new XEPException(e);
		}


		if (t == null) {
			return null;
		}

		// figure out set type
		Class cls = fi.clazz;
		if (cls == Set.class)
			// if we have a Set interface then substitute with default HashSet implementation
			cls = HashSet.class;

		Set s = (Set) newInstance(cls);  // the field class is a set

		// get stored contained element type
		int valueType = fi.types[0].code;

		while (!t.isEnd()) {
			s.add(readObjectOrWrapper(event,persister,t,valueType,fi.types[0]));
		}
		return s;
	}

	/**
	 * Creates a Map object
	 */
	private static Object readMap(Event event,
			EventPersister persister, CacheListReader vList,FieldInfo fi) {

		// collection handling skipped if skipCollections == true				
		if (event.skipCollections()) {
			//don't try to deserialize any Collections 
			try {
				vList.next();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null; 
		}

		CacheListReader t = null;
		try {
			t = vList.getInnerList();
		}
		catch (SQLException e) {
			throw new XEPException(e);
		}
	
		if (t == null)
			return null;

		// figure out map type
		Class cls = fi.clazz;
		if (cls == Map.class)
			// if we have a Map interface then substitute with default HashMap implementation
			cls = HashMap.class;

		Map map = (Map) newInstance(cls);  // the field class is a map

		// get stored contained key and value types
		int keyType = fi.types[0].code;
		int valueType = fi.types[1].code;

		while (!t.isEnd()) {
			CacheListReader entry = null;
			try {
				entry = t.getInnerList();
			}
			catch (SQLException e) {
				throw new XEPException(e);
			}
			map.put(readObjectOrWrapper(event,persister,entry,keyType,fi.types[0]),readObjectOrWrapper(event,persister,entry,valueType,fi.types[1]));
		}

		return map;
	}


	private static Object readObjectOrWrapper(Event event,
			EventPersister persister, CacheListReader vList,int valueType,FieldInfo fi) { 

		// a field's value or an element of a collection or map could be an object type or a wrapped primitive or array
		// check for arrays
		if (fi.arrayDim > 0) 				
			return readArray(event,persister,vList,fi);

		if (valueType <= 22 ) // valueType is a wrapper       
			return readWrapper(vList,fi);

		if (valueType == 23) {  // valueType is an object type, of a field or wrapped in a collection or map
			if (event.skipObjects()) {
				// skip any objects that are in fields, collections and arrays
				try {
					vList.next();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return null; 
			}

			// valueType is an object type, of a field or wrapped in a collection or map
			return  readObjectType(event,persister,vList,fi);					
		}

		// valueType is something else like a list or map
		if (valueType == 28 )
			return readMap(event,persister,vList,fi);
		if (valueType == 26)
			return readList(event,persister,vList,fi);
		if (valueType == 27)
			return readSet(event,persister,vList,fi);

		throw new XEPException("Unknown type: " + valueType);
	}

	/**
	 * Processes all objects
	 */
	private static Object readObjectType(Event event,
			EventPersister persister, CacheListReader vList, FieldInfo fi) {
		// dive one level deeper to get the object type to store
		
		ClassInfo ci = persister.getClassInfo(fi.clazz);	
		if (ci.flat || fi.embedded) {
			CacheListReader t = null;
			try {
				t = vList.getInnerList();
			}
	
			catch (SQLException e) {
				throw new XEPException(e);
			}
	
			if (t == null) {
				return null;
			}
			Object obj = createObject(persister,fi.clazz);	
			obj = readObject(event,persister,ci,t,obj);
			return obj;	
		} else {
			String temp = null;
			try {
				if (fi.arrayDim != 0)
					vList = vList.getInnerList();
				temp = vList.getString(); // id key of object
				if (temp == null) 
					return null;
			}
			catch (SQLException e) {
				throw new XEPException(e);
			}
			String[] subKeyFields = temp.split("\\|\\|");
			CacheListReader t = event.getData(ci, subKeyFields);
			return readObject(event,persister,ci, t,subKeyFields);
		}						
	}

	/**
	 * Instantiate the object or create instance of defaultImpl
	 */
	public static Object createObject(EventPersister persister, Class clazz) {
		try {
			return clazz.newInstance();
		} catch (Exception e) {	
			//Cannot instantiate abstract or interface classes
			Class defaultImpl = TypeMap.getImplementationClass(persister,clazz.getDeclaringClass(), clazz);
			if (defaultImpl == null) {
				throw new XEPException(e);
			}
			else {
				try {
					return defaultImpl.newInstance();
				}
				catch (Exception e2) {
					throw new XEPException(e2);	
				}
			}
		}
	}



	private static Object newInstance(Class cls) {
		try {
			return cls.newInstance();
		} catch (Exception e2) {
			throw new XEPException(e2);
		}
	}

	private static ClassInfo getActualType(EventPersister persister,String actualType) {
		//parse prefix from type  

		String arr[] = actualType.split("~");
		//Grab actual class information from persister

		actualType = arr[arr.length-1];
		return persister.getClassInfo(actualType);
	}

}
