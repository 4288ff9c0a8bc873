/*
 * Tests the index modes getEvent accepts and how indexing relates to store. waitForIndexing is
 * used as a probe: the tests expect true once pending index work is done and false while stored
 * records wait unindexed. Objects without a user key get ids 1, 2, … in store order, which the sum
 * and getObject checks rely on.
 */
package com.selberix.xep;

import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndexTest extends ServerTest {
    static final String READING = "com.selberix.xep.IndexTest$Reading";

    public static class Reading {
        @Index int value;

        public Reading() {
        }

        Reading(int value) {
            this.value = value;
        }
    }

    /**
     * Keyed has a user key, which the tests expect to rule out asynchronous indexing.
     */
    public static class Keyed { @Id String code; @Index int value; }

    public static class Generated { @Id(generated = true) long id; @Index int value; }

    @Test
    void asynchronousIndexingStartsAndStops() {
        persister.importSchema(READING);
        // With ASYNC_OFF records are stored but left unindexed until startIndexing.
        Event event = persister.getEvent(READING, Event.INDEX_MODE_ASYNC_OFF);
        event.store(new Reading(1));
        event.store(new Reading(2));
        assertFalse(event.waitForIndexing(1));
        event.startIndexing();
        assertTrue(event.waitForIndexing(1));
        event.stopIndexing();
        event.store(new Reading(3));
        assertFalse(event.waitForIndexing(1));

        persister.importSchema(Generated.class.getName());
        Event generated = persister.getEvent(Generated.class.getName(), Event.INDEX_MODE_ASYNC_ON);
        // Stopping indexing on an ASYNC_ON event makes the next stored record stay pending.
        generated.stopIndexing();
        generated.store(new Generated());
        assertFalse(generated.waitForIndexing(0));
        generated.startIndexing();
        assertTrue(generated.waitForIndexing(1));
    }

    @Test
    void synchronousIndexingIndexesAtOnce() {
        persister.importSchema(READING);
        Event async = persister.getEvent(READING, Event.INDEX_MODE_ASYNC_OFF);
        Event sync = persister.getEvent(READING, Event.INDEX_MODE_SYNC);
        // The first object stored in a class with no @Id is expected to get id 1.
        assertEquals(1, sync.store(new Reading(1)));
        sync.store(new Reading[]{new Reading(2), new Reading(3)});
        sync.parallelStore(new Reading[]{new Reading(4), new Reading(5), new Reading(6)}, 3);
        // An asynchronous event on the same class confirms that the synchronous stores left
        // nothing unindexed.
        assertTrue(async.waitForIndexing(1));
        int sum = 0;
        for (int id = 1; id <= 6; id++)
            sum += ((Reading) sync.getObject(id)).value;
        // Ids 1 to 6 hold values 1 to 6 in store order, and 1+2+3+4+5+6 = 21.
        assertEquals(21, sum);
        // A synchronous event has no indexing to start, so startIndexing is expected to throw.
        assertThrows(XEPException.class, sync::startIndexing);
    }

    @Test
    void userKeysNeedSynchronousIndexing() {
        persister.importSchema(Keyed.class.getName());
        // getEvent without a mode is expected to choose asynchronous indexing, which fails for a
        // class with a user key.
        XEPException e = assertThrows(XEPException.class, () -> persister.getEvent(Keyed.class.getName()));
        assertTrue(e.getMessage().startsWith("Asynchronous indexing not supported"));
        Event sync = persister.getEvent(Keyed.class.getName(), Event.INDEX_MODE_SYNC);
        Keyed k = new Keyed();
        k.code = "k1";
        k.value = 9;
        sync.store(k);
        // A user key is looked up with an Object[] of its field values.
        assertEquals(9, ((Keyed) sync.getObject(new Object[]{"k1"})).value);
    }

    @Test
    void generatedKeyComesFromInsertObjectNoId() {
        persister.importSchema(Generated.class.getName());
        Event sync = persister.getEvent(Generated.class.getName(), Event.INDEX_MODE_SYNC);
        Generated g = new Generated();
        g.value = 4;
        // The first store takes id 1, so g is expected to get id 2, written back into g.id by
        // store.
        sync.store(new Generated());
        assertEquals(2, sync.store(g));
        assertEquals(2, g.id);
        assertEquals(4, ((Generated) sync.getObject(2)).value);
    }
}
