/*
 * Base class for the server tests: subclasses get a connected persister per test, port() and
 * connect(namespace) for extra sessions, and assertStored to compare an object with what was read
 * back. server and the namespace counter are static, so one server serves every test class in the
 * JVM; the lock on ServerTest.class keeps its creation and the namespace numbering consistent if
 * tests run concurrently.
 */
package com.selberix.xep;

import com.selberix.server.CacheServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the server stand-in once, in-process on a free port of 127.0.0.1, and connects each
 * test to a namespace of its own.
 */
abstract class ServerTest {
    private static CacheServer server;
    /**
     * Namespaces are numbered TEST1, TEST2, … so no two tests share stored data.
     */
    private static int namespaces;
    protected String namespace;
    protected EventPersister persister;

    @BeforeEach
    void connect() throws Exception {
        synchronized (ServerTest.class) {
            if (server == null)
                server = new CacheServer(0);
            namespace = "TEST" + ++namespaces;
        }
        // The connection is made outside the lock, so tests connect in parallel.
        persister = connect(namespace);
    }

    @AfterEach
    void close() {
        // Only the per-test persister is closed here; extra sessions are closed by the tests that
        // open them.
        persister.close();
    }

    static int port() {
        return server.getPort();
    }

    static EventPersister connect(String namespace) {
        EventPersister ep = new EventPersister();
        ep.connect("127.0.0.1", port(), namespace, "test", "test");
        return ep;
    }

    /** Each stored field of actual equals expected's; objects, arrays and collections deeply. */
    static void assertStored(Object expected, Object actual) {
        // Walking up to Object compares inherited fields too, such as Dog's id and name from
        // Animal.
        for (Class c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and transient-modifier fields are skipped; fields marked only with
                // @Transient are still compared.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                try {
                    // The field name is the failure message, pointing at the first field that
                    // differs.
                    assertTrue(same(f.get(expected), f.get(actual)), f.getName());
                } catch (IllegalAccessException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
    }

    private static boolean same(Object a, Object b) {
        // Two nulls match, but null against a value, or values of different classes, do not.
        if (a == null || b == null || a.getClass() != b.getClass())
            return a == b;
        // Classes of this package other than enums are compared field by field; the inner
        // AssertionError becomes false so the outer assertion names the outer field.
        if (a.getClass().getName().startsWith("com.selberix.xep") && !(a instanceof Enum)) {
            try {
                assertStored(a, b);
                return true;
            } catch (AssertionError e) {
                return false;
            }
        }
        // Reflective Array access handles primitive and nested arrays alike.
        if (a.getClass().isArray()) {
            if (Array.getLength(a) != Array.getLength(b))
                return false;
            for (int i = 0; i < Array.getLength(a); i++)
                if (!same(Array.get(a, i), Array.get(b, i)))
                    return false;
            return true;
        }
        // Lists are compared in order; sets are not matched here and fall through to equals.
        if (a instanceof List)
            return sameAll(((List) a).iterator(), ((List) b).iterator());
        if (a instanceof Map) {
            Map m = (Map) a, n = (Map) b;
            // Keys are compared with equals, values deeply.
            if (!m.keySet().equals(n.keySet()))
                return false;
            for (Object key : m.keySet())
                if (!same(m.get(key), n.get(key)))
                    return false;
            return true;
        }
        return a.equals(b);
    }

    private static boolean sameAll(Iterator a, Iterator b) {
        while (a.hasNext() && b.hasNext())
            if (!same(a.next(), b.next()))
                return false;
        // Both iterators must be used up, so lists of different lengths fail.
        return !a.hasNext() && !b.hasNext();
    }
}
