/*
 * Tests EventQuery over 120 Item records stored before each test into a fresh namespace. The SQL
 * names the server class (no '$'), parameters bind by 1-based position, and run wraps creating,
 * binding, getAll and close for one-off queries. Each item's fields follow from its loop index,
 * which lets the tests predict the exact matches.
 */
package com.selberix.xep;

import com.selberix.xep.annotations.Id;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryTest extends ServerTest {
    static final String CLASS = "com.selberix.xep.QueryTest$Item";
    /**
     * The trailing space lets a where clause be appended directly.
     */
    static final String SELECT = "select * from com.selberix.xep.QueryTestItem ";

    public static class Part { String name; }

    public static class Item {
        @Id String code;
        String name;
        int age;
        float weight;
        List<String> tags;
        Part part;
        int[] numbers;
    }

    Event items;

    @BeforeEach
    void storeItems() {
        persister.importSchema(CLASS);
        items = persister.getEvent(CLASS);
        for (int i = 0; i < 120; i++) {
            Item item = new Item();
            item.code = String.format("c%03d", i);
            // Item 119 gets an empty name, so it matches neither "even" nor "odd"; the rest
            // alternate from "even" at 0.
            item.name = i == 119 ? "" : i % 2 == 0 ? "even" : "odd";
            item.age = i;
            // i = 3 gives 0.3f, the one item the weight = 0.3 query expects to match.
            item.weight = i / 10f;
            item.tags = new ArrayList<>(Collections.singletonList("t" + i));
            item.part = new Part();
            item.part.name = "p" + i;
            item.numbers = new int[]{i};
            items.store(item);
        }
    }

    List<Item> run(String where, Object... parameters) {
        EventQuery<Item> query = items.createQuery(SELECT + where);
        // Positions are 1-based, so parameters[0] binds to the first ?.
        for (int i = 0; i < parameters.length; i++)
            query.setParameter(i + 1, parameters[i]);
        List<Item> result = query.getAll();
        query.close();
        return result;
    }

    @Test
    void parametersSelectTheMatchingObjectsInIdOrder() {
        List<Item> result = run("WHERE age > ? AND name = ?", 10, "even");
        // Even ages above 10 are 12, 14, …, 118, which is (118 - 12) / 2 + 1 = 54 items, returned
        // in id order.
        assertEquals(54, result.size());
        for (int i = 0; i < result.size(); i++) {
            Item item = result.get(i);
            assertEquals(12 + 2 * i, item.age);
            assertEquals("even", item.name);
            assertEquals("t" + item.age, item.tags.get(0));
            assertEquals("p" + item.age, item.part.name);
            assertEquals(item.age, item.numbers[0]);
            // Query results are expected to leave the @Id field code unset.
            assertNull(item.code);
        }
        assertTrue(run("WHERE age > ? AND name = ?", 1000, "even").isEmpty());
        assertEquals(1, run("where age <= 0").size());
        // Only 117 matches: 118 is "even" and 119 has the empty name.
        assertEquals(1, run("WHERE name = 'odd' and age >= 117").size());
        assertEquals(1, run("WHERE weight = 0.3").size());
    }

    @Test
    void fetchLevelsSkipTheirOwnKinds() {
        EventQuery<Item> query = items.createQuery(SELECT + "WHERE age = 5");
        // Each fetch level leaves its own kind of field null; DATATYPES_ONLY drops lists, object
        // references and arrays together.
        query.setFetchLevel(Event.FETCH_LEVEL_DATATYPES_ONLY);
        Item item = query.getAll().get(0);
        assertEquals("odd", item.name);
        assertNull(item.tags);
        assertNull(item.part);
        assertNull(item.numbers);
        query.setFetchLevel(Event.FETCH_LEVEL_NO_COLLECTIONS);
        item = query.getAll().get(0);
        assertNull(item.tags);
        assertNotNull(item.part);
        assertNotNull(item.numbers);
        query.setFetchLevel(Event.FETCH_LEVEL_NO_OBJECT_TYPES);
        item = query.getAll().get(0);
        assertNull(item.part);
        assertNotNull(item.tags);
        assertNotNull(item.numbers);
        query.setFetchLevel(Event.FETCH_LEVEL_NO_ARRAY_TYPES);
        item = query.getAll().get(0);
        assertNull(item.numbers);
        assertNotNull(item.tags);
        assertNotNull(item.part);
    }

    @Test
    void parameterErrorsAndServerErrors() {
        EventQuery<Item> query = items.createQuery(SELECT + "WHERE age > ? AND name = ?");
        // Only the second parameter is set, so the first stays null and getAll is expected to
        // fail.
        query.setParameter(2, "even");
        assertTrue(assertThrows(XEPException.class, query::getAll).getMessage()
                .contains("Cannot pass a non-null argument to the right of a null argument."));
        // The server's error for an unknown column is expected to name it.
        assertTrue(assertThrows(XEPException.class, () -> run("WHERE colour = 1")).getMessage().contains("colour"));
        EventQuery<Item> unknown = items.createQuery("SELECT * FROM NoSuchClass");
        assertTrue(assertThrows(XEPException.class, unknown::getAll).getMessage().contains("NoSuchClass"));
        // Binding "" is expected to match no row, not item 119's empty name.
        assertTrue(run("WHERE name = ?", "").isEmpty());
    }
}
