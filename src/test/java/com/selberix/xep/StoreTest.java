/*
 * Tests storing and reading back objects through Event: user, composite, generated and absent
 * keys, every supported field kind, superclass and reference handling under importSchemaFull,
 * interface fields mapped by a resolver, update and delete, deleteExtent, transactions and error
 * messages. Objects are compared with assertStored, which walks fields deeply. Classes without a
 * user key get ids 1, 2, … in store order, and a key with no record reads back as null rather than
 * throwing.
 */
package com.selberix.xep;

import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Serialized;
import com.selberix.xep.annotations.Transient;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoreTest extends ServerTest {
    static final String PREFIX = "com.selberix.xep.StoreTest";

    enum Color { RED, GREEN }

    public static class Address {
        String street;
        int zip;

        public Address() {
        }

        Address(String street, int zip) {
            this.street = street;
            this.zip = zip;
        }
    }

    public static class Person {
        @Id String ssn;
        @Id int branch;
        String name;

        public Person() {
        }

        Person(String ssn, int branch, String name) {
            this.ssn = ssn;
            this.branch = branch;
            this.name = name;
        }
    }

    /**
     * store is expected to write the generated id back into this field.
     */
    public static class Counter { @Id(generated = true) long id; String label; }

    public static class Note { String text; }

    public static class Kinds {
        short s; int i; long l; float f; double d; boolean z; byte b; char c;
        Short ws; Integer wi; Long wl; Float wf; Double wd; Boolean wz; Byte wb; Character wc;
        /**
         * Null wrappers must read back as null, not as 0 or false.
         */
        Integer nullInt; Double nullDouble; Boolean nullBoolean;
        /**
         * nullStr and emptyStr check that null and "" stay distinct.
         */
        String str, nullStr, emptyStr;
        Date date; Time time; Timestamp stamp; java.util.Date udate; BigDecimal dec; Color color;
        /**
         * Arrays of one to five dimensions, several of them ragged.
         */
        int[] a1; String[][] a2; double[][][] a3; long[][][][] a4; int[][][][][] a5;
        /**
         * A null row, an empty first part and a null enum element test edge cases of nested
         * arrays.
         */
        int[][] nullFirstRow; long[][][] emptyFirstPart; Color[][] colors;
        List<Integer> list; Set<String> set; Map<String, Address> map; List<Address> addresses;
        Address address;
        @Serialized ArrayList<String> serialized;
        /**
         * The annotated field and the transient one are both expected to be absent after reading
         * back.
         */
        @Transient String annotatedTransient;
        transient int modifierTransient;

        static Kinds filled() {
            Kinds k = new Kinds();
            k.s = -3; k.i = 42; k.l = 1L << 40; k.f = 1.5f; k.d = 2.25; k.z = true; k.b = -5; k.c = 'x';
            k.ws = 7; k.wi = -8; k.wl = 1L << 50; k.wf = 0.5f; k.wd = -0.125; k.wz = false; k.wb = 9; k.wc = 'y';
            k.str = "text";
            k.emptyStr = "";
            k.date = Date.valueOf("2026-12-18");
            k.time = Time.valueOf("10:11:12");
            // The fractional seconds go to nine digits, so full nanosecond precision has to
            // survive.
            k.stamp = Timestamp.valueOf("2026-12-18 10:11:12.123456789");
            k.udate = new java.util.Date(1765432100123L);
            // BigDecimal.equals compares scale, so the trailing zero has to survive the round
            // trip.
            k.dec = new BigDecimal("12.340");
            k.color = Color.GREEN;
            k.a1 = new int[]{1, 2, 3};
            k.a2 = new String[][]{{"a", null}, {"c", "d"}};
            k.a3 = new double[][][]{{{1.5}, {2.5, 3.5}}};
            k.a4 = new long[][][][]{{{{1, 2}}, {{3}}}, {{{4}}}};
            k.a5 = new int[][][][][]{{{{{1, 2}, {3}}}}, {{{{4}}, {{5, 6}}}}};
            k.nullFirstRow = new int[][]{null, {1, 2}};
            k.emptyFirstPart = new long[][][]{{}, {{3}}};
            k.colors = new Color[][]{{Color.GREEN}, {null, Color.GREEN}};
            // The null element has to keep its place in the list.
            k.list = new ArrayList<>(Arrays.asList(1, null, 3));
            // assertStored compares sets with equals, so element order does not matter.
            k.set = new HashSet<>(Arrays.asList("p", "q"));
            k.map = new HashMap<>(Collections.singletonMap("home", new Address("Main", 1)));
            k.addresses = new ArrayList<>(Arrays.asList(new Address("A", 2), null));
            k.address = new Address("B", 3);
            k.serialized = new ArrayList<>(Arrays.asList("s1", "s2"));
            k.annotatedTransient = "left out";
            k.modifierTransient = 5;
            return k;
        }
    }

    public static class Owner { @Id String ownerId; String name; }

    public static class Animal { @Id int id; String name; }

    public static class Dog extends Animal { int legs; Owner owner; }

    public interface Shape { }

    public static class Circle implements Shape { double radius; }

    public static class Drawing { @Id String title; Shape shape; }

    public static class Loose { String x; }

    public static class Holder { @Id int id; Loose loose; }

    @Test
    void storeAndGetByUserKeyGeneratedKeyAndNoKey() {
        persister.importSchema(new String[]{PREFIX + "$Person", PREFIX + "$Counter", PREFIX + "$Note"});
        Event people = persister.getEvent(PREFIX + "$Person");
        Person p = new Person("123-45", 7, "Ann");
        // A class with a user key has no generated id, and store is expected to return 0.
        assertEquals(0, people.store(p));
        assertStored(p, people.getObject(new Object[]{"123-45", 7}));
        // Same ssn with another branch is a different key, so nothing is found.
        assertNull(people.getObject(new Object[]{"123-45", 8}));

        Event counters = persister.getEvent(PREFIX + "$Counter");
        Counter first = new Counter(), second = new Counter();
        second.label = "second";
        assertEquals(1, counters.store(first));
        assertEquals(2, counters.store(second));
        // store is expected to write the generated id 2 back into second.
        assertEquals(2, second.id);
        assertStored(second, counters.getObject(2));

        Event notes = persister.getEvent(PREFIX + "$Note");
        Note note = new Note();
        note.text = "first";
        notes.store(note);
        notes.store(new Note());
        assertEquals("first", ((Note) notes.getObject(1)).text);
        // A class with no key accepts its id either as a number or as a one-element Object[].
        assertEquals("first", ((Note) notes.getObject(new Object[]{1})).text);
    }

    @Test
    void everyFieldKindReadsBack() {
        persister.importSchema(PREFIX + "$Kinds");
        Event event = persister.getEvent(PREFIX + "$Kinds");
        Kinds kinds = Kinds.filled();
        event.store(kinds);
        // The only record stored gets id 1.
        Kinds read = (Kinds) event.getObject(1);
        assertNull(read.annotatedTransient);
        assertEquals(0, read.modifierTransient);
        // assertStored still compares @Transient fields, so the expected copy is cleared first.
        kinds.annotatedTransient = null;
        assertStored(kinds, read);
    }

    @Test
    void fullModeSubclassAndReference() {
        // Importing Dog in full mode also brings in Animal and Owner.
        persister.importSchemaFull(PREFIX + "$Dog");
        Event dogs = persister.getEvent(PREFIX + "$Dog");
        Dog dog = new Dog();
        dog.id = 7;
        dog.name = "Rex";
        dog.legs = 4;
        dog.owner = new Owner();
        dog.owner.ownerId = "o1";
        dog.owner.name = "Ann";
        dogs.store(dog);
        assertStored(dog, dogs.getObject(new Object[]{7}));
        // Reading through the root class is expected to give back a Dog, not an Animal.
        Object viaRoot = persister.getEvent(PREFIX + "$Animal").getObject(new Object[]{7});
        assertTrue(viaRoot instanceof Dog);
        assertStored(dog, viaRoot);
        assertStored(dog.owner, persister.getEvent(PREFIX + "$Owner").getObject(new Object[]{"o1"}));

        dog.legs = 3;
        dog.name = "Max";
        // updateObject replaces the whole record under key 7.
        dogs.updateObject(new Object[]{7}, dog);
        assertStored(dog, dogs.getObject(new Object[]{7}));
    }

    @Test
    void interfaceFieldUsesTheResolversClass() {
        // The resolver is given the declaring class and field type and returns the class to use,
        // or null; here it maps Shape to Circle.
        persister.setInterfaceResolver((declaringClass, fieldType) -> fieldType == Shape.class ? Circle.class : null);
        // Expected to import two classes, Drawing and Circle.
        assertEquals(2, persister.importSchema(PREFIX + "$Drawing").length);
        Event event = persister.getEvent(PREFIX + "$Drawing");
        Drawing drawing = new Drawing();
        drawing.title = "d";
        Circle circle = new Circle();
        circle.radius = 2.5;
        drawing.shape = circle;
        event.store(drawing);
        assertStored(drawing, event.getObject(new Object[]{"d"}));
    }

    @Test
    void updateAndDelete() {
        persister.importSchema(new String[]{PREFIX + "$Person", PREFIX + "$Counter"});
        Event people = persister.getEvent(PREFIX + "$Person");
        Person p = new Person("1", 2, "Ann");
        people.store(p);
        p.name = "Bea";
        people.updateObject(new Object[]{"1", 2}, p);
        assertEquals("Bea", ((Person) people.getObject(new Object[]{"1", 2})).name);
        people.deleteObject(new Object[]{"1", 2});
        assertNull(people.getObject(new Object[]{"1", 2}));
        // Unlike getObject, which returns null, update and delete of a missing key are expected to
        // throw.
        assertThrows(XEPException.class, () -> people.updateObject(new Object[]{"1", 2}, p));
        assertThrows(XEPException.class, () -> people.deleteObject(new Object[]{"1", 2}));

        Event counters = persister.getEvent(PREFIX + "$Counter");
        Counter c = new Counter();
        counters.store(c);
        c.label = "new";
        // A generated key is passed as the plain id value, not an Object[].
        counters.updateObject(c.id, c);
        assertEquals("new", ((Counter) counters.getObject(c.id)).label);
        counters.deleteObject(c.id);
        assertNull(counters.getObject(c.id));
    }

    @Test
    void deleteExtentRemovesTheRecords() {
        persister.importSchema(PREFIX + "$Note");
        Event notes = persister.getEvent(PREFIX + "$Note");
        notes.store(new Note());
        notes.store(new Note());
        // deleteExtent takes the server name, without '$'.
        persister.deleteExtent(PREFIX + "Note");
        assertNull(notes.getObject(1));
        assertNull(notes.getObject(2));

        persister.importSchemaFull(PREFIX + "$Dog");
        Event animals = persister.getEvent(PREFIX + "$Animal"), dogs = persister.getEvent(PREFIX + "$Dog");
        Animal animal = new Animal();
        animal.id = 1;
        animals.store(animal);
        Dog dog = new Dog();
        dog.id = 7;
        dogs.store(dog);
        // Deleting Dog's extent is expected to leave Animal-only records, though both share
        // storage under full import.
        persister.deleteExtent(PREFIX + "Dog");
        assertNull(dogs.getObject(new Object[]{7}));
        assertStored(animal, animals.getObject(new Object[]{1}));
        persister.deleteExtent(PREFIX + "Animal");
        assertNull(animals.getObject(new Object[]{1}));
    }

    @Test
    void rollbackDropsAndCommitKeeps() throws Exception {
        persister.importSchema(PREFIX + "$Person");
        Event people = persister.getEvent(PREFIX + "$Person");
        persister.startTransaction();
        people.store(new Person("r", 1, "rolled back"));
        persister.rollback();
        // The store made between startTransaction and rollback is expected to be gone.
        assertNull(people.getObject(new Object[]{"r", 1}));
        persister.startTransaction();
        people.store(new Person("c", 1, "committed"));
        persister.commit();
        // A separate session confirms the committed record.
        EventPersister other = connect(namespace);
        assertEquals("committed", ((Person) other.getEvent(PREFIX + "$Person").getObject(new Object[]{"c", 1})).name);
        other.close();
    }

    @Test
    void nullObjectAndInvalidKeyFail() {
        persister.importSchema(PREFIX + "$Person");
        Event people = persister.getEvent(PREFIX + "$Person");
        assertEquals("Cannot store null object.",
                assertThrows(XEPException.class, () -> people.store((Object) null)).getMessage());
        // A Double is rejected as a key field value.
        assertEquals("Invalid IDKEY field type: class java.lang.Double.",
                assertThrows(XEPException.class, () -> people.getObject(new Object[]{1.5})).getMessage());

        persister.importSchemaFull(PREFIX + "$Holder");
        Event holders = persister.getEvent(PREFIX + "$Holder");
        Holder holder = new Holder();
        holder.loose = new Loose();
        // Storing a reference to a class without an @Id is expected to fail at store.
        assertEquals("Unable to write reference: class " + PREFIX + "$Loose does not have an IDKEY.",
                assertThrows(XEPException.class, () -> holders.store(holder)).getMessage());
        // The failed store is expected to leave no Holder record under id 0, the default of
        // holder.id, and no Loose record either.
        assertNull(holders.getObject(new Object[]{0}));
        assertNull(persister.getEvent(PREFIX + "$Loose").getObject(1));
    }
}
