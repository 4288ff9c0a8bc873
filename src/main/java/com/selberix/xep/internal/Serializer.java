/*
 * Flattens an object graph into nested CacheListBuilder lists and hands each stored record to an
 * Event. writeObject walks the ClassInfo field table and dispatches each field by type code:
 * primitives, wrappers and value types, arrays of up to five dimensions, lists, sets, maps,
 * Java-serialized values, and nested objects. Non-flat class hierarchies are split into one record
 * per class level: the root record starts with the inheritance path and each subclass record is
 * keyed by the ids plus its simple class name. Scratch lists come from persister.getVList and are
 * handed back with recycleVList once their content has been set into the parent list. The static
 * byte stream is shared by all callers and guarded by a lock in appendSerialized.
 */
package com.selberix.xep.internal;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Serializer {

        /**
         * Shared buffer for Java serialization, locked and reset inside appendSerialized; the
         * stream built in the static block is replaced on every serialized write.
         */
        private static ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        private static ObjectOutputStream objectOutputStream;

        static {
            try {
                objectOutputStream = new ObjectOutputStream(byteOutputStream);
            } catch (Exception e) {
            }
        }

	
	/**
	 * Takes a list from the persister and fills it, then returns it without recycling it, so
	 * giving it back is up to the caller.
	 */
	public static CacheListBuilder writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo) {
		
		CacheListBuilder vList = persister.getVList();
		writeObject(event, persister, object, classInfo, vList);
		return vList;
	}
	
    /**
     * Writes one ancestor level of a non-flat object as its own stored record, using a separate
     * list. It gets the ids with the ancestor's ClassInfo, and writeSubclass picks the key. The
     * list is recycled here because its bytes have already been passed to the event.
     */
    private static void writeObjectSubclass(Event event, EventPersister persister, Object object, ClassInfo classInfo) {
		
    	
		CacheListBuilder vList = persister.getVList();
		writeObject(event, persister, object, classInfo, vList);
		Object[] idValues = null;
                if (classInfo.idKeys!=null) {
                    idValues = Event.getIdValues(object, classInfo, true);
                }
		writeSubclass(classInfo, event, vList.getData(), idValues);
		persister.recycleVList(vList);
	}
	
	/**
	 * Appends the non-id fields of object, as described by classInfo, to vList in field-table
	 * order. For a non-flat class whose superclass is not Object, each ancestor level is first
	 * stored by a recursive call, and vList then holds only this level's fields.
	 */
	public static void writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo, CacheListBuilder vList) {
		if (!classInfo.flat) {
	        Class superClass = classInfo.clazz.getSuperclass();
                if (superClass != Object.class) {
                    writeObjectSubclass(event, persister, object, persister.getClassInfo(superClass));
                    // Empties vList before this level's fields are added, so nothing already in it
                    // is carried into this class's record.
                    vList.clearList();
                } else {
                    try {
                        // Only the root level records the inheritance path, and it uses the
                        // runtime class of object rather than classInfo. For a Dog extends Animal
                        // instance, the Animal record therefore starts with Dog's path.
                        vList.set(persister.getClassInfo(object.getClass()).inheritancePath);
                    } catch (SQLException e) {
                        throw new XEPException(e.getMessage());
                    }
                }
		}
		
		// A class with no field table contributes only what the hierarchy step above added.
		if (classInfo.fieldInfo==null)
			return;
		
		// type codes: 0-7 primitives, 8-22 wrappers and value types, 23 object,
		// 25 serialized object, 26 list, 27 set, 28 map
		int len = classInfo.fieldInfo.length;
		for (int i = 0; i < len; i ++) {
			FieldInfo fieldInfo = classInfo.fieldInfo[i];
			
			// Id key fields are left out of the data list; their values reach storage as the
			// idValues passed to setData.
			if (fieldInfo.isIdKey) continue;
			
			// Array fields are checked before the type code, so an int[] with code 1 goes to
			// appendArray, not appendPrimitive.
			if (fieldInfo.arrayDim > 0) {
				appendArray(event, persister, vList, fieldInfo.field, object, fieldInfo);
			} else {
				if (fieldInfo.code <= 7) {
					appendPrimitive(vList, fieldInfo.code, fieldInfo.field,  object);
				} else if (fieldInfo.code <= 22) {
					appendWrapper(vList, fieldInfo.code, getValue(fieldInfo.field, object));
				} else if (fieldInfo.code == 23) {
					appendObjectType(event, persister, vList, fieldInfo.field, object, fieldInfo);
				} else if (fieldInfo.code == 26) {
					appendList(event, persister, vList, fieldInfo.field, object, fieldInfo);
				} else if (fieldInfo.code == 27) {
					appendSet(event, persister, vList, fieldInfo.field, object, fieldInfo);
				} else if (fieldInfo.code == 28) {
					appendMap(event, persister, vList, fieldInfo.field, object, fieldInfo);
				} else if (fieldInfo.code == 25) {
					Object value = getValue(fieldInfo.field, object);
					appendSerialized(value, vList);
				} else {
					throw new XEPException("Unknown type: " + fieldInfo.code);
				}
			}
		}
	}
    
   
    /**
     * Reads the primitive directly through the matching Field getter, so no boxing takes place.
     * Codes 0 to 7 stand for short, int, long, float, double, boolean, byte and char.
     */
    private static void appendPrimitive(CacheListBuilder vList, int code, Field field, Object object)  { 
    	try {
	    	if (code == 1) {    		
				vList.set(field.getInt(object));
	    	} else if (code == 2) {
				vList.set(field.getLong(object));
			} else if (code == 4) {		
				vList.set(field.getDouble(object));
			} else if (code == 0) {
				vList.set(field.getShort(object));
			} else if (code == 3) {
				vList.set(field.getFloat(object));
			} else if (code == 5) {
				vList.set(field.getBoolean(object));
			} else if (code == 6) {
				// A byte is widened to short before it is appended.
				vList.set((short)field.getByte(object));
			} else if (code == 7) {
				vList.set(field.getChar(object));
			}
	    } catch(IllegalAccessException ex) {
			throw new XEPException(ex);
		} catch (Exception e) {
                    e.printStackTrace();
        }
	}
	
    // assumes correct types, doesn't catch null pointer exceptions
 	private static void appendWrapper(CacheListBuilder vList, int code, Object object)  { 
		try
		{
			// Code 8 is String. It is set before the null check, so a null String goes to
			// set(String), not setNull.
			if (code == 8)
			{    		
				vList.set((String)object);
				return;
			}
			
			if(object == null)
			{
				vList.setNull();
				return;
			}
			
			// Numeric and boolean wrappers are unboxed. Short is widened to int and Byte to short.
			// Date, Time, Timestamp and BigDecimal are stored as their toString text and an enum
			// as its name(). A java.util.Date (code 20) is first turned into a Timestamp with the
			// same millisecond value, so its text has the Timestamp yyyy-mm-dd hh:mm:ss.f form. A
			// code that matches no branch appends nothing.
			if (code == 10)
				vList.set(((Integer)object).intValue());
			else if (code == 11)
				vList.set(((Long)object).longValue());
			else if (code == 13)
				vList.set(((Double)object).doubleValue());
			else if (code == 12)
				vList.set(((Float)object).floatValue());
			else if (code == 9)
				vList.set((int)(((Short)object).shortValue()));
			else if (code == 17)
				vList.set(((Date)object).toString());
			else if (code == 18)
				vList.set(((Time)object).toString());
			else if (code == 19)
				vList.set(((Timestamp)object).toString());
			else if (code == 20)
				vList.set(new Timestamp(((java.util.Date)object).getTime()).toString());
			else if (code == 21)
				vList.set(((BigDecimal)object).toString());
			else if (code == 22)
				vList.set(((Enum)object).name());
			else if (code == 14)
				vList.set(((Boolean)object).booleanValue());
			else if (code == 15)
				vList.set((short)((Byte)object).byteValue());
			else if (code == 16)
				vList.set(((Character)object).charValue());
			
			
		} catch(SQLException e) {
			throw new XEPException(e.getMessage());
		}
	}
 	
 	/**
 	 * Handles both a field holding an array and a bare array value, such as a list element.
 	 */
 	private static void appendArray(Event event, EventPersister persister, CacheListBuilder vList, Field field, 
 			Object object, FieldInfo fieldInfo)  {
 		
 		Object array = null;  
 		
 		// A null field means object is itself the array. appendObjectOrWrapper calls it this way
 		// for collection elements.
 		if(field != null)
 			array = getValue(field, object);
 		else
 			array = object;
 		
 		if (array == null) {
			vList.setNull();
	 		return;
		}
 		
 		// Code 25 serializes the whole array as one Java-serialized byte block, whatever its
 		// dimension.
 		if (fieldInfo.code == 25) {
			appendSerialized(array, vList);
		} else if (fieldInfo.arrayDim == 1) {	
			append1DimArray(event, persister, array, fieldInfo, vList);
		} else if (fieldInfo.arrayDim == 2) {	
			append2DimArray(event, persister, array, fieldInfo, vList);
		} else if (fieldInfo.arrayDim == 3) {	
			append3DimArray(event, persister, array, fieldInfo, vList);
		} else if (fieldInfo.arrayDim == 4) {	
			append4DimArray(event, persister, array, fieldInfo, vList);
		} else if (fieldInfo.arrayDim == 5) {	
			append5DimArray(event, persister, array, fieldInfo, vList);
		} else {
			throw new XEPException("Only up to five dimensional arrays supported.");
		} 
	}
 	
 	// assumes correct types, doesn't catch null pointer exceptions
 	private static void append1DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, CacheListBuilder vList) {
			
		// Arrays of primitives, wrappers and value types are handed to vList in one call and
		// return early. Only the object, enum, map, list and set codes reach the per-element loop
		// below.
		int code = fieldInfo.code;
		
		try  
		{
			
			if (code == 6) {
				vList.set((byte[])array);
				return;
			}
			else if (code == 7) {
				// A char[] is stored as a single String, not as a list of characters.
				vList.set(new String((char[])array));
				return;
			}
			else if (code == 8) {
				vList.set((String[])array);
				return;
			}
			else if (code == 1) {
				vList.set((int[])array);
				return;
			}
			else if (code == 10) {
				vList.set((Integer[])array);
				return;
			}
			else if (code == 2) {
				vList.set((long[])array);
				return;
			}
			else if (code == 11) {
				vList.set((Long[])array);
				return;
			}
			else if (code == 4) {
				vList.set((double[])array);
				return;
			}
			else if (code == 13) {
				vList.set((Double[])array);
				return;
			}
			else if (code == 0) {
				vList.set((short[])array);
				return;
			}
			else if (code == 9) {
				vList.set((Short[])array);
				return;
			}
			else if (code == 3) {
				vList.set((float[])array);
				return;
			}
			else if (code == 12) {
				vList.set((Float[])array);
				return;
			}
			else if (code == 5) {
				vList.set((boolean[])array);
				return;
			}	
			else if (code == 17) {
				vList.set((Date[])array);
				return;
			}	
			else if (code == 18) {
				vList.set((Time[])array);
				return;
			}
			else if (code == 19) {
				vList.set((Timestamp[])array);
				return;
			}
			else if (code == 20) {
				vList.set((java.util.Date[])array);
				return;
			}
			else if (code == 14) {
				vList.set((Boolean[])array);
				return;
			}	
			else if (code == 21) {
				vList.set((BigDecimal[])array);
				return;
			}
			else if (code == 15) {
				vList.set((Byte[])array);
				return;
			}
			else if (code == 16) {
				vList.set((Character[])array);
				return;
			}
		}
		catch (SQLException ex) 
		{
			throw new XEPException("Set Array " + ex.getMessage());
		}
		
		// Each element is appended to tlist, and tlist is then nested into vList as a single item,
		// so an array of n elements adds one entry holding n items.
		CacheListBuilder tlist = persister.getVList();
		int len = Array.getLength(array);
		
		// Null elements need no check here because appendObjectType itself appends a null for a
		// null value.
		if (code == 23) {
			for (int i = 0; i < len; i ++) {
				appendObjectType(event, persister, tlist, null, ((Object[])array)[i], fieldInfo);
			}
			vList.set(tlist);
			persister.recycleVList(tlist);
			return;
		}
		else if (code == 22) {
			// Enum elements are stored by name(). A null element becomes a null entry, so
			// positions stay aligned with the array.
			for (int i = 0; i < len; i ++) {
				Enum enumElement = ((Enum[])array)[i];
				if (enumElement == null)
				{
					tlist.setNull();
				}
				else
				{
					try {
						tlist.set(enumElement.name());
					} catch (SQLException e) {
						throw new XEPException("Set Array " + e.getMessage());
					}
				}
			}
			vList.set(tlist);
			persister.recycleVList(tlist);
			return;
		}
		else if (code == 28) {
			for (int i = 0; i < len; i ++) {
				Object object = ((Object[])array)[i];
				if(object == null)
				{
					tlist.setNull();
				}
				else
				{
					appendMap(event, persister, tlist, null, object, fieldInfo);
				}
			}
			vList.set(tlist);
			persister.recycleVList(tlist);
			return;
		}
		else if (code == 26) {
			for (int i = 0; i < len; i ++) {
				Object object = ((Object[])array)[i];
				if(object == null)
				{
					tlist.setNull();
				}
				else
				{
					appendList(event, persister, tlist, null, object, fieldInfo);
				}
			}
			vList.set(tlist);
			persister.recycleVList(tlist);
			return;
		}
		else if (code == 27) {
			for (int i = 0; i < len; i ++) {
				Object object = ((Object[])array)[i];
				if(object == null)
				{
					tlist.setNull();
				}
				else
				{
					appendSet(event, persister, tlist, null, object, fieldInfo);
				}
			}
			
			vList.set(tlist);
			persister.recycleVList(tlist);
			return;
		}
		else {
			throw new XEPException("Unknown type: " + code);
		}
		
	}
	
	/**
	 * Each row is encoded by append1DimArray as one nested entry of tempList. For example, an
	 * int[2][3] becomes a list of two entries, each an encoded int[3].
	 */
	private static void append2DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, CacheListBuilder vList) {
		
		CacheListBuilder tempList = persister.getVList();
		int len = Array.getLength(array);
		
		for (int i = 0; i < len; i ++) {
			append1DimArray(event, persister, Array.get(array, i), fieldInfo, tempList);
		}
		
		vList.set(tempList);
		persister.recycleVList(tempList);
	}
	
	private static void append3DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, CacheListBuilder vList) {
		
		int len1 = Array.getLength(array);
		CacheListBuilder tempList1 = persister.getVList();
		CacheListBuilder tempList2 = persister.getVList();
		
		for (int i = 0; i < len1; i ++) {
			// tempList2 is cleared at the start of every outer pass, so each entry of tempList1
			// holds only that pass's inner arrays. An int[2][3][4] gives 2 entries of 3 encoded
			// int[4] each.
			tempList2.clearList();
			Object jArray = Array.get(array, i);
			int len2 = Array.getLength(jArray);
			for (int j = 0; j < len2; j ++) {
				append1DimArray(event, persister, Array.get(jArray, j), fieldInfo, tempList2);
			}
			tempList1.set(tempList2);
		}
		
		persister.recycleVList(tempList2);
		vList.set(tempList1);
		persister.recycleVList(tempList1);
	}
	
	/**
	 * Same scheme as the three-dimensional case, with one more reused scratch list. Each scratch
	 * list is cleared when its own loop level begins a new pass.
	 */
	private static void append4DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, CacheListBuilder vList) {
		
		int len1 = Array.getLength(array);
		CacheListBuilder tempList1 = persister.getVList();
		CacheListBuilder tempList2 = persister.getVList();
		CacheListBuilder tempList3 = persister.getVList();
		
		for (int i = 0; i < len1; i ++) {
			tempList2.clearList();
			Object jArray = Array.get(array, i);
			int len2 = Array.getLength(jArray);
			for (int j = 0; j < len2; j ++) {
				tempList3.clearList();
				Object kArray = Array.get(jArray, j);
				int len3 = Array.getLength(kArray);
				for (int k = 0; k < len3; k ++) {
					append1DimArray(event, persister, Array.get(kArray, k), fieldInfo, tempList3);
				}
				tempList2.set(tempList3);
			}
			tempList1.set(tempList2);
		}
		
		persister.recycleVList(tempList2);
		persister.recycleVList(tempList3);
		vList.set(tempList1);
		persister.recycleVList(tempList1);
	}
	
	/**
	 * Four scratch lists, one per nesting level above the innermost arrays. The list at each level
	 * is cleared at the start of that level's pass, and the recycled lists are returned only after
	 * the whole walk.
	 */
	private static void append5DimArray(Event event, EventPersister persister, Object array, FieldInfo fieldInfo, CacheListBuilder vList) {
		
		int len1 = Array.getLength(array);
		CacheListBuilder tempList1 = persister.getVList();
		CacheListBuilder tempList2 = persister.getVList();
		CacheListBuilder tempList3 = persister.getVList();
		CacheListBuilder tempList4 = persister.getVList();
		
		for (int i = 0; i < len1; i ++) {
			tempList2.clearList();
			Object jArray = Array.get(array, i);
			int len2 = Array.getLength(jArray);
			for (int j = 0; j < len2; j ++) {
				tempList3.clearList();
				Object kArray = Array.get(jArray, j);
				int len3 = Array.getLength(kArray);
				for (int k = 0; k < len3; k ++) {
					tempList4.clearList();
					Object lArray = Array.get(kArray, k);
					int len4 = Array.getLength(lArray);
					for (int l = 0; l < len4; l ++) {
						append1DimArray(event, persister, Array.get(lArray, l), fieldInfo, tempList4);
					}
					tempList3.set(tempList4);
				}
				tempList2.set(tempList3);
			}
			tempList1.set(tempList2);
		}
		
		persister.recycleVList(tempList2);
		persister.recycleVList(tempList3);
		persister.recycleVList(tempList4);
		vList.set(tempList1);
		persister.recycleVList(tempList1);
		
	}
	
	/**
	 * Stores object with standard Java serialization as one byte array. A value that is not
	 * Serializable raises NotSerializableException, an IOException, which is rethrown as
	 * XEPException.
	 */
	private static void appendSerialized(Object object, CacheListBuilder
vList) {
		
		if (object == null) {
			vList.setNull();
			return;
		}
		
		try {
			// The lock keeps concurrent callers from resetting or writing the shared buffer in the
			// middle of another call's write.
			synchronized (Serializer.byteOutputStream) {
				// Empties the shared buffer so toByteArray returns only what this call writes, not
				// the output of earlier calls; a new stream then writes the stream header first.
				byteOutputStream.reset();
				objectOutputStream = new ObjectOutputStream(byteOutputStream);
				objectOutputStream.writeObject(object);
				try {
					vList.set(byteOutputStream.toByteArray());
				} catch (SQLException e) {
					throw new XEPException(e.getMessage());
				}
			}
		} catch (IOException ex) {
			throw new XEPException(ex);
		}
	}
	
	/**
	 * Each element is encoded with the element descriptor types[0] into a scratch list, which is
	 * then nested into vList as one entry. A null list gives a null entry, while an empty list
	 * gives an empty nested list.
	 */
	private static void appendList(Event event, EventPersister persister, CacheListBuilder vList, Field field, Object object, FieldInfo fieldInfo) {
		
		List jlist = null;
		
		if(field != null)
		{
			jlist = (List)getValue(field, object);
		}
		else
		{
			jlist = (List)object;
		}
		
		if (jlist == null) {
			vList.setNull();
			return;
		}

		CacheListBuilder tempList = persister.getVList();
		for (Object element : jlist) {
			appendObjectOrWrapper(event, persister, tempList, fieldInfo.types[0].code, element, fieldInfo.types[0]);
		}
		vList.set(tempList);
		persister.recycleVList(tempList);
	}
	
	/**
	 * Works like appendList. Elements are written in the set's own iteration order, so the stored
	 * order follows the Set implementation.
	 */
	private static void appendSet(Event event, EventPersister persister, CacheListBuilder vList, Field field, Object object, FieldInfo fieldInfo) {
		
		Set set = null;
		
		if(field != null)
		{
			set = (Set)getValue(field, object);
		}
		else
		{
			set = (Set)object;
		}
		
		if (set == null) {
			vList.setNull();
			return;
		}
		
		CacheListBuilder tempList = persister.getVList();
		
		for (Object element : set) {
			appendObjectOrWrapper(event, persister, tempList, fieldInfo.types[0].code, element, fieldInfo.types[0]);
		}
		
		vList.set(tempList);
		persister.recycleVList(tempList);
	}
	
	/**
	 * Stores a map as a list of pairs. For {a=1, b=2} the result is [[a,1],[b,2]], in keySet
	 * order, with key type types[0] and value type types[1].
	 */
	private static void appendMap(Event event, EventPersister persister, CacheListBuilder tempList, Field field, Object object, 
			FieldInfo fieldInfo) {
		
		Map map = null;
		
		if(field != null)
		{
			map = (Map)getValue(field, object);
		}
		else
		{
			map = (Map)object;
		}
		
		if (map == null) {
			tempList.setNull();
			return;
		}
		
		CacheListBuilder tList1 = persister.getVList();
		CacheListBuilder tList2 = persister.getVList();
		
		for (Object element : map.keySet()) {
			appendObjectOrWrapper(event, persister, tList1, fieldInfo.types[0].code, element, fieldInfo.types[0]);
			appendObjectOrWrapper(event, persister, tList1, fieldInfo.types[1].code, map.get(element), fieldInfo.types[1]);
			// The finished pair is added to tList2, and tList1 is cleared before the next key so
			// that every pair holds exactly one key and one value.
			tList2.set(tList1);
			tList1.clearList();
		}
		tempList.set(tList2);
		persister.recycleVList(tList1);
		persister.recycleVList(tList2);
	}
	
	/**
	 * Chooses the encoder for a collection element or map entry from its descriptor. The array
	 * dimension is checked before the code, and any code not listed, 23 included, is handled as an
	 * object.
	 */
	private static void appendObjectOrWrapper(Event event, EventPersister persister, CacheListBuilder tempList, int code, Object value, FieldInfo fInfo) {
		
		if (fInfo.arrayDim > 0) {
		    	appendArray(event, persister, tempList, null, value, fInfo);
		} else if (code <= 22) {
			appendWrapper(tempList, code, value);
		} else if (code == 28) {
			appendMap(event, persister, tempList, null, value, fInfo);
		} else if (code == 26) {
			appendList(event, persister, tempList, null, value, fInfo);
		} else if (code == 27) {
			appendSet(event, persister, tempList, null, value, fInfo);		
		} else {					
			// Object elements pass fInfo itself, so serializeIdKeys sees the element descriptor's
			// arrayDim and code.
			appendObjectType(event, persister, tempList, null, value, fInfo);
		}
	}
	
	/**
	 * Encodes an object either inline, as a nested list of its fields, or as a reference to a
	 * separately stored record, chosen by the ClassInfo flat flag and the field's embedded flag.
	 */
	private static void appendObjectType(Event event, EventPersister persister, CacheListBuilder vList, Field field, 
			Object object, FieldInfo fieldInfo)  { 
		
		Object tObject;
		if(field == null)
			tObject =  object;
		else
			tObject = getValue(field, object);
		
		if (tObject == null) {
			vList.setNull();
			return;
		}
		
		Class tClass = tObject.getClass();
		CacheListBuilder tList = persister.getVList();
		
		// The ClassInfo comes from the runtime class, so a subclass instance held in a field of a
		// supertype is written with the subclass's field table.
		ClassInfo classInfo = persister.getClassInfo(tClass);
		// A reference is used only when the class is non-flat and the field is not embedded. The
		// referenced object is stored first, only if the event reports no record for its ids yet.
		if (!classInfo.flat  && !fieldInfo.embedded) {
			
                    Object[] idValues = null;
                    if (classInfo.idKeys!=null) {
                        idValues = Event.getIdValues(tObject, classInfo, true);
                    }
                    if ((idValues == null) || !event.exists(classInfo, idValues)) {
                        // This check runs before writeObject, which already stores the superclass
                        // records and the references of the object, so a class without an IDKEY
                        // fails here before anything of it is stored.
                        if (idValues==null) throw new XEPException("Unable to write reference: class "+classInfo.clazz.getName()+" does not have an IDKEY.");
                        writeObject(event, persister, tObject, classInfo, tList);
                        // For a class with a superclass, writeSubclass keys the record by the ids
                        // plus the simple class name, and the root record is stored under the ids
                        // alone.
                        if (classInfo.clazz.getSuperclass()!=Object.class) {
                            writeSubclass(classInfo,event,tList.getData(),idValues);
                        } else {
                            event.setData(classInfo, tList.getData(), tList.getLength(), idValues);
                        }
                    }
                    try {
                        // The field itself holds only the joined id text, or its wrapped byte
                        // form, as returned by serializeIdKeys.
                        vList.setObject(serializeIdKeys(persister, idValues, fieldInfo));
                    } catch(SQLException e) {
                        throw new XEPException(e.getMessage());
                    }
		} else {
			// Flat or embedded objects are written in full into tList, which is nested into vList
			// as one entry.
			writeObject(event, persister, tObject, classInfo, tList);
			vList.set(tList);
		}
		persister.recycleVList(tList);
	}
	
        // references held in arrays, lists or sets are wrapped in a list (byte[]), all others are returned as a plain string
	private static Object serializeIdKeys(EventPersister persister, Object[] idKeys, FieldInfo fieldInfo) {
		
		// Requires at least one id value. idKeys[0] is read without a length check.
		boolean wrap = false;
		if (fieldInfo.arrayDim > 0 || fieldInfo.code == 26 || fieldInfo.code == 27) {
			wrap = true;
		}
		// Id values are joined with "||" using their toString text; for ids {42, "X"} the result
		// is 42||X.
		StringBuilder id = new StringBuilder(idKeys[0].toString());
		for (int i = 1; i<idKeys.length; i++) {
			id.append("||");
			id.append(idKeys[i].toString());
		}
		
		if (!wrap) return id.toString();
		
		// The wrapped form is the joined text set into a one-item list and returned as that list's
		// bytes.
		CacheListBuilder tList = persister.getVList();
		try {
			tList.set(id.toString());
		} catch (SQLException e) {
			throw new XEPException(e.getMessage());
		}
		byte[] ba = tList.getData();
		persister.recycleVList(tList);
		return ba;
	}
	
	
	
	/**
	 * Picks the storage key from the class's place in the hierarchy. The root level uses idValues
	 * unchanged, and any other level adds its simple name, so ids {7} for class Dog extends Animal
	 * give the key {7, "Dog"}.
	 */
	static void writeSubclass(ClassInfo classInfo, Event event, byte[] data, Object[] idValues) {
		
		if (classInfo.clazz.getSuperclass() == Object.class) {
			event.setData(classInfo, data, data.length, idValues);
		} else {			
			// A new array is built so that the caller's idValues array is left unchanged for its
			// other levels.
			Object[] newArray = new Object[idValues.length+1];
			System.arraycopy(idValues, 0, newArray, 0, idValues.length);
			newArray[idValues.length] = classInfo.clazz.getSimpleName();
			event.setData(classInfo, data, data.length, newArray);
		}
	}
			
	
	/**
	 * Reads the field reflectively. Every exception, including access failures, is wrapped in an
	 * XEPException, so callers deal with a single exception type.
	 */
	private static Object getValue(Field field, Object object) {
		
		try  {
			return field.get(object);
		} catch(Exception ex) {
			throw new XEPException(ex);
		}
	}
	
	
	
}
