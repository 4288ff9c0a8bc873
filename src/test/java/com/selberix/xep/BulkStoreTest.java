/*
 * Checks against the server, through the persister inherited from ServerTest, that storing arrays
 * sequentially with store and in slices with parallelStore writes each object once and reads it
 * back. The classes cover a compound key, a server-generated key, no key and a full-mode subclass.
 * Each test imports the schema in flat or full mode before getting its Event. The extent is
 * deleted between parallel runs, so ids are expected to start at 1 again. A null element must fail
 * with the same message on both paths and leave no store threads running.
 */
package com.selberix.xep;

import com.selberix.xep.annotations.Id;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class BulkStoreTest extends ServerTest {
    static final String PREFIX = "com.selberix.xep.BulkStoreTest";
    static final int COUNT = 300;

    public static class Keyed { @Id String code; @Id int part; String label; }

    /**
     * The server assigns id; the tests expect 1, 2, ... in store order.
     */
    public static class Generated { @Id(generated = true) long id; String label; }

    public static class Plain { String label; }

    /**
     * Inherits Keyed's key fields and adds one of its own; it is imported only in full mode.
     */
    public static class Special extends Keyed { int level; }

    /**
     * Builds COUNT objects labelled "n0" to "n299". Keyed objects also get code "c"+i and part i %
     * 3, so object 4 has key {"c4", 1}. Array.newInstance makes an array of the exact class, as
     * store receives from a typed array.
     */
    static Object[] make(Class clazz) throws Exception {
        Object[] objects = (Object[]) java.lang.reflect.Array.newInstance(clazz, COUNT);
        for (int i = 0; i < COUNT; i++) {
            objects[i] = clazz.getDeclaredConstructor().newInstance();
            clazz.getDeclaredField("label").set(objects[i], "n" + i);
            if (clazz == Keyed.class) {
                ((Keyed) objects[i]).code = "c" + i;
                ((Keyed) objects[i]).part = i % 3;
            }
        }
        return objects;
    }

    /** Labels of the objects stored under ids 1, 2, ... until the first id that holds none. */
    static Set<String> labelsById(Event event) throws Exception {
        Set<String> labels = new HashSet<>();
        Object o;
        // Stops at the first id that returns null. The assert on add fails when a label repeats,
        // which catches an object stored twice.
        for (long id = 1; (o = event.getObject(id)) != null; id++)
            assertEquals(true, labels.add((String) o.getClass().getDeclaredField("label").get(o)));
        return labels;
    }

    static void assertEachKeyedReadsBack(Event event, Object[] objects) {
        for (Object o : objects) {
            Keyed k = (Keyed) o;
            // Reads each object by its compound key {code, part} and compares the label.
            assertEquals(k.label, ((Keyed) event.getObject(new Object[]{k.code, k.part})).label);
        }
    }

    static Set<String> labels(Object[] objects) throws Exception {
        Set<String> labels = new HashSet<>();
        for (Object o : objects)
            labels.add((String) o.getClass().getDeclaredField("label").get(o));
        return labels;
    }

    /**
     * The schema is imported, flat or full, before the Event is fetched.
     */
    Event event(Class clazz, boolean flat) {
        String name = clazz.getName();
        if (flat)
            persister.importSchema(name);
        else
            persister.importSchemaFull(name);
        return persister.getEvent(name);
    }

    @Test
    void storeArrayOfFlatObjects() throws Exception {
        Event keyed = event(Keyed.class, true);
        Object[] objects = make(Keyed.class);
        // Keyed has no generated key, so store returns COUNT zeros.
        assertArrayEquals(new long[COUNT], keyed.store(objects));
        assertEachKeyedReadsBack(keyed, objects);

        Event generated = event(Generated.class, true);
        generated.store(make(Generated.class));
        // Ids follow array order, so object i is at id i + 1.
        for (int i = 0; i < COUNT; i++)
            assertEquals("n" + i, ((Generated) generated.getObject(i + 1)).label);

        Event plain = event(Plain.class, true);
        plain.store(make(Plain.class));
        // The last object, "n299", sits at id 300, and id 301 holds nothing.
        assertEquals("n" + (COUNT - 1), ((Plain) plain.getObject(COUNT)).label);
        assertNull(plain.getObject(COUNT + 1));
    }

    @Test
    void storeArrayOfFullModeObjects() throws Exception {
        Event generated = event(Generated.class, false);
        Object[] objects = make(Generated.class);
        // In full mode store returns the generated ids and also writes each one into its object's
        // id field.
        long[] ids = generated.store(objects);
        for (int i = 0; i < COUNT; i++) {
            assertEquals(i + 1, ids[i]);
            assertEquals(i + 1, ((Generated) objects[i]).id);
            assertEquals("n" + i, ((Generated) generated.getObject(ids[i])).label);
        }
        Event keyed = event(Keyed.class, false);
        objects = make(Keyed.class);
        keyed.store(objects);
        assertEachKeyedReadsBack(keyed, objects);
    }

    @Test
    void parallelStoreStoresEachObjectOnce() throws Exception {
        Event keyed = event(Keyed.class, true);
        Event generated = event(Generated.class, true);
        // Covers one slice, three slices of 100, and more slices than objects.
        for (int splitFactor : new int[]{1, 3, COUNT + 5}) {
            Object[] objects = make(Keyed.class);
            keyed.parallelStore(objects, splitFactor);
            assertEachKeyedReadsBack(keyed, objects);
            // The extent is the class name with '$' removed, as normalizeName makes it; deleting
            // it empties the class for the next run.
            persister.deleteExtent(Keyed.class.getName().replace("$", ""));

            objects = make(Generated.class);
            generated.parallelStore(objects, splitFactor);
            // Generated ids are not tied to array order here, so only the set of labels is
            // compared.
            assertEquals(labels(objects), labelsById(generated));
            persister.deleteExtent(Generated.class.getName().replace("$", ""));
        }
    }

    @Test
    void parallelStoreOfFullModeObjects() throws Exception {
        Event generated = event(Generated.class, false);
        for (int splitFactor : new int[]{2, 4}) {
            Object[] objects = make(Generated.class);
            generated.parallelStore(objects, splitFactor);
            for (Object o : objects)
                assertEquals(((Generated) o).label, ((Generated) generated.getObject(((Generated) o).id)).label);
            persister.deleteExtent(Generated.class.getName().replace("$", ""));
        }
        Event special = event(Special.class, false);
        Special[] specials = new Special[COUNT];
        // part keeps its default 0, so the keys are {"c"+i, 0}.
        for (int i = 0; i < COUNT; i++) {
            specials[i] = new Special();
            specials[i].code = "c" + i;
            specials[i].label = "n" + i;
            specials[i].level = -i;
        }
        special.parallelStore(specials, 4);
        for (Special s : specials)
            assertStored(s, special.getObject(new Object[]{s.code, s.part}));
    }

    @Test
    void nullElementFails() throws Exception {
        for (Class clazz : new Class[]{Plain.class, Keyed.class, Generated.class}) {
            // Generated is imported in full mode, the other two flat.
            Event event = event(clazz, clazz != Generated.class);
            Object[] objects = make(clazz);
            objects[5] = null;
            // Only Plain checks store; all three check parallelStore.
            if (clazz == Plain.class)
                assertEquals("Cannot store null object: object # 5 is null.",
                        assertThrows(XEPException.class, () -> event.store(objects)).getMessage());
            // The timeout catches parallelStore hanging after a worker fails. The 5 in the message
            // is the index of the null element.
            assertEquals("Cannot store null object: object # 5 is null.", assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertThrows(XEPException.class, () -> event.parallelStore(objects, 3))).getMessage());
        }
        // The pattern matches runStoreTask and runBulkStoreTask, so no thread may still be inside
        // either after the failures.
        assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().matches("run(Bulk)?StoreTask")));
    }
}
