/*
 * Tests connecting an EventPersister to the in-process server from ServerTest, importing Java
 * classes as server classes, and the checks getEvent makes against what was imported. Each test
 * gets the shared persister on a fresh namespace, so one test's imports are not seen by another.
 * Tests that need a second session open it with connect(namespace) and close it themselves. Names
 * passed in use the Java binary form with '$', while the server class names expected back join the
 * prefix and simple name with no separator.
 */
package com.selberix.xep;

import com.selberix.xep.annotations.Id;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectImportTest extends ServerTest {
    /**
     * Appending "$Address" gives the name importSchema and getEvent take; appending "Address"
     * gives the server name they report, e.g. com.selberix.xep.ConnectImportTestAddress.
     */
    static final String PREFIX = "com.selberix.xep.ConnectImportTest";

    public static class Address { String street; }

    public static class Phone { String number; }

    /**
     * Person refers to Address directly and to Phone through a List, so importing Person alone is
     * expected to create all three server classes.
     */
    public static class Person { @Id String ssn; Address home; List<Phone> phones; }

    public static class Animal { @Id int id; String name; }

    /**
     * Dog extends Animal so the tests can contrast importSchema, which gives Dog storage of its
     * own, with importSchemaFull, which shares the superclass's.
     */
    public static class Dog extends Animal { int legs; }

    /**
     * The class text below declares firstname where this field is first_name and has no property
     * for added, yet getEvent and store are expected to accept it.
     */
    public static class Versioned { int a; String b; String first_name; int added; }

    @Test
    void connectWithTraceFileThenClose(@TempDir Path dir) throws Exception {
        Path trace = dir.resolve("trace.log");
        EventPersister ep = new EventPersister();
        // With a trace path each request is expected to append one line to the file.
        ep.connect("127.0.0.1", port(), namespace, "test", "test", trace.toString());
        ep.importSchema(PREFIX + "$Address");
        ep.getEvent(PREFIX + "$Address");
        ep.close();
        assertEquals(4, Files.readAllLines(trace).size()); // connect, LoadClass, GetMetaData, StartIndexing
        // After close, calls are expected to fail with this fixed message rather than an I/O
        // error.
        XEPException e = assertThrows(XEPException.class, () -> ep.getEvent(PREFIX + "$Address"));
        assertEquals("Not connected.", e.getMessage());
    }

    @Test
    void connectWhereNothingListensFails() throws Exception {
        int free;
        // Binding port 0 on loopback lets the system pick a free port; closing the socket at the
        // end of the try leaves nothing listening there, so connect has to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            free = socket.getLocalPort();
        }
        assertThrows(XEPException.class, () -> new EventPersister().connect("127.0.0.1", free, "USER", "u", "p"));
    }

    @Test
    void importSchemaMakesReferencedClasses() {
        // importSchema is expected to return the server names of the class and then of each class
        // it references.
        assertEquals(Arrays.asList(PREFIX + "Person", PREFIX + "Address", PREFIX + "Phone"),
                Arrays.asList(persister.importSchema(PREFIX + "$Person")));
        for (String name : new String[]{"$Person", "$Address", "$Phone"})
            persister.getEvent(PREFIX + name);
        // The global name is expected to be the server class name plus "D".
        assertEquals(PREFIX + "PersonD", persister.getGlobalName(PREFIX + "$Person"));
        assertEquals(Arrays.asList(PREFIX + "Animal", PREFIX + "Dog"),
                Arrays.asList(persister.importSchema(new String[]{PREFIX + "$Animal", PREFIX + "$Dog"})));
        // Under plain importSchema Dog gets a global of its own, DogD, unlike the importSchemaFull
        // case where it uses AnimalD.
        assertEquals(PREFIX + "DogD", persister.getGlobalName(PREFIX + "$Dog"));
    }

    @Test
    void importSchemaFullMakesSuperclasses() {
        // importSchemaFull is expected to return the superclass before the class itself.
        assertEquals(Arrays.asList(PREFIX + "Animal", PREFIX + "Dog"),
                Arrays.asList(persister.importSchemaFull(PREFIX + "$Dog")));
        persister.getEvent(PREFIX + "$Dog");
        persister.getEvent(PREFIX + "$Animal");
        // Dog's global is its root's, AnimalD, so subclass records live in the superclass's
        // storage.
        assertEquals(PREFIX + "AnimalD", persister.getGlobalName(PREFIX + "$Dog"));
        // Person, Address and Phone give three names, and Phone becomes usable through that
        // import.
        assertEquals(3, persister.importSchemaFull(new String[]{PREFIX + "$Person"}).length);
        persister.getEvent(PREFIX + "$Phone");
    }

    @Test
    void getEventOfClassNeverImportedFails() {
        XEPException e = assertThrows(XEPException.class, () -> persister.getEvent(PREFIX + "$Phone"));
        // The message names the server class, not the Java binary name.
        assertTrue(e.getMessage().startsWith("Matching class " + PREFIX + "Phone not found"), e.getMessage());
        persister.importSchema(PREFIX + "$Phone");
        persister.getEvent(PREFIX + "$Phone");
    }

    @Test
    void classChangedAfterImportPassesRefactorCheckUnlessATypeChanged() {
        String text = "Class " + PREFIX + "Versioned Extends %Persistent\n{\nParameter IMPORTFLAGS = 1;\n"
                + "Parameter JAVATIMESTAMP = \"1\";\nProperty a As %Integer;\nProperty b As %String;\n"
                + "Property firstname As %String;\n}\n";
        persister.importClass(text);
        Versioned v = new Versioned();
        v.a = 1;
        v.b = "two";
        v.first_name = "Ann";
        v.added = 3;
        Event event = persister.getEvent(PREFIX + "$Versioned");
        event.store(v);
        assertStored(v, event.getObject(1));

        // Only the server type of b changes; the Java field stays a String.
        persister.importClass(text.replace("b As %String", "b As %Integer"));
        // A fresh session runs getEvent's check against the changed class.
        EventPersister other = connect(namespace);
        XEPException e = assertThrows(XEPException.class, () -> other.getEvent(PREFIX + "$Versioned"));
        // The message gives the server's type first, then the type of the Java field.
        assertEquals("Types for field b do not match: %Integer vs %String", e.getMessage());
        other.close();
    }

    @Test
    void deletedClassIsGone() {
        persister.importSchema(PREFIX + "$Address");
        // deleteClass takes the server name, without '$'.
        persister.deleteClass(PREFIX + "Address");
        EventPersister other = connect(namespace);
        assertThrows(XEPException.class, () -> other.getEvent(PREFIX + "$Address"));
        other.close();
    }
}
