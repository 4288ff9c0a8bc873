/*
 * Fixes the key type, object count and class layout of one Event.runBulkStoreTask call so that it
 * can run on its own thread. Unchecked exceptions, XEPException included, are rethrown as they
 * are, so callers see the original message. Checked exceptions are wrapped in XEPException.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * Sends the records that the serialize tasks produce as bulk store requests.
 */
public class BulkStoreTask implements Runnable {
    private final Event event;
    private final ClassInfo classInfo;
    private final int idKeyType;
    private final int objectCount;

    public BulkStoreTask(Event event, ClassInfo classInfo, int idKeyType, int objectCount) {
        this.event = event;
        this.classInfo = classInfo;
        this.idKeyType = idKeyType;
        this.objectCount = objectCount;
    }

    @Override
    public void run() {
        try {
            event.runBulkStoreTask(idKeyType, classInfo, objectCount);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }
}
