package com.selberix.xep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A query over the objects of an event's class, made by Event.createQuery.
 *
 * @param <E> the class of the objects
 */
public class EventQuery<E> {
    private final String sqlText;
    private final Event event;
    private Object[] parameters = new Object[0];
    /** The server's handle of the prepared query; 0 until getAll first runs. */
    private int handle;

    EventQuery(String sqlText, Event event) {
        this.sqlText = sqlText;
        this.event = event;
    }

    /**
     * @param index 1-based position of the '?' placeholder
     * @param value its value
     */
    public void setParameter(int index, Object value) {
        if (index > parameters.length)
            parameters = Arrays.copyOf(parameters, index);
        parameters[index - 1] = value;
    }

    /** Runs the query and returns the matching objects. */
    @SuppressWarnings("unchecked")
    public List<E> getAll() {
        if (handle == 0)
            handle = ((Number) event.persister.callFunction("PrepareQuery", "%apiXEP",
                    new Object[]{sqlText})).intValue();
        Object[] results = event.bulkFetch(handle, sqlText, parameters,
                Runtime.getRuntime().availableProcessors());
        return new ArrayList<>((List<E>) Arrays.asList(results));
    }

    /** @param level one of the Event.FETCH_LEVEL_* values */
    public void setFetchLevel(int level) {
        event.fetchLevel = level;
    }

    public void close() {
        if (handle != 0)
            event.persister.callApiXEP("CloseQuery", handle);
        handle = 0;
    }
}
