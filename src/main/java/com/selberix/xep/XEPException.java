package com.selberix.xep;

/**
 * Unchecked exception thrown by the library for every failure it reports.
 */
public class XEPException extends RuntimeException {

    public XEPException(String message) {
        super(message);
    }

    public XEPException(Throwable cause) {
        super(cause);
    }
}
