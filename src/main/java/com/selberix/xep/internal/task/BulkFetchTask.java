/*
 * Wraps one Event.runBulkFetchTask call over records start to end as a Runnable, so an executor
 * can run it on its own thread. Runnable.run cannot throw checked exceptions, so those are wrapped
 * in XEPException, while unchecked ones leave unchanged.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Reads fetched records start..end into objects.
 */
public class BulkFetchTask implements Runnable {
    private final Event event;
    private final ClassInfo classInfo;
    private final int start;
    private final int end;

    public BulkFetchTask(Event event, ClassInfo classInfo, int start, int end) {
        this.event = event;
        this.classInfo = classInfo;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        try {
            event.runBulkFetchTask(classInfo, start, end);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
}
