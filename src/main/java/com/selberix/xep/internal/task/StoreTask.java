/*
 * Passes the whole object array to Event.runStoreTask on its own thread. An unchecked exception
 * leaves run as it is, so an XEPException keeps its message; checked exceptions are wrapped in
 * XEPException.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Stores the record that the serialize tasks made of each object, in the objects' order.
 */
public class StoreTask implements Runnable {
    private final Event event;
    private final ClassInfo classInfo;
    private final Object[] objects;

    public StoreTask(Event event, ClassInfo classInfo, Object[] objects) {
        this.event = event;
        this.classInfo = classInfo;
        this.objects = objects;
    }

    @Override
    public void run() {
        try {
            event.runStoreTask(objects, classInfo);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
}
