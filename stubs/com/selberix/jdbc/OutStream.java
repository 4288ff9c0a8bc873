/*
 * Stand-in for the database server's driver (com.selberix.jdbc), which cannot be had here:
 * the sending side of the connection's socket. Each frame is a 14-byte header and a payload;
 * with a trace file, one line per request is logged.
 */
package com.selberix.jdbc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class OutStream extends BufferedOutputStream {
    private final PrintWriter trace;

    OutStream(OutputStream out, PrintWriter trace) {
        super(out, 1 << 16);
        this.trace = trace;
    }

    /** Sends the header (14 bytes) and len bytes of buffer from offset. */
    void send(byte[] header, byte[] buffer, int offset, int len) throws IOException {
        if (trace != null)
            trace.println("request " + (char) header[13] + " payload " + len + " bytes");
        write(header, 0, 14);
        write(buffer, offset, len);
        flush();
    }

    public void writeHeaderAndSend(byte[] header, byte[] buffer, int len) throws IOException {
        send(header, buffer, 0, len);
    }
}
