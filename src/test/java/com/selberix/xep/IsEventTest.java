/*
 * Checks that Event.isEvent, given either a class or an instance, accepts a class built only from
 * storable field kinds and throws XEPException for unstorable ones.
 */
package com.selberix.xep;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertThrows;

class IsEventTest {
    enum Color { RED }

    static class Address { String street; int[][] codes; }

    static class Storable {
        int a;
        Long b;
        String c;
        Color color;
        Address home;
        Address work;
        List<Address> past;
        Map<String, Integer> counts;
    }

    /**
     * Left and Right refer to each other, forming a cycle of types.
     */
    static class Left { Right right; }

    static class Right { Left left; }

    static class RawList { List items; }

    static class AnyObject { Object value; }

    /**
     * Fails only through its element type, RawList, whose raw List field is rejected.
     */
    static class RawLists { RawList[] lists; }

    @Test
    void storableClassPassesAndOthersThrow() {
        Event.isEvent(Storable.class);
        Event.isEvent(new Storable());
        assertThrows(XEPException.class, () -> Event.isEvent(Left.class));
        assertThrows(XEPException.class, () -> Event.isEvent(RawList.class));
        assertThrows(XEPException.class, () -> Event.isEvent(new AnyObject()));
        assertThrows(XEPException.class, () -> Event.isEvent(RawLists.class));
    }
}
