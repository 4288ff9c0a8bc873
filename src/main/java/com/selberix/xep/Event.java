/*
 * Moves objects of one mapped Java class to and from the database through an EventPersister.
 * Single objects are serialized into a reusable list builder and written through the persister's
 * shared buffer while holding the persister's lock. They go either straight into a global node or
 * through insertObject when synchronous indexing or a generated key needs a returned result. Bulk
 * and parallel stores have SerializeTask threads fill a queue or map that one store task drains
 * into blocks sent by persister.bulkStore. bulkFetch collects raw records by position, and
 * BulkFetchTask threads decode them. The indexing mode is fixed at construction and drives
 * initIndexing and the start, stop and wait calls.
 */
package com.selberix.xep;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.FieldInfo;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.task.BulkFetchTask;
import com.selberix.xep.internal.task.BulkStoreTask;
import com.selberix.xep.internal.task.SerializeTask;
import com.selberix.xep.internal.task.StoreTask;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * <p>Stores, fetches, updates, deletes and queries objects of a Java class
 * mapped to a COS class by import of schema, using the Serializer/Deserializer.</p>
 */

public class Event {
    /**
     * Any mode other than INDEX_MODE_SYNC makes the constructor call initIndexing, which starts
     * indexing for INDEX_MODE_ASYNC_ON and stops it for INDEX_MODE_ASYNC_OFF. INDEX_MODE_SYNC
     * makes startIndexing, stopIndexing and waitForIndexing throw.
     */
    public static final int INDEX_MODE_ASYNC_ON = 0;
    public static final int INDEX_MODE_ASYNC_OFF = 1;
    public static final int INDEX_MODE_SYNC = 2;

    /**
     * Values for fetchLevel, read by skipCollections, skipObjects and skipArrays.
     * FETCH_LEVEL_DATATYPES_ONLY makes all three return true, each NO_ level makes only its own
     * one true, and FETCH_LEVEL_ALL makes none true.
     */
    public static final int FETCH_LEVEL_ALL = 11;
    public static final int FETCH_LEVEL_DATATYPES_ONLY = 12;
    public static final int FETCH_LEVEL_NO_ARRAY_TYPES = 13;
    public static final int FETCH_LEVEL_NO_OBJECT_TYPES = 14;
    public static final int FETCH_LEVEL_NO_COLLECTIONS = 15;


    /**
     * The size check runs after a record has been appended, so one block can pass this offset by
     * up to one record and its key before it is flushed.
     */
    private static final int MAX_BUFFER_SIZE = 500000;

    /**
     * These are bits combined into idKeyType: one of NO_ID_KEYS, USER_KEYS or GENERATED_KEYS, plus
     * UPDATE_INDEXES when synchronous indexing has indexes to maintain. For example, user keys
     * with synchronous indexes give 1 + 4 = 5. The code tests the USER_KEYS bit with & and
     * compares against USER_KEYS with == to choose the key format.
     */
    private static final int NO_ID_KEYS = 0;
    private static final int USER_KEYS = 1;
    private static final int GENERATED_KEYS = 2;
    private static final int UPDATE_INDEXES = 4;

    /**
     * Holds raw record bytes from bulkFetch, keyed by their position 0..n-1 across every reply
     * chunk. Each BulkFetchTask reads its own range of keys.
     */
    private ConcurrentSkipListMap<Integer, byte[]> parallelFetchMap;
    /**
     * Holds decoded objects under the same positions as parallelFetchMap. It is a sorted map, so
     * values() yields them in fetch order whatever order the threads finish in.
     */
    private ConcurrentSkipListMap<Integer, Object> parallelFetchResults;
    final EventPersister persister;
    final Class clazz;
    /**
     * Package-private. It is read only through the skip methods below.
     */
    int fetchLevel = FETCH_LEVEL_ALL;
    private final int indexMode;
    /**
     * Carries serialized records to BulkStoreTask when there are no user keys. Its capacity is
     * objects.length, which equals the number of puts, so a serializer's put never waits for
     * space.
     */
    private ArrayBlockingQueue<byte[]> parallelInsertQueue;
    /**
     * The object itself is the key, so StoreTask and BulkStoreTask look records up or count them
     * per object rather than per position.
     */
    private ConcurrentHashMap<Object, byte[]> parallelInsertMap;  // used for user defined ids
    /**
     * Each parallel call replaces these two fields, and each call shuts its executor down in a
     * finally block.
     */
    private List<Callable<Object>> tasks;
    private ExecutorService executor;

    /**
     * Needs importSchema to have already filled in the class's global name and COS class name,
     * otherwise it throws before any indexing call is made.
     */
    Event(EventPersister eventPersister, String className, int mode) {
        persister = eventPersister;
        indexMode = mode;

        // Validate COS class mapping
        clazz = persister.loadClass(className);
        ClassInfo classInfo = persister.getClassInfo(clazz);
        if ((classInfo.globalName == null) || (classInfo.cosClassName == null))
            throw new XEPException("Corresponding COS class not found, make sure to call importSchema first.");

        // Start or stop asynchronous indexing according to the index mode
        if (indexMode != INDEX_MODE_SYNC)
            initIndexing();
    }

    /**
     * Does nothing; the event holds no resources of its own.
     */
    public final void close() {


    }

    /**
     * Insert an object into the database. If the class has a generated key
     * field, the generated id is set on the object once the store completes.
     *
     * @param object The object to store.
     * @return The id returned by the store operation.
     * @see EventQuery
     */
    public final long store(Object object) {
        if (object == null)
            throw new XEPException("Cannot store null object.");

        // Returns the generated id when the class has a generated key field, otherwise 0.
        return writeObject(object, persister.getClassInfo(clazz));
    }

    /**
     * Flat classes go to the single-threaded bulkStore, and ids stays all zeros. Otherwise every
     * object is serialized into one reused list builder, non-empty records are kept in dataList,
     * and they are written either per object under user keys (ids stay zero) or in one bulk call
     * that returns consecutive generated ids.
     */
    public final long[] store(Object[] objects) {
        long[] ids;

        if (objects == null)
            throw new XEPException("Cannot store null object array.");

        ClassInfo classInfo = persister.getClassInfo(clazz);

        ids = new long[objects.length];

        if (classInfo.flat) {
            bulkStore(objects);
        } else {

            ArrayList<byte[]> dataList = new ArrayList<byte[]>();          // array list in which to store the data for bulk insert/update

            // Get marshalling list
            CacheListBuilder vList = persister.getVList();                  // get a marshalling buffer to re-use

            for (int i = 0; i < objects.length; i++) {                      // write the data items into vlists/subscript lists
                Object object = objects[i];
                if (object == null)
                    throw new XEPException("Cannot store null object: object # " + i + " is null.");

                // The class info is looked up again whenever an element's runtime class differs
                // from the previous one, so a mixed array of subclasses serializes each element
                // with its own fields.
                if ((classInfo == null) || (classInfo.clazz != object.getClass())) {
                    classInfo = persister.getClassInfo(object.getClass());
                }

                Serializer.writeObject(this, persister, object, classInfo, vList);

                if (vList.getLength() != 0)                                // empty data is not added to the list
                    dataList.add(vList.getData());

                vList.clearList();                                         // clear the vlist ready for reuse on next iteration
            }

            // The builder is returned to the persister only after the loop, because each iteration
            // reuses it after clearList.
            persister.recycleVList(vList);

            if (!dataList.isEmpty()) {                                     // only call method if array is populated (i.e. there is data to store)
                // User-defined keys without a generated field have no ids to return, so only the
                // generated-key branch replaces the zero-filled ids.
                if ((classInfo.idKeys != null) && (classInfo.generatedKeyField == null))
                    setDataBulkIds(classInfo, objects, dataList);          // user defined id case
                else
                    ids = setDataBulk(classInfo, objects, dataList);       // generated key case
                dataList.clear();
            }
        }

        return ids;
    }

    /**
     * Flat classes take the bulk path. Otherwise there are splitFactor - 2 serializer batches of
     * objects.length / (splitFactor - 1), a remainder batch, and one StoreTask storing their
     * records in the order of the objects.
     * For 100 objects and splitFactor 4 the batches are 0-32, 33-65 and 66-99, plus the store
     * task.
     */
    public final void parallelStore(Object[] objects, int splitFactor) {
        ClassInfo classInfo = persister.getClassInfo(clazz);

        if (classInfo.flat) {
            bulkStore(objects, splitFactor);
        } else {

            int start = 0;
            // With splitFactor 2, batchSize is the whole length and the loop makes no passes, so a
            // single remainder serializer covers every object. With fewer objects than splitFactor
            // - 1, batchSize is 0: for 2 objects and splitFactor 5, the looped tasks get end below
            // start and write nothing, and the remainder task covers 0-1.
            int batchSize = objects.length / (splitFactor - 1);
            int end = batchSize - 1;

            // Each record is kept against its object, so the store task pairs them whatever order
            // the serializers finish in.
            parallelInsertMap = new ConcurrentHashMap<Object, byte[]>(objects.length);

            // Each call gets a new cached pool, so every task has its own thread. The spinning
            // StoreTask therefore cannot hold back a serializer.
            executor = Executors.newCachedThreadPool();

            tasks = new ArrayList<Callable<Object>>();

            try {
                for (int i = 0; i < (splitFactor - 2); i++) {
                    tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, end)));
                    start = end + 1;
                    end = start + batchSize - 1;
                }
                if (start < objects.length)
                    tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, objects.length - 1)));
                // StoreTask is added last. invokeAll checks futures in submission order, so every
                // serializer failure is seen before the call waits on the store task.
                tasks.add(Executors.callable(new StoreTask(this, classInfo, objects)));

                invokeAll(tasks);
            } catch (XEPException ex) {
                // An XEPException from a task is rethrown unchanged, while any other exception is
                // printed and wrapped.
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new XEPException(ex);
            } finally {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Create a query on this event. The query may have parameter placeholders
     * for input parameters.
     *
     * @param sqlText is a SQL statement that may contain one or more '?'
     *                IN parameter placeholders.
     * @return the query.
     */
    public final <E> EventQuery<E> createQuery(String sqlText) {
        EventPersister.validateStringParameter(sqlText, "sql query text");

        // The query keeps a reference to this event, which supplies the class it works on.
        return new EventQuery<E>(sqlText, this);
    }

    public final Object getObject(long id) {
        ClassInfo classInfo = persister.getClassInfo(clazz);

        // Reads the node ^global(id) with an unquoted numeric subscript and gives the deserializer
        // the id string as the only subscript.
        return Deserializer.readObject(this, persister, classInfo, getData(persister, classInfo, id), new String[]{Long.toString(id)});
    }

    public final void updateObject(long id, Object object) {
        if (object == null)
            throw new XEPException("Cannot store null object.");

        updateObject(Long.toString(id), object);
    }

    public final void deleteObject(long id) {
        deleteObject(Long.toString(id));
    }

    public final Object getObject(Object[] idkeys) {
        // buildIdKey joins the keys with "||" and readObject splits them back. For example, {42,
        // "eu"} becomes "42||eu" and then ["42", "eu"].
        return readObject(buildIdKey(idkeys));
    }

    public final void updateObject(Object[] idkeys, Object object) {
        updateObject(buildIdKey(idkeys), object);
    }

    public final void deleteObject(Object[] idkeys) {
        deleteObject(buildIdKey(idkeys));
    }

    /**
     * Accepts either a Class or an instance and always checks a Class, starting with an empty
     * deque. It returns nothing, so any verdict comes from EventPersister.isEvent.
     */
    public static void isEvent(Object objectOrClass) {
        if (objectOrClass == null)
            throw new XEPException("Null object or class.");

        Class c;
        if (objectOrClass instanceof Class)
            c = (Class) objectOrClass;
        else
            c = objectOrClass.getClass();

        EventPersister.isEvent(c, new ArrayDeque<>());
    }

    /**
     * Starts asynchronous indexing for this event's class.
     */
    public final synchronized void startIndexing() {
        if (indexMode == INDEX_MODE_SYNC)
            throw new XEPException("Unable to start async indexing: event created with synchronous indexing option selected.");

        // When asyncIndexingCheck returns false (id keys but no indexes), nothing is sent. It
        // throws for user-defined keys with indexes.
        if (asyncIndexingCheck())
            persister.callApiXEP("StartIndexing", persister.getCOSClassName(clazz));
    }

    /**
     * Stops asynchronous indexing for this event's class until
     * startIndexing is called again.
     */
    public final synchronized void stopIndexing() {
        if (indexMode == INDEX_MODE_SYNC)
            throw new XEPException("Unable to stop async indexing: event created with synchronous indexing option selected.");

        if (asyncIndexingCheck())
            persister.callApiXEP("StopIndexing", persister.getCOSClassName(clazz));
    }

    /**
     * Waits up to the given timeout for asynchronous indexing of this
     * event's class to finish. Returns true if it finished, false otherwise.
     * Returns true at once if asynchronous indexing does not apply.
     */
    public final synchronized boolean waitForIndexing(int timeout) {
        if (indexMode == INDEX_MODE_SYNC)
            throw new XEPException("Unable to get status of async indexing: event created with synchronous indexing option selected.");

        if (asyncIndexingCheck()) {
            // The function's result is compared with the string "0": "0" gives false and any other
            // value gives true.
            return !persister.callFunction("WaitForIndexing", "%apiXEP",
                                           new Object[]{persister.getCOSClassName(clazz),
                                                        timeout}).equals("0");
        } else {
            return true; // asynchronous indexing not applicable
        }
    }

    /**
     * Has three paths. User keys without a generated field go either to insertObject with an id
     * list or straight to ^global("k1",...). Otherwise insertObject or setData returns an id,
     * which is copied into the generated key field when there is one.
     */
    private long writeObject(Object object, ClassInfo classInfo) {
        CacheListBuilder vList = Serializer.writeObject(this, persister, object, classInfo);

        long retVal = 0L;

        if ((classInfo.idKeys != null) && (classInfo.generatedKeyField == null)) {
            Object idValues[] = getIdValues(object, classInfo, false);

            // Synchronous indexing with indexes needs the server-side insert so the indexes are
            // updated. Without that, the record is written directly under the quoted key
            // subscripts.
            if ((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0)) {
                CacheListBuilder idList = persister.getVList();
                for (Object idValue : idValues) {
                    try {
                        idList.setObject(idValue);
                    } catch (SQLException e) {
                        throw new XEPException(e);
                    }
                }
                persister.insertObject(classInfo.cosClassName, idList.getData(), vList.getData());
                persister.recycleVList(idList);
            } else
                setData(classInfo, vList.getData(), vList.getLength(), idValues);
        } else {
            // In synchronous mode a generated key also forces insertObject, even with no indexes,
            // because the new id comes back from that call. In the async modes setData returns the
            // id when a generated key field exists.
            if ((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0 || classInfo.generatedKeyField != null))
                retVal = persister.insertObject(classInfo.cosClassName, vList.getData());
            else
                retVal = setData(classInfo, vList.getData(), vList.getLength());

            if (classInfo.generatedKeyField != null) {
                try {
                    // The long result is boxed and set by reflection, and any failure is wrapped
                    // in XEPException.
                    classInfo.generatedKeyField.set(object, retVal);
                } catch (Exception ex) {
                    throw new XEPException(ex);
                }
            }
        }

        persister.recycleVList(vList);
        return retVal;
    }

    final Object readObject(String idKey) {
        // Splitting on "||" reverses buildIdKey, so each key part becomes its own subscript.
        String[] subscripts = idKey.split("\\|\\|");

        ClassInfo classInfo = persister.getClassInfo(clazz);

        return Deserializer.readObject(this, persister, classInfo, getData(classInfo, subscripts), subscripts);
    }

    final void deleteObject(String id) {
        // The id goes to the server as given: a decimal string for the long overloads, or the
        // "||"-joined key for the array overloads.
        persister.callApiXEP("DeleteObject", persister.getCOSClassName(clazz), id);
    }

    final void updateObject(String id, Object object) {
        ClassInfo classInfo = persister.getClassInfo(clazz);

        // The object is serialized with this event's class info, not with its runtime class.
        CacheListBuilder vList = Serializer.writeObject(this, persister, object, classInfo);

        persister.callApiXEP("UpdateObject", classInfo.cosClassName, id, vList.getData());

        persister.recycleVList(vList);
    }

    private static CacheListReader getData(EventPersister persister, ClassInfo classInfo, long id) {
        // Numeric ids go in unquoted, as in ^g(5), whereas the Object[] form quotes each key, as
        // in ^g("5").
        return getData(persister, classInfo.globalName, Long.toString(id));
    }

    public CacheListReader getData(ClassInfo classInfo, Object[] ids) {
        return getData(persister, classInfo.globalName, getIdKeysAsString(ids));
    }

    public boolean exists(ClassInfo classInfo, Object[] ids) {
        // Builds a reference such as ^g("7","a") from the id values. The method returns true only
        // when the call's result is 1.
        byte[] globalBytes = ('^' + classInfo.globalName + '(' + getIdKeysAsString(ids) + ')').getBytes();

        synchronized (persister) {                                 // use a synchronized block to ensure only one thread at a time can access the global buffer
            System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytes.length); // copy data into global buffer
            // The name's length is passed both as the total and as the name length, since no
            // record data follows it.
            persister.writeHeader((byte) 69, globalBytes.length, globalBytes.length, 0);

            try {
                return persister.xepCallError(persister.buffer, globalBytes.length) == 1;
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * A null idKeys stores the record under the bare global name with no subscript.
     */
    public void setData(ClassInfo classInfo, byte[] data, int length, Object[] idKeys) {
        if (idKeys != null)
            store(persister, classInfo.globalName, getIdKeysAsString(idKeys), data, length);
        else
            store(classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length, persister);
    }

    /**
     * Returns the id from the call when a generated key field exists, otherwise 0, since the plain
     * store reads no reply.
     */
    private long setData(ClassInfo classInfo, byte[] data, int length) {
        if (classInfo.generatedKeyField != null)
            return store(persister, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length);
        else {
            store(classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length, persister);
            return 0L;
        }
    }

    /**
     * This and the next two overloads share a layout: reference bytes, then record bytes, starting
     * at buffer offset 14. They differ in the header code and in whether a reply is read. This one
     * reads none.
     */
    static void store(byte[] globalBytes, int globalBytesLength, byte[] data, int dataLength, EventPersister persister) {
        // For example, a 10-byte reference and a 50-byte record give a totalLength of 60.
        final int totalLength = dataLength + globalBytesLength;

        synchronized (persister) {
            System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
            System.arraycopy(data, 0, persister.buffer, globalBytesLength + 14, dataLength);

            persister.writeHeader((byte) 83, totalLength, globalBytesLength, dataLength);

            try {
                persister.xepCall(persister.buffer, totalLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Same layout as the plain store, but it reads a long from the reply through asLong. The
     * generated-key paths use that long as the new id.
     */
    static long store(EventPersister persister, byte[] globalBytes, int globalBytesLength, byte[] data,
                      int dataLength) {
        final int totalLength = dataLength + globalBytesLength;

        synchronized (persister) {
            System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
            System.arraycopy(data, 0, persister.buffer, globalBytesLength + 14, dataLength);

            persister.writeHeader((byte) 75, totalLength, globalBytesLength, dataLength);

            try {
                return asLong(persister, persister.xepCallReturn(persister.buffer, totalLength));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Wraps the id in a reference such as ^g("7") before sending it. The id string must already be
     * in subscript form.
     */
    static void store(EventPersister persister, String global, String id, byte[] data, int dataLength) {
        // create global name
        byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();
        final int globalBytesLength = globalBytes.length;
        final int totalLength = dataLength + globalBytesLength;

        synchronized (persister) {
            System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);
            System.arraycopy(data, 0, persister.buffer, globalBytesLength + 14, dataLength);

            persister.writeHeader((byte) 73, totalLength, globalBytesLength, dataLength);
            try {
                persister.xepCall(persister.buffer, totalLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Sends a list of 3, the class name, the id, a length and the data, and returns the reply
     * converted by asString.
     */
    static String update(EventPersister persister, String className, String id, int length, byte[] data) {
        CacheListBuilder vList = persister.getVList();
        try {
            vList.set(3);
            vList.set(className);
            vList.set(id);
            vList.set(length);
            vList.set(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        final int vListLength = vList.getLength();

        synchronized (persister) {
            persister.writeHeader((byte) 70, vListLength, 7, 0);

            // The list is copied into the shared buffer before it is recycled, because once
            // recycled it may be handed out to another caller.
            System.arraycopy(vList.getData(), 0, persister.buffer, 14, vListLength);

            persister.recycleVList(vList);                         // do this so vList is available to other recycling operations

            try {
                return asString(persister, persister.xepCallReturn(persister.buffer, vListLength));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * The lock on persister is held until the reply reader is returned, so no other thread can
     * overwrite the shared buffer during the call.
     */
    static CacheListReader getData(EventPersister persister, String global, String id) {


        byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();

        synchronized (persister) {
            System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytes.length);

            persister.writeHeader((byte) 79, globalBytes.length, globalBytes.length, 0);

            try {
                return persister.xepCallReturn(persister.buffer, globalBytes.length);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * ids[i] is written to objects[i], so the positions in dataList must match the positions in
     * the array.
     */
    long[] setDataBulk(ClassInfo classInfo, Object objects[], List<byte[]> dataList) {
        long[] ids = bulkStore(persister, classInfo.globalNameAsBytes, dataList);
        setGeneratedKeys(classInfo, objects, ids);
        return ids;
    }

    /**
     * Makes one keyed write per object, pairing objects[i] with dataList.get(i) and the id values
     * read from that object.
     */
    private void setDataBulkIdsAsync(ClassInfo classInfo, Object objects[], List<byte[]> dataList) {
        for (int i = 0; i < objects.length; i++) {
            byte[] data;

            Object object = objects[i];

            if ((classInfo == null) || (classInfo.clazz != object.getClass()))
                classInfo = persister.getClassInfo(object.getClass());

            data = dataList.get(i);

            setData(classInfo, data, data.length, getIdValues(object, classInfo, false));
        }
    }

    /**
     * Only Integer, Long and String are accepted as key components.
     */
    private static boolean isValidId(Class type) {
        return ((type == Integer.class) || (type == Long.class) || (type == String.class));
    }

    /**
     * A null or unsupported component throws before anything is sent. An empty array gives "".
     */
    private static String buildIdKey(Object[] idKeys) {
        String sid = "";
        for (int i = 0; i < idKeys.length; i++) {
            Object idKey = idKeys[i];
            if (idKey == null)
                throw new XEPException("IDKEY component cannot be null.");
            if (!isValidId(idKey.getClass()))
                throw new XEPException("Invalid IDKEY field type: " + idKey.getClass() + ".");
            sid += idKeys[i].toString();

            if (i != (idKeys.length - 1))
                sid += "||";
        }
        return sid;
    }

    /**
     * True when there are no id keys, or the key is generated and there are indexes. False when
     * there are id keys but no indexes. User-defined keys with indexes throw.
     */
    private boolean asyncIndexingCheck() {
        final ClassInfo classInfo = persister.getClassInfo(clazz);

        // no id keys, return OK
        if (classInfo.idKeys == null)
            return true;

            // if no indices, indexing is irrelevant so return false
        else {
            if (classInfo.indexCount == 0)
                return false;
            else if (classInfo.generatedKeyField != null)
                return true;
            else
                throw new XEPException("Asynchronous indexing not supported in conjunction with use of user defined id keys. Use synchronous indexing instead.");
        }
    }

    public final boolean skipCollections() {
        return ((fetchLevel == FETCH_LEVEL_DATATYPES_ONLY) || (fetchLevel == FETCH_LEVEL_NO_COLLECTIONS));
    }

    public final boolean skipObjects() {
        return ((fetchLevel == FETCH_LEVEL_DATATYPES_ONLY) || (fetchLevel == FETCH_LEVEL_NO_OBJECT_TYPES));
    }

    public final boolean skipArrays() {
        return ((fetchLevel == FETCH_LEVEL_DATATYPES_ONLY) || (fetchLevel == FETCH_LEVEL_NO_ARRAY_TYPES));
    }

    /**
     * Applies the same key rules as asyncIndexingCheck, except that id keys with no indexes make
     * it return quietly instead of being reported.
     */
    private void initIndexing() {
        final ClassInfo classInfo = persister.getClassInfo(clazz);

        // id keys present: nothing to do without indices, user defined keys are not supported
        if (classInfo.idKeys != null) {
            if (classInfo.indexCount == 0)
                return;
            else if (classInfo.generatedKeyField == null)
                throw new XEPException("Asynchronous indexing not supported in conjunction with use of user defined id keys. Use synchronous indexing instead.");
        }

        if (indexMode == INDEX_MODE_ASYNC_ON)
            persister.callApiXEP("StartIndexing", persister.getCOSClassName(clazz));
        else
            persister.callApiXEP("StopIndexing", persister.getCOSClassName(clazz));
    }

    /**
     * Holds the persister lock for the whole run, including the wait for serializers, because it
     * builds the block directly in the shared buffer. Each record is laid out as an optional
     * 4-byte key length and key (user keys only), then a 4-byte data length and the data.
     */
    public void runBulkStoreTask(int idKeyType, ClassInfo classInfo, int objectCount) throws Exception {
        int count = 0;
        int offset = 0;

        byte[] classNameBytes = classInfo.cosClassName.getBytes();

        int classNameLength = classNameBytes.length;

        synchronized (persister) {
            // Bulk blocks start at offset 0 with the class name's length and bytes, unlike
            // single-record calls, which start at 14. flushBuffer rewrites the same prefix.
            offset = persister.set4ByteInt(classNameLength, offset);
            System.arraycopy(classNameBytes, 0, persister.buffer, offset, classNameLength);  // copy the class name
            offset += classNameLength;

            if ((idKeyType & USER_KEYS) != 0) {
                // Busy-waits until every serializer has added its record. An interrupt from
                // shutdownNow ends the wait with InterruptedException.
                while (parallelInsertMap.size() != objectCount)
                    if (Thread.interrupted()) // ensure all other threads have finished writing  to the map
                        throw new InterruptedException();

                // Records are written in the map's iteration order, not array order, which is
                // acceptable because each one carries its own key.
                for (Object object : parallelInsertMap.keySet()) {
                    byte[] data = parallelInsertMap.get(object);

                    if (data.length != 0) {
                        count++;
                        // An idKeyType of exactly USER_KEYS (1) uses the quoted comma list. User
                        // keys with UPDATE_INDEXES (5) use the "||"-joined form.
                        if (idKeyType == USER_KEYS)
                            offset = writeIdKeys(persister, getIdValues(object, classInfo, false), offset);
                        else
                            offset = writeIdKeysAsDelimitedString(persister, getIdValues(object, classInfo, false), offset);


                        int len = data.length;
                        offset = persister.set4ByteInt(len, offset);
                        System.arraycopy(data, 0, persister.buffer, offset, len);
                        offset += len;

                        if (offset > MAX_BUFFER_SIZE) {
                            offset = flushBuffer(count, offset, idKeyType, classNameBytes, classNameLength);
                            // After a flush the offset sits just past the class-name prefix, and
                            // the count restarts for the next block.
                            count = 0;
                        }
                    }
                }
            } else
                for (int j = 0; j < objectCount; j++) {
                    // take blocks until a serializer has queued the next item; exactly objectCount
                    // items are expected. Only the records written are counted.
                    byte[] data = parallelInsertQueue.take();

                    if (data.length != 0) {
                        count++;
                        int len = data.length;
                        offset = persister.set4ByteInt(len, offset);
                        System.arraycopy(data, 0, persister.buffer, offset, len);
                        offset += len;
                    }


                    if (offset > MAX_BUFFER_SIZE) {
                        offset = flushBuffer(count, offset, idKeyType, classNameBytes, classNameLength);
                        count = 0;
                    }
                }

            // The offset is never 0 here because the prefix is always written, so a final
            // bulkStore is sent even when it carries no records.
            if (offset > 0)
                persister.bulkStore(count, offset, idKeyType);
        }
    }

    /**
     * Works through the array in order, waiting for each object's record, and then writes it with
     * the same three-way choice as writeObject.
     */
    public void runStoreTask(Object[] objects, ClassInfo classInfo) throws Exception {


        for (Object object : objects) {

            // Spins until a serializer has put this object's record into the map.
            byte[] data;
            while ((data = parallelInsertMap.get(object)) == null)
                if (Thread.interrupted())
                    throw new InterruptedException();


            // This branch covers classes with no id keys and classes whose key is generated. Both
            // may need an id copied back into the object.
            if ((classInfo.idKeys == null) || (classInfo.generatedKeyField != null)) {
                long retVal;
                if ((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0))
                    retVal = persister.insertObject(classInfo.cosClassName, data);
                else
                    retVal = setData(classInfo, data, data.length);

                if (classInfo.generatedKeyField != null) {
                    try {
                        classInfo.generatedKeyField.set(object, retVal);
                    } catch (Exception ex) {
                        throw new XEPException(ex);
                    }
                }
            } else {
                Object idValues[] = getIdValues(object, classInfo, false);

                if ((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0)) {
                    CacheListBuilder idList = persister.getVList();
                    for (Object idValue : idValues) {
                        idList.setObject(idValue);
                    }
                    persister.insertObject(classInfo.cosClassName, idList.getData(), data);
                    persister.recycleVList(idList);
                } else
                    setData(classInfo, data, data.length, idValues);
            }
        }
    }

    /**
     * Serializes objects[start..end] inclusive, and does nothing when start is greater than end. A
     * null element throws, which fails this task's future.
     */
    public final void runSerializeTask(Object[] objects, ClassInfo classInfo, int start, int end) throws InterruptedException {
        CacheListBuilder vList = persister.getVList();

        for (int i = start; i <= end; i++) {

            if (objects[i] == null)
                throw new XEPException("Cannot store null object: object # " + i + " is null.");

            Serializer.writeObject(this, persister, objects[i], classInfo, vList);

            // The queue is used when it is set (it feeds BulkStoreTask), and the map otherwise.
            if (parallelInsertQueue != null)
                parallelInsertQueue.put(vList.getData());
            else
                parallelInsertMap.put(objects[i], vList.getData());  // used if user keys present or in full mode

            vList.clearList();
        }
        persister.recycleVList(vList);
    }

    /**
     * With synchronous indexes, each object gets its own insertObject call using the shared id
     * list, which is cleared each time. Otherwise each record is written directly under its keys.
     */
    private void setDataBulkIds(ClassInfo classInfo, Object objects[], List<byte[]> dataList) {
        int len = objects.length;

        if ((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0)) {

            CacheListBuilder idList = persister.getVList();
            for (int i = 0; i < len; i++) {
                Object object = objects[i];

                if (classInfo.clazz != object.getClass())
                    classInfo = persister.getClassInfo(object.getClass());


                Object[] idValues = getIdValues(object, classInfo, false);
                idList.clearList();

                for (Object idValue : idValues) {
                    try {
                        idList.setObject(idValue);
                    } catch (SQLException e) {
                        throw new XEPException(e);
                    }
                }

                persister.insertObject(classInfo.cosClassName, idList.getData(), dataList.get(i));
            }

            persister.recycleVList(idList);
        } else
            setDataBulkIdsAsync(classInfo, objects, dataList);
    }

    /**
     * Nothing is set when there is no generated key field. Otherwise ids[i] goes into objects[i].
     */
    private void setGeneratedKeys(ClassInfo classInfo, Object[] objects, long[] ids) {
        if (classInfo.generatedKeyField != null)                        // set the generated values in the objects corresponding to the key field
            for (int i = 0; i < ids.length; i++) {
                try {
                    classInfo.generatedKeyField.set(objects[i], ids[i]);
                } catch (Exception ex) {
                    throw new XEPException(ex);
                }
            }
    }

    /**
     * The acn value goes in the header's last argument. Reply chunks are split into records
     * numbered in order, and then decoded in parallel.
     */
    Object[] bulkFetch(int acn, String sqlText, Object[] parameters, int splitFactor) {

        ClassInfo classInfo = persister.getClassInfo(clazz);

        parallelFetchResults = new ConcurrentSkipListMap<Integer, Object>();
        parallelFetchMap = new ConcurrentSkipListMap<Integer, byte[]>();

        CacheListBuilder vList = persister.getVList();

        int j = 0;

        try {

            synchronized (persister) {
                // Returns the length of the marshalled class name and parameters, already copied
                // to buffer offset 14.
                int length = writeParameters(classInfo.cosClassName, parameters);

                persister.writeHeader((byte) 87, length, 0, acn);

                List<byte[]> results = persister.xepCallReturnListByteArrays(persister.buffer, length);

                for (byte[] chunk : results) {
                    vList.append(chunk);

                    // j carries on across chunks, so positions are global: chunks of 3 and 2
                    // records give keys 0 to 4.
                    while (!vList.atEnd()) {
                        parallelFetchMap.put(j, vList.getBytes());
                        j++;
                    }
                    vList.clearList();
                }
            }

            // An empty result still returns a typed array, of length 0.
            if (parallelFetchMap.isEmpty())
                return (Object[]) Array.newInstance(clazz, 0);

            persister.recycleVList(vList);


            return getAllParallel(classInfo, splitFactor);


        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }

    // write the required function components to the global buffer using the VList
    private int writeParameters(String className, Object[] parameters) {
        CacheListBuilder vList = persister.getVList();

        try {
            vList.set(className);
        } catch (SQLException e) {
            throw new XEPException(e);
        }
        return marshalParameters(vList, parameters);
    }

    // Internal method - serialize parameters into a VList.
    private int marshalParameters(CacheListBuilder vList, Object[] parameterArray) {
        // Trailing nulls are dropped, so the count sent is the size of the filtered list, not the
        // array length.
        List<Object> parameters = checkParameters(parameterArray);

        int len = 0;
        try {
            vList.set(parameters.size());
            for (Object parameter : parameters) {
                vList.setObject(parameter);
            }
            len = vList.getLength();
            vList.copyData(persister.buffer, 14);
        } catch (SQLException e) {
            throw new XEPException(e);
        }
        persister.recycleVList(vList);
        return len;
    }

    /**
     * For example, {1, "", null} gives [1, null], {null, 2} throws, and a null array gives an
     * empty list.
     */
    private static List<Object> checkParameters(Object[] parameters) {
        List<Object> parameterList = new ArrayList<Object>();
        if (parameters == null) {
            return parameterList;
        }
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == null) {
                for (int j = i + 1; j < parameters.length; j++) {
                    if (parameters[j] != null) {
                        throw new XEPException("Cannot pass a non-null argument to the right of a null argument.");
                    }
                }
            } else if (parameters[i] instanceof String && ((String) parameters[i]).equals(""))
                // To distinguish null from an empty string
                parameterList.add(null);
            else
                parameterList.add(parameters[i]);
        }
        return parameterList;
    }

    /**
     * There are splitFactor - 1 batches of size / splitFactor records, plus a remainder batch. For
     * 10 records and splitFactor 3 that is 0-2 and 3-5, then 6-9.
     */
    private Object[] getAllParallel(ClassInfo classInfo, int splitFactor) {
        executor = Executors.newCachedThreadPool();

        int size = parallelFetchMap.size();
        tasks = new ArrayList<Callable<Object>>();

        try {


            int batchSize = size / splitFactor;

            int start = 0;
            int end = batchSize - 1;

            for (int i = 0; i < (splitFactor - 1); i++) { //all the even batches
                tasks.add(Executors.callable(new BulkFetchTask(this, classInfo, start, end)));
                start = end + 1;
                end = start + batchSize - 1;
            }
            if (start < size) //does the last odd sized batch
                tasks.add(Executors.callable(new BulkFetchTask(this, classInfo, start, size - 1)));

            // This blocks until every batch task has finished.
            executor.invokeAll(tasks);

            // The result array has the class's own element type and is sized by the number of
            // decoded objects.
            Object[] results = (Object[]) Array.newInstance(classInfo.clazz, parallelFetchResults.size());

            parallelFetchResults.values().toArray(results);

            return results;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new XEPException(ex);
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Sends the current block with its record count, then rewrites the class-name prefix at offset
     * 0. It returns the offset just after the prefix.
     */
    int flushBuffer(int count, int offset, final int idKeyType, final byte[] classNameBytes, final int classNameLength) {

        persister.bulkStore(count, offset, idKeyType);

        offset = 0;

        offset = persister.set4ByteInt(classNameLength, offset);
        System.arraycopy(classNameBytes, 0, persister.buffer, offset, classNameLength);

        return offset + classNameLength;
    }

    /**
     * Decodes positions start..end inclusive, each into a newly created instance, using one reused
     * builder per task.
     */
    public void runBulkFetchTask(ClassInfo classInfo, int start, int end) throws
            Exception {
        CacheListBuilder vList = persister.getVList();
        for (int i = start; i <= end; i++) {
            vList.clearList();
            vList.append(parallelFetchMap.get(i));
            CacheListReader reader = new CacheListReader(vList);
            parallelFetchResults.put(i, Deserializer.readObject(this, persister, classInfo, reader, Deserializer.createObject(persister, classInfo.clazz)));
        }
        persister.recycleVList(vList);

    }

    /**
     * Builds bulk blocks on the calling thread while holding the persister lock, flushing whenever
     * MAX_BUFFER_SIZE is passed.
     */
    private void bulkStore(Object[] objects) {
        ClassInfo classInfo = persister.getClassInfo(clazz);

        int idKeyType = NO_ID_KEYS;

        if (classInfo.generatedKeyField != null)
            idKeyType = GENERATED_KEYS;
        else if (classInfo.idKeys != null)
            idKeyType = USER_KEYS;

        // For example, a generated key (2) with synchronous indexes becomes 6.
        if ((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0))
            idKeyType += UPDATE_INDEXES;

        if (objects == null)
            throw new XEPException("Cannot store null object array.");

        int offset = 0;
        int count = 0;

        CacheListBuilder vList = persister.getVList();
        byte[] classNameBytes = classInfo.cosClassName.getBytes();

        int classNameLength = classNameBytes.length;

        synchronized (persister) {

            offset = persister.set4ByteInt(classNameLength, offset);

            System.arraycopy(classNameBytes, 0, persister.buffer, offset, classNameLength);  // copy the class name
            offset += classNameLength;


            for (int i = 0; i < objects.length; i++) {

                Object object = objects[i];
                if (object == null)
                    throw new XEPException("Cannot store null object: object # " + i + " is null.");

                if ((classInfo == null) || (classInfo.clazz != object.getClass()))
                    classInfo = persister.getClassInfo(object.getClass());


                Serializer.writeObject(this, persister, object, classInfo, vList);

                int len = vList.getLength();
                // Objects that serialize to nothing are skipped and not counted.
                if (len != 0) {

                    if ((idKeyType & USER_KEYS) != 0) {
                        String idStr;

                        // For keys {7, "a"}, type 1 gives "7","a" with each part in quotes, while
                        // type 5 gives 7||a.
                        if (idKeyType == USER_KEYS)
                            idStr = getIdKeysAsString(getIdValues(object, classInfo, false));
                        else
                            idStr = getIdKeysAsDelimitedString(getIdValues(object, classInfo, false));

                        byte[] idBytes = idStr.getBytes();
                        int cidLen = idBytes.length;
                        offset = persister.set4ByteInt(cidLen, offset);
                        System.arraycopy(idBytes, 0, persister.buffer, offset, cidLen);
                        offset += cidLen;
                    }

                    offset = persister.set4ByteInt(len, offset);
                    System.arraycopy(vList.getData(), 0, persister.buffer, offset, len);
                    offset += len;
                    count++;

                    if (offset > MAX_BUFFER_SIZE) {
                        offset = flushBuffer(count, offset, idKeyType, classNameBytes, classNameLength);
                        count = 0;
                    }
                }
                vList.clearList();
            }

            persister.recycleVList(vList);                         // do this so vList is available to other recycling operations

            if (offset > 0)                                                         // process the bulk store
                persister.bulkStore(count, offset, idKeyType);
        }
    }

    /**
     * A splitFactor of 1 falls back to the serial path. Otherwise there are splitFactor - 1
     * batches of objects.length / (splitFactor - 1) plus a remainder: 10 objects with splitFactor
     * 4 give 0-2, 3-5, 6-8 and 9-9, then BulkStoreTask.
     */
    private void bulkStore(Object[] objects, int splitFactor) {
        if (splitFactor == 1)
            bulkStore(objects);
        else {

            int start = 0;
            int batchSize = objects.length / (splitFactor - 1);
            int end = batchSize - 1;

            ClassInfo classInfo = persister.getClassInfo(clazz);

            int idKeyType = NO_ID_KEYS;

            if (classInfo.generatedKeyField != null)
                idKeyType = GENERATED_KEYS;
            else if (classInfo.idKeys != null)
                idKeyType = USER_KEYS;

            if ((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0))
                idKeyType += UPDATE_INDEXES;

            executor = Executors.newCachedThreadPool();

            tasks = new ArrayList<Callable<Object>>();

            // User keys need the object to compute the key, so records go into the map. Otherwise
            // an ordered queue is enough.
            if ((idKeyType & USER_KEYS) != 0)
                parallelInsertMap = new ConcurrentHashMap<Object, byte[]>(objects.length);
            else
                parallelInsertQueue = new ArrayBlockingQueue<byte[]>(objects.length);

            try {
                for (int i = 0; i < (splitFactor - 1); i++) {
                    tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, end)));
                    start = end + 1;
                    end = start + batchSize - 1;
                }
                if (start < objects.length)
                    tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, objects.length - 1)));
                // BulkStoreTask is told to expect objects.length records, whether they are counted
                // in the map or taken from the queue.
                tasks.add(Executors.callable(new BulkStoreTask(this, classInfo, idKeyType, objects.length)));

                invokeAll(tasks);
            } catch (XEPException ex) {
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new XEPException(ex);
            } finally {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Runs the tasks and waits for each in turn. The first to fail stops the others (shutdownNow
     * interrupts a store task still waiting for records) and its exception is thrown once they
     * have ended.
     */
    private void invokeAll(List<Callable<Object>> tasks) throws InterruptedException {
        // Every task is submitted before any is awaited, so serializers and the store task run at
        // the same time.
        List<Future<Object>> futures = new ArrayList<Future<Object>>();
        for (Callable<Object> task : tasks)
            futures.add(executor.submit(task));
        try {
            for (Future<Object> future : futures)
                future.get();
        } catch (ExecutionException ex) {
            executor.shutdownNow();
            // Waits up to one minute for the interrupted tasks before throwing the failing task's
            // cause.
            executor.awaitTermination(1, TimeUnit.MINUTES);
            if (ex.getCause() instanceof XEPException)
                throw (XEPException) ex.getCause();
            throw new XEPException(ex.getCause());
        }
    }

    /**
     * Quotes each key and doubles any embedded quote, so {7, ab"c} becomes "7","ab""c" with each
     * part in quotes. At least one key is required, because the last element is always read.
     */
    private static String getIdKeysAsString(Object[] idKeys) {
        String str = "";

        for (int i = 0; i < (idKeys.length - 1); i++)
            str += "\"" + idKeys[i].toString().replace("\"", "\"\"") + "\",";

        str += "\"" + idKeys[idKeys.length - 1].toString().replace("\"", "\"\"") + "\"";

        return str;
    }

    /**
     * Joins the keys with "||" and no quoting, so {7, "x"} becomes 7||x. At least one key is
     * required.
     */
    private static String getIdKeysAsDelimitedString(Object[] idKeys) {
        String str = "";

        for (int i = 0; i < (idKeys.length - 1); i++)
            str += idKeys[i].toString() + "||";

        str += idKeys[idKeys.length - 1].toString();

        return str;
    }

    /**
     * Reserves 4 bytes for the length, writes the keys in quoted form, then fills in the length.
     * For {7, ab"c}, "7", takes 4 bytes and "ab""c" takes 7, so totalLen is 11.
     */
    static int writeIdKeys(EventPersister persister, Object[] idKeys, int offset) {
        final int lenOffset = offset;
        offset += 4;
        int totalLen = 0;


        for (int i = 0; i < idKeys.length; i++) {

            persister.buffer[offset] = '"';                                                  // open quote for key

            byte[] currentKey = idKeys[i].toString().replace("\"", "\"\"").getBytes();
            final int currentKeyLength = currentKey.length;

            System.arraycopy(currentKey, 0, persister.buffer, offset + 1, currentKeyLength);
            persister.buffer[offset + currentKeyLength + 1] = '"';                           // close quote for key

            if (i != (idKeys.length - 1)) {                                                  // if not last key, add comma
                persister.buffer[offset + currentKeyLength + 2] = ',';
                offset = offset + currentKeyLength + 3;
                totalLen = totalLen + currentKeyLength + 3;
            } else {
                offset = offset + currentKeyLength + 2;
                totalLen = totalLen + currentKeyLength + 2;
            }
        }

        persister.set4ByteInt(totalLen, lenOffset);     // set the value of the preceding 4 bytes to the length of the key set

        return offset;
    }

    /**
     * Same length-prefix scheme as writeIdKeys, without quotes: {7, "x"} writes 7||x with a length
     * of 4.
     */
    static int writeIdKeysAsDelimitedString(EventPersister persister, Object[] idKeys, int offset) {
        final int lenOffset = offset;
        offset += 4;
        int totalLen = 0;

        for (int i = 0; i < idKeys.length; i++) {

            byte[] currentKey = idKeys[i].toString().getBytes();
            final int currentKeyLength = currentKey.length;

            System.arraycopy(currentKey, 0, persister.buffer, offset, currentKeyLength);

            if (i != (idKeys.length - 1)) {
                persister.buffer[offset + currentKeyLength] = '|';
                persister.buffer[offset + currentKeyLength + 1] = '|';
                offset = offset + currentKeyLength + 2;
                totalLen = totalLen + currentKeyLength + 2;
            } else {
                offset += currentKeyLength;
                totalLen += currentKeyLength;
            }
        }

        persister.set4ByteInt(totalLen, lenOffset);

        return offset;
    }

    /**
     * Sends the global name followed by each record as a 4-byte length and its data, starting at
     * offset 14. The reply holds the first and last generated ids.
     */
    private static long[] bulkStore(EventPersister persister, byte[] globalBytes, List<byte[]> dataList) {
        final int count = dataList.size();
        final int globalBytesLength = globalBytes.length;

        synchronized (persister) {
            System.arraycopy(globalBytes, 0, persister.buffer, 14, globalBytesLength);  // copy the global name
            int offset = globalBytesLength + 14;

            for (int i = 0; i < count; i++) {
                byte[] data = dataList.get(i);
                final int dataLen = data.length;

                // The argument order here is offset first, then value, which is the reverse of
                // set4ByteInt.
                persister.write4ByteInt(offset, dataLen);    // write the length of the data item into the buffer
                System.arraycopy(data, 0, persister.buffer, offset + 4, dataLen);
                offset = offset + dataLen + 4;
            }

            persister.writeHeader((byte) 66, offset + 14, globalBytesLength, count);

            try {

                CacheListReader result = persister.xepCallReturn(persister.buffer, offset + 14);

                long first = result.getLong();

                long last = result.getLong();

                // The ids must form one consecutive range that matches the record count.
                if ((last - first + 1) != count)
                    throw new XEPException("Error storing data.");

                long[] ids = new long[count];

                ids[0] = first;

                if (count == 1)
                    return ids;

                ids[count - 1] = last;

                // For example, first 101, last 103 and count 3 give [101, 102, 103].
                for (int i = 1; i < count - 1; i++)
                    ids[i] = first + i;

                return ids;

            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }


    /**
     * Reads one long from the reply, and a read failure is wrapped in XEPException.
     */
    private static long asLong(EventPersister persister, CacheListReader vList) {
        long value;

        try {
            value = vList.getLong();
        } catch (SQLException e) {
            throw new XEPException(e);
        }

        return value;
    }


    /**
     * Maps a null string to "" and an empty string to null, and returns any other value unchanged.
     */
    private static String asString(EventPersister persister, CacheListReader vList) {
        String str;

        try {
            str = vList.getString();
        } catch (SQLException e) {
            throw new XEPException(e);
        }

        if (str == null)
            return "";

        if (str.equals(""))
            return null;
        else
            return str;
    }

    /**
     * A non-flat class whose superclass is not Object gets its simple class name as an extra last
     * component when simple is false. For example, id 5 on a subclass Dog gives [5, "Dog"].
     */
    public static Object[] getIdValues(Object object, ClassInfo classInfo, boolean simple) {
        try {
            Class clazz = classInfo.clazz;

            FieldInfo[] idKeys = classInfo.idKeys;
            Object[] idValues;

            if (classInfo.flat || simple || (clazz.getSuperclass() == Object.class)) {
                idValues = new Object[idKeys.length];

                for (int i = 0; i < idKeys.length; i++)
                    idValues[i] = idKeys[i].field.get(object);
            } else {
                idValues = new Object[idKeys.length + 1];

                for (int i = 0; i < idKeys.length; i++)
                    idValues[i] = idKeys[i].field.get(object);

                idValues[idKeys.length] = clazz.getSimpleName();

            }

            return idValues;
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
}
