/*
 * Hands one slice of the objects array, bounded by start and end, to Event.runSerializeTask, so
 * several slices can be serialized on separate threads. The array is held by reference and shared
 * by all tasks made from it. Checked exceptions become XEPException, and unchecked ones pass
 * through unchanged.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Serializes objects[start..end] for a parallel store.
 */
public class SerializeTask implements Runnable {
    private final Event event;
    private final ClassInfo classInfo;
    private final Object[] objects;
    private final int start;
    private final int end;

    public SerializeTask(Event event, ClassInfo classInfo, Object[] objects, int start, int end) {
        this.event = event;
        this.classInfo = classInfo;
        this.objects = objects;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        try {
            event.runSerializeTask(objects, classInfo, start, end);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
}
