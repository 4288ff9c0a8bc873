/*
 * Stand-in for the database server's driver (com.selberix.jdbc), which cannot be had here:
 * the receiving side of the connection's socket. A reply has the request's header layout:
 * A the payload length, B the status (-1 error, its message the payload).
 */
package com.selberix.jdbc;

import com.selberix.xep.XEPException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class InStream extends DataInputStream {
    byte[] payload = new byte[0];

    InStream(InputStream in) {
        super(in);
    }

    static int readInt(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | ((bytes[at + 1] & 0xff) << 8)
                | ((bytes[at + 2] & 0xff) << 16) | ((bytes[at + 3] & 0xff) << 24);
    }

    /** Reads one reply and returns its status; with raise, an error status is thrown. */
    public int readHeaderXEP(boolean raise) throws IOException {
        byte[] header = new byte[14];
        readFully(header);
        payload = new byte[readInt(header, 0)];
        readFully(payload);
        int status = readInt(header, 4);
        if (raise && status == -1)
            throw new XEPException(new String(payload, StandardCharsets.UTF_8));
        return status;
    }
}
