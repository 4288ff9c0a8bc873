/*
 * Stand-in for the database server's driver (com.selberix.jdbc), which cannot be had here:
 * a socket connection to the server stand-in (com.selberix.server.CacheServer) speaking its
 * frames: a 14-byte header (three little-endian ints A, B, C, 'X', the request code) and A
 * payload bytes. Failures of the connection are thrown as XEPException.
 */
package com.selberix.jdbc;

import com.selberix.xep.XEPException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CacheConnection {
    private Socket socket;
    private InStream in;
    private OutStream out;
    private PrintWriter trace;
    private boolean autoCommit = true;
    private final ConcurrentLinkedQueue<CacheListBuilder> pool = new ConcurrentLinkedQueue<>();

    public CacheConnection() {
    }

    public void xepConnect(String host, int port, String namespace, String user, String password) {
        xepConnect(host, port, namespace, user, password, null);
    }

    public synchronized void xepConnect(String host, int port, String namespace, String user,
                                        String password, String tracePathAndFile) {
        close();
        try {
            if (tracePathAndFile != null)
                trace = new PrintWriter(new FileWriter(tracePathAndFile, true), true);
            socket = new Socket(host, port);
            out = new OutStream(socket.getOutputStream(), trace);
            in = new InStream(socket.getInputStream());
        } catch (IOException ex) {
            close();
            throw new XEPException(ex);
        }
        autoCommit = true;
        request('N', namespace, user, password);
    }

    public synchronized void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
            // already gone
        }
        socket = null;
        if (trace != null)
            trace.close();
        trace = null;
    }

    public boolean isClosed() throws SQLException {
        Socket s = socket;
        return s == null || s.isClosed();
    }

    /** Off: a transaction starts; on again: it commits. */
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
        if (autoCommit != this.autoCommit)
            request('T', autoCommit ? "commit" : "start");
        this.autoCommit = autoCommit;
    }

    public synchronized void commit() throws SQLException {
        endTransaction("commit");
    }

    public synchronized void rollback() throws SQLException {
        endTransaction("rollback");
    }

    private void endTransaction(String how) {
        request('T', how);
        if (!autoCommit)
            request('T', "start");
    }

    /** A cleared list from the pool; takes no lock of the connection. */
    public CacheListBuilder getVList() {
        CacheListBuilder list = pool.poll();
        return list == null ? new CacheListBuilder() : list;
    }

    public void recycleVList(CacheListBuilder list) {
        list.clearList();
        pool.offer(list);
    }

    /** Calls a server function; the reply is its one value (String, Long, Double or byte[]). */
    public Object callFunction(String function, String className, Object[] args) {
        Object[] items = new Object[args.length + 2];
        items[0] = className;
        items[1] = function;
        System.arraycopy(args, 0, items, 2, args.length);
        CacheListReader reply = request('C', items);
        return reply.isEnd() ? null : reply.read();
    }

    private synchronized CacheListReader request(char code, Object... items) {
        CacheListBuilder list = new CacheListBuilder();
        try {
            for (Object item : items)
                list.setObject(item);
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
        byte[] frame = new byte[14 + list.getLength()];
        writeInt(frame, 0, list.getLength());
        frame[12] = 'X';
        frame[13] = (byte) code;
        list.copyData(frame, 14);
        return xepCallReturn(frame, list.getLength());
    }

    private static void writeInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++)
            bytes[at + i] = (byte) (value >> (8 * i));
    }

    /** Sends buffer[0..13] as the header and len payload bytes after it; reads the reply. */
    private int call(byte[] buffer, int len, boolean raise) {
        if (socket == null)
            throw new XEPException("Not connected.");
        try {
            out.send(buffer, buffer, 14, len);
            return in.readHeaderXEP(raise);
        } catch (IOException ex) {
            close();
            throw new XEPException(ex);
        }
    }

    public synchronized void xepCall(byte[] buffer, int len) {
        call(buffer, len, true);
    }

    /** The reply's status: for a request that answers yes or no, 1 or 0. */
    public synchronized int xepCallError(byte[] buffer, int len) {
        return call(buffer, len, false);
    }

    public synchronized CacheListReader xepCallReturn(byte[] buffer, int len) {
        call(buffer, len, true);
        return new CacheListReader(in.payload, in.payload.length, null);
    }

    /** The reply is a list of byte strings; gives each one. */
    public synchronized List<byte[]> xepCallReturnListByteArrays(byte[] buffer, int len) {
        CacheListReader reply = xepCallReturn(buffer, len);
        List<byte[]> chunks = new ArrayList<>();
        while (!reply.isEnd())
            chunks.add(reply.getBytesXEP());
        return chunks;
    }

    public OutStream getOutMessage() {
        return out;
    }

    public InStream getInMessage() {
        return in;
    }
}
