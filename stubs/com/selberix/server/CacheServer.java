/*
 * Stand-in for the database server, which cannot be had here: a small in-memory server that
 * speaks the frames of the driver stand-in (com.selberix.jdbc.CacheConnection). Per namespace it
 * keeps globals (sorted trees of nodes holding records), id counters, server classes loaded from
 * class text, indexes and prepared queries; per connection a transaction journal. It listens on
 * 127.0.0.1, one thread per connection, all state guarded by one lock. Run it as a program with
 * the port as first argument, or in-process with new CacheServer(port) (0: any free port).
 */
package com.selberix.server;

import com.selberix.jdbc.CacheListBuilder;
import com.selberix.jdbc.CacheListReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CacheServer {
    private static final byte[] NONE = new byte[0];
    private static final Pattern CLASS = Pattern.compile("Class\\s+(\\S+)\\s+Extends\\s+(\\S+)");
    private static final Pattern PARAMETER = Pattern.compile("Parameter\\s+(\\w+)\\s*=\\s*\"?([^\";]*)\"?\\s*;");
    private static final Pattern PROPERTY =
            Pattern.compile("Property\\s+(\\S+)\\s+As\\s+(\\S+?)(\\s*\\[\\s*Identity\\s*\\])?\\s*;");
    private static final Pattern INDEX =
            Pattern.compile("Index\\s+(\\S+)\\s+On\\s*\\(([^)]*)\\)(\\s*\\[\\s*IdKey\\s*\\])?\\s*;");
    private static final Pattern SELECT =
            Pattern.compile("(?is)\\s*SELECT\\s+.*?\\s+FROM\\s+([\\w.%]+)(?:\\s+WHERE\\s+(.+?))?\\s*");
    private static final Pattern CONDITION = Pattern.compile("\\s*([A-Za-z%][\\w.%]*)\\s*(<>|!=|<=|>=|=|<|>)\\s*"
            + "(\\?|'(?:[^']|'')*'|-?(?:\\d+(?:\\.\\d*)?|\\.\\d+))\\s*(?:((?i:AND))\\s+|$)");
    private static final Pattern CANONICAL = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]*[1-9])?");
    private static final int CHUNK = 50;

    private final Object lock = new Object();
    private final Map<String, Namespace> namespaces = new HashMap<>();
    private final ServerSocket serverSocket;
    private final Thread acceptThread;

    /** Binds 127.0.0.1 at the port (0: any free port) and accepts on a daemon thread. */
    public CacheServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::accept, "CacheServer accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        CacheServer server = new CacheServer(Integer.parseInt(args[0]));
        System.out.println("CacheServer listening on 127.0.0.1:" + server.getPort());
        server.acceptThread.join();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Connection(socket), "CacheServer connection");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ex) {
            // the server socket was closed
        }
    }

    // ---------------------------------------------------------------- state

    /** The nodes of one tree, sorted by their subscripts. */
    private static final class Tree extends TreeMap<List<Object>, Object> {
        Tree() {
            super(CacheServer::compareSubscripts);
        }
    }

    private static final class ClassDef {
        String name, superName, timestamp = "0", subscript, identity;
        int importFlags = 1;
        final List<String[]> properties = new ArrayList<>();
        /** The IdKey's properties; null when the class has none. */
        List<String> idKey;
        /** Index name to property, without the IdKey. */
        final Map<String, String> indexes = new LinkedHashMap<>();
    }

    private static final class Namespace {
        /** Globals by name (without '^'): data and index globals. */
        final Map<String, Tree> globals = new HashMap<>();
        /** Per data global: record node to the list of its index nodes. */
        final Map<String, Tree> indexed = new HashMap<>();
        /** Per data global: record nodes waiting to be indexed. */
        final Map<String, Tree> waiting = new HashMap<>();
        final Map<String, Long> counters = new HashMap<>();
        final Map<String, ClassDef> classes = new HashMap<>();
        /** Root classes whose indexing is off. */
        final Set<String> indexingOff = new HashSet<>();
        final Map<Long, String> queries = new HashMap<>();
        long lastQuery;
    }

    /** A failure that a function answers as its error text. */
    private static final class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    private static Tree tree(Map<String, Tree> trees, String name) {
        Tree tree = trees.get(name);
        if (tree == null)
            trees.put(name, tree = new Tree());
        return tree;
    }

    // ---------------------------------------------------------------- subscripts

    /** Numbers before strings, numbers by value, strings by character. */
    private static int compareSubscript(Object a, Object b) {
        boolean numberA = a instanceof Number, numberB = b instanceof Number;
        if (numberA != numberB)
            return numberA ? -1 : 1;
        if (!numberA)
            return ((String) a).compareTo((String) b);
        if (a instanceof Long && b instanceof Long)
            return Long.compare((Long) a, (Long) b);
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }

    /** Element by element, a shorter prefix first. */
    private static int compareSubscripts(List<Object> a, List<Object> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = compareSubscript(a.get(i), b.get(i));
            if (c != 0)
                return c;
        }
        return Integer.compare(a.size(), b.size());
    }

    private static String numberText(Object number) {
        if (number instanceof Double)
            return new BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
        return number.toString();
    }

    /** A string that is a canonical number ("7", "-3", "2.5") is that number. */
    private static Object canonical(String s) {
        if (!CANONICAL.matcher(s).matches())
            return s;
        try {
            Object number = s.indexOf('.') < 0 ? (Object) Long.valueOf(s) : Double.valueOf(s);
            return numberText(number).equals(s) ? number : s;
        } catch (NumberFormatException ex) {
            return s;
        }
    }

    /** A value as a subscript: null is "", an integral double a long, text canonical. */
    private static Object subscript(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : value;
        }
        if (value instanceof byte[])
            value = new String((byte[]) value, UTF_8);
        return value instanceof String ? canonical((String) value) : value;
    }

    /** A bare number of a global reference or of a query. */
    private static Object number(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException ex) {
            return subscript(new BigDecimal(text).doubleValue());
        }
    }

    /** Comma-separated subscripts: quoted strings ("" a quote) or bare numbers. */
    private static List<Object> parseSubscripts(String s) {
        List<Object> subs = new ArrayList<>();
        int i = 0, n = s.length();
        while (true) {
            if (i < n && s.charAt(i) == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n)
                        throw new IllegalArgumentException("Bad subscripts: " + s);
                    char c = s.charAt(i);
                    if (c != '"')
                        text.append(c);
                    else if (i + 1 < n && s.charAt(i + 1) == '"')
                        text.append(s.charAt(++i));
                    else
                        break;
                }
                i++;
                subs.add(canonical(text.toString()));
            } else {
                int end = s.indexOf(',', i);
                end = end < 0 ? n : end;
                try {
                    subs.add(number(s.substring(i, end).trim()));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Bad subscript: " + s.substring(i, end));
                }
                i = end;
            }
            if (i == n)
                return subs;
            if (s.charAt(i) != ',')
                throw new IllegalArgumentException("Bad subscripts: " + s);
            i++;
        }
    }

    /** Ids as "7" or "a||12". */
    private static List<Object> splitIds(String ids) {
        List<Object> subs = new ArrayList<>();
        for (String id : ids.split("\\|\\|", -1))
            subs.add(canonical(id));
        return subs;
    }

    /** A global reference ^name or ^name(subscripts). */
    private static final class Ref {
        final String global;
        final List<Object> key;

        Ref(String text) {
            int open = text.indexOf('(');
            if (!text.startsWith("^") || text.length() < 2 || (open >= 0 && !text.endsWith(")")))
                throw new IllegalArgumentException("Bad global reference: " + text);
            global = text.substring(1, open < 0 ? text.length() : open);
            key = open < 0 ? new ArrayList<>() : parseSubscripts(text.substring(open + 1, text.length() - 1));
        }
    }

    // ---------------------------------------------------------------- lists and frames

    private static List<Object> decode(byte[] bytes) {
        CacheListReader reader = new CacheListReader(bytes, bytes.length, null);
        List<Object> items = new ArrayList<>();
        while (!reader.isEnd())
            items.add(reader.read());
        return items;
    }

    private static byte[] list(Object... values) throws Exception {
        CacheListBuilder list = new CacheListBuilder();
        for (Object value : values)
            list.setObject(value);
        return list.getData();
    }

    private static String str(Object value) {
        return value == null ? "" : value instanceof byte[] ? new String((byte[]) value, UTF_8) : value.toString();
    }

    private static byte[] bytes(Object value) {
        return value instanceof byte[] ? (byte[]) value : str(value).getBytes(UTF_8);
    }

    private static String text(byte[] bytes, int from, int to) {
        return new String(bytes, from, to - from, UTF_8);
    }

    private static int getInt(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | ((bytes[at + 1] & 0xff) << 8)
                | ((bytes[at + 2] & 0xff) << 16) | ((bytes[at + 3] & 0xff) << 24);
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++)
            bytes[at + i] = (byte) (value >> (8 * i));
    }

    // ---------------------------------------------------------------- a connection

    private final class Connection implements Runnable {
        private final Socket socket;
        private Namespace ns;
        /** While a transaction is open: per tree, the first old value of each changed node. */
        private IdentityHashMap<Tree, Tree> journal;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                byte[] header = new byte[14];
                while (true) {
                    try {
                        in.readFully(header);
                    } catch (EOFException ex) {
                        break;
                    }
                    byte[] payload = new byte[getInt(header, 0)];
                    in.readFully(payload);
                    int status = 0;
                    byte[] reply;
                    try {
                        Object result;
                        synchronized (lock) {
                            result = handle(header[13], getInt(header, 4), getInt(header, 8), payload);
                            lock.notifyAll();
                        }
                        if (result instanceof Integer) {
                            status = (Integer) result;
                            reply = NONE;
                        } else
                            reply = (byte[]) result;
                    } catch (Exception ex) {
                        status = -1;
                        reply = (ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes(UTF_8);
                    }
                    byte[] replyHeader = new byte[14];
                    putInt(replyHeader, 0, reply.length);
                    putInt(replyHeader, 4, status);
                    replyHeader[12] = 'X';
                    replyHeader[13] = header[13];
                    out.write(replyHeader);
                    out.write(reply);
                    out.flush();
                }
            } catch (IOException ex) {
                // the connection is gone
            } finally {
                synchronized (lock) {
                    rollback();
                }
            }
        }

        /** The reply's payload (byte[]), or its status (Integer) with no payload. */
        private Object handle(byte code, int b, int c, byte[] payload) throws Exception {
            if (code != 'N' && ns == null)
                throw new IllegalStateException("Not connected to a namespace.");
            switch (code) {
                case 'N':
                    String name = str(decode(payload).get(0));
                    ns = namespaces.get(name);
                    if (ns == null)
                        namespaces.put(name, ns = new Namespace());
                    return NONE;
                case 'T':
                    transaction(str(decode(payload).get(0)));
                    return NONE;
                case 'C':
                    return list(call(decode(payload)));
                case 'S':
                case 'K': {
                    String global = new Ref(text(payload, 0, b)).global;
                    long id = nextId(global);
                    store(classOfGlobal(global), global, key(id), Arrays.copyOfRange(payload, b, b + c), false);
                    return code == 'S' ? NONE : list(id);
                }
                case 'I': {
                    Ref ref = new Ref(text(payload, 0, b));
                    store(classOfGlobal(ref.global), ref.global, ref.key, Arrays.copyOfRange(payload, b, b + c), false);
                    return NONE;
                }
                case 'O': {
                    Ref ref = new Ref(text(payload, 0, b));
                    Object record = tree(ns.globals, ref.global).get(ref.key);
                    return record == null ? NONE : record;
                }
                case 'E': {
                    Ref ref = new Ref(text(payload, 0, b));
                    return tree(ns.globals, ref.global).containsKey(ref.key) ? 1 : 0;
                }
                case 'B': {
                    String global = new Ref(text(payload, 0, b)).global;
                    ClassDef root = classOfGlobal(global);
                    long first = (ns.counters.containsKey(global) ? ns.counters.get(global) : 0) + 1;
                    int pos = b;
                    for (int i = 0; i < c; i++) {
                        int length = getInt(payload, pos);
                        store(root, global, key(nextId(global)), Arrays.copyOfRange(payload, pos + 4, pos + 4 + length), false);
                        pos += 4 + length;
                    }
                    return list(first, first + c - 1);
                }
                case 'G':
                    bulkStore(b, payload);
                    return NONE;
                case 'W':
                    return query(c, decode(payload));
                default:
                    throw new IllegalArgumentException("Unknown request: " + (char) code);
            }
        }

        // ------------------------------------------------------------ nodes and transactions

        /** Sets (value null: removes) a node, keeping its first old value in the journal. */
        private void put(Tree tree, List<Object> key, Object value) {
            Object old = value == null ? tree.remove(key) : tree.put(key, value);
            if (journal != null) {
                Tree changed = journal.get(tree);
                if (changed == null)
                    journal.put(tree, changed = new Tree());
                if (!changed.containsKey(key))
                    changed.put(key, old);
            }
        }

        private void transaction(String how) {
            if (how.equals("start")) {
                if (journal == null)
                    journal = new IdentityHashMap<>();
            } else if (how.equals("commit"))
                journal = null;
            else if (how.equals("rollback"))
                rollback();
            else
                throw new IllegalArgumentException("Unknown transaction request: " + how);
        }

        private void rollback() {
            if (journal == null)
                return;
            for (Map.Entry<Tree, Tree> changed : journal.entrySet()) {
                for (Map.Entry<List<Object>, Object> old : changed.getValue().entrySet()) {
                    if (old.getValue() == null)
                        changed.getKey().remove(old.getKey());
                    else
                        changed.getKey().put(old.getKey(), old.getValue());
                }
            }
            journal = null;
            lock.notifyAll();
        }

        private List<Object> key(long id) {
            List<Object> key = new ArrayList<>();
            key.add(id);
            return key;
        }

        private long nextId(String global) {
            long id = (ns.counters.containsKey(global) ? ns.counters.get(global) : 0) + 1;
            ns.counters.put(global, id);
            return id;
        }

        /** Sets a node of a global; a record node of a class with indexes is indexed or waits. */
        private void store(ClassDef root, String global, List<Object> key, byte[] record, boolean now) {
            put(tree(ns.globals, global), key, record);
            if (root == null || root.indexes.isEmpty() || key.size() != keyCount(root))
                return;
            if (now || !ns.indexingOff.contains(root.name))
                index(root, key);
            else
                put(tree(ns.waiting, global), key, Boolean.TRUE);
        }

        /** Removes the node and the nodes below it, with their index entries. */
        private void kill(ClassDef root, String global, List<Object> prefix) {
            Tree tree = tree(ns.globals, global);
            List<List<Object>> keys = new ArrayList<>();
            for (List<Object> key : tree.tailMap(prefix, true).keySet()) {
                if (key.size() < prefix.size() || compareSubscripts(key.subList(0, prefix.size()), prefix) != 0)
                    break;
                keys.add(key);
            }
            for (List<Object> key : keys) {
                put(tree, key, null);
                if (root != null)
                    unindex(root, key);
            }
        }

        // ------------------------------------------------------------ classes and indexes

        private ClassDef classDef(String name) {
            ClassDef c = ns.classes.get(name);
            if (c == null)
                throw new Failure("Class " + name + " does not exist");
            return c;
        }

        private ClassDef rootOf(ClassDef c) {
            while (!c.superName.equals("%Persistent"))
                c = classDef(c.superName);
            return c;
        }

        /** The root class whose data global this is, or null. */
        private ClassDef classOfGlobal(String global) {
            for (ClassDef c : ns.classes.values()) {
                if (c.superName.equals("%Persistent") && (c.name + "D").equals(global))
                    return c;
            }
            return null;
        }

        /** The number of subscripts of the class's record nodes. */
        private int keyCount(ClassDef root) {
            return root.idKey == null ? 1 : root.idKey.size();
        }

        private boolean hasProperty(ClassDef c, String property) {
            for (String[] p : c.properties) {
                if (p[0].equals(property))
                    return true;
            }
            return false;
        }

        /** A property's value: from the node's subscripts for an id, else from the record. */
        private Object value(ClassDef c, List<Object> key, List<Object> record, String property) {
            if (c.idKey != null && c.idKey.contains(property))
                return key.get(c.idKey.indexOf(property));
            if (property.equals(c.identity))
                return key.get(0);
            int pos = c.importFlags == 0 ? 1 : 0;
            for (String[] p : c.properties) {
                if (p[0].equals(property))
                    return pos < record.size() ? record.get(pos) : "";
                if (!p[0].equals(c.identity) && (c.idKey == null || !c.idKey.contains(p[0])))
                    pos++;
            }
            return null;
        }

        /** Replaces the index entries of a record node. */
        private void index(ClassDef root, List<Object> key) {
            unindex(root, key);
            Object record = tree(ns.globals, root.name + "D").get(key);
            if (record == null)
                return;
            List<Object> values = decode((byte[]) record);
            List<List<Object>> entries = new ArrayList<>();
            for (Map.Entry<String, String> index : root.indexes.entrySet()) {
                List<Object> entry = new ArrayList<>();
                entry.add(canonical(index.getKey()));
                entry.add(subscript(value(root, key, values, index.getValue())));
                entry.addAll(key);
                put(tree(ns.globals, root.name + "I"), entry, NONE);
                entries.add(entry);
            }
            put(tree(ns.indexed, root.name + "D"), key, entries);
        }

        /** Removes the index entries of a node and its waiting entry. */
        @SuppressWarnings("unchecked")
        private void unindex(ClassDef root, List<Object> key) {
            String global = root.name + "D";
            Object entries = tree(ns.indexed, global).get(key);
            if (entries != null) {
                for (List<Object> entry : (List<List<Object>>) entries)
                    put(tree(ns.globals, root.name + "I"), entry, null);
                put(tree(ns.indexed, global), key, null);
            }
            if (tree(ns.waiting, global).containsKey(key))
                put(tree(ns.waiting, global), key, null);
        }

        private void loadClass(String text) {
            String[] lines = text.trim().split("\\s*\\n\\s*");
            Matcher m = CLASS.matcher(lines[0]);
            if (!m.matches() || lines.length < 3 || !lines[1].equals("{") || !lines[lines.length - 1].equals("}"))
                throw new Failure("Syntax error in class text: " + lines[0]);
            ClassDef c = new ClassDef();
            c.name = m.group(1);
            c.superName = m.group(2);
            for (int i = 2; i < lines.length - 1; i++) {
                String line = lines[i];
                if ((m = PARAMETER.matcher(line)).matches()) {
                    if (m.group(1).equals("IMPORTFLAGS") && m.group(2).matches("\\d+"))
                        c.importFlags = Integer.parseInt(m.group(2));
                    else if (m.group(1).equals("JAVATIMESTAMP"))
                        c.timestamp = m.group(2);
                    else if (m.group(1).equals("SUBSCRIPT"))
                        c.subscript = m.group(2);
                    else
                        throw new Failure("Syntax error in class text: " + line);
                } else if ((m = PROPERTY.matcher(line)).matches()) {
                    c.properties.add(new String[]{m.group(1), m.group(2)});
                    if (m.group(3) != null)
                        c.identity = m.group(1);
                } else if ((m = INDEX.matcher(line)).matches()) {
                    if (m.group(3) != null)
                        c.idKey = Arrays.asList(m.group(2).trim().split("\\s*,\\s*"));
                    else
                        c.indexes.put(m.group(1), m.group(2).trim());
                } else
                    throw new Failure("Syntax error in class text: " + line);
            }
            for (String s = c.superName; !s.equals("%Persistent"); s = classDef(s).superName) {
                if (s.equals(c.name))
                    throw new Failure("Class " + c.name + " extends itself");
            }
            ns.classes.put(c.name, c);
        }

        private String metaData(String name) {
            ClassDef c = classDef(name);
            StringBuilder m = new StringBuilder(c.timestamp).append(',').append(c.importFlags)
                    .append(",^").append(rootOf(c).name).append("D,,").append(c.indexes.size()).append(',');
            String keys = "%%";
            for (ClassDef k = c; ; k = classDef(k.superName)) {
                if (k.idKey != null) {
                    keys = String.join(":", k.idKey);
                    break;
                }
                if (k.superName.equals("%Persistent"))
                    break;
            }
            m.append(keys);
            for (String[] p : c.properties)
                m.append(',').append(p[0]).append(',').append(p[1]);
            return m.toString();
        }

        // ------------------------------------------------------------ functions

        /** A function call [class name, function name, args...]; its one answer. */
        private Object call(List<Object> items) throws Exception {
            String function = str(items.get(1));
            List<Object> args = items.subList(2, items.size());
            try {
                return function(function, args);
            } catch (Failure ex) {
                if (function.equals("InsertObjectNoId"))
                    return -1L;
                return function.equals("GetMetaData") ? "-1," + ex.getMessage() : ex.getMessage();
            }
        }

        private Object function(String function, List<Object> args) throws Exception {
            switch (function) {
                case "LoadClass": {
                    StringBuilder text = new StringBuilder();
                    for (Object arg : args)
                        text.append(str(arg));
                    loadClass(text.toString());
                    return "";
                }
                case "GetMetaData":
                    return metaData(str(args.get(0)));
                case "DeleteExtent": {
                    ClassDef c = classDef(str(args.get(0))), root = rootOf(c);
                    if (c != root) {
                        // a subclass: the records whose inheritance path (Java names) holds it
                        for (Map.Entry<List<Object>, Object> node : new ArrayList<>(tree(ns.globals, root.name + "D").entrySet())) {
                            if (node.getKey().size() == keyCount(root) && Arrays.asList(str(decode((byte[]) node.getValue()).get(0))
                                    .replaceAll("[^\\p{L}\\p{Nd}.~]", "").split("~")).contains(c.name))
                                kill(root, root.name + "D", node.getKey());
                        }
                        return "";
                    }
                    kill(root, root.name + "D", new ArrayList<>());
                    kill(null, root.name + "I", new ArrayList<>());
                    ns.counters.remove(root.name + "D");
                    return "";
                }
                case "DeleteClass":
                    ns.classes.remove(classDef(str(args.get(0))).name);
                    return "";
                case "StartIndexing": {
                    ClassDef root = rootOf(classDef(str(args.get(0))));
                    ns.indexingOff.remove(root.name);
                    for (List<Object> key : new ArrayList<>(tree(ns.waiting, root.name + "D").keySet()))
                        index(root, key);
                    lock.notifyAll();
                    return "";
                }
                case "StopIndexing":
                    ns.indexingOff.add(rootOf(classDef(str(args.get(0)))).name);
                    return "";
                case "WaitForIndexing": {
                    Tree waiting = tree(ns.waiting, rootOf(classDef(str(args.get(0)))).name + "D");
                    long end = System.currentTimeMillis() + 1000 * Long.parseLong(str(args.get(1)));
                    for (long left; !waiting.isEmpty() && (left = end - System.currentTimeMillis()) > 0; )
                        lock.wait(left);
                    return waiting.isEmpty() ? "1" : "0";
                }
                case "InsertObjectNoId": {
                    ClassDef root = rootOf(classDef(str(args.get(0))));
                    long id = nextId(root.name + "D");
                    store(root, root.name + "D", key(id), bytes(args.get(1)), true);
                    return id;
                }
                case "InsertObject": {
                    ClassDef root = rootOf(classDef(str(args.get(0))));
                    List<Object> key = new ArrayList<>();
                    for (Object id : decode(bytes(args.get(1))))
                        key.add(subscript(id));
                    store(root, root.name + "D", key, bytes(args.get(2)), true);
                    return "";
                }
                case "UpdateObject":
                case "DeleteObject": {
                    ClassDef c = classDef(str(args.get(0))), root = rootOf(c);
                    String id = str(args.get(1)), global = root.name + "D";
                    List<Object> key = splitIds(id);
                    if (!tree(ns.globals, global).containsKey(key))
                        throw new Failure("Object " + id + " does not exist");
                    if (function.equals("DeleteObject"))
                        kill(root, global, key);
                    else {
                        if (c.subscript != null)
                            key.add(canonical(c.subscript));
                        store(root, global, key, bytes(args.get(2)), true);
                    }
                    return "";
                }
                case "PrepareQuery":
                    ns.queries.put(++ns.lastQuery, str(args.get(0)));
                    return ns.lastQuery;
                case "CloseQuery":
                    ns.queries.remove(Long.parseLong(str(args.get(0))));
                    return "";
                default:
                    throw new IllegalArgumentException("Unknown function: " + function);
            }
        }

        // ------------------------------------------------------------ bulk store and queries

        /** G: class name, then records, each with its ids when flags & 1; flags & 4 indexes now. */
        private void bulkStore(int flags, byte[] p) {
            int length = getInt(p, 0);
            ClassDef root = rootOf(classDef(text(p, 4, 4 + length)));
            String global = root.name + "D";
            int pos = 4 + length;
            while (pos < p.length) {
                List<Object> key;
                if ((flags & 1) != 0) {
                    length = getInt(p, pos);
                    String ids = text(p, pos + 4, pos + 4 + length);
                    key = (flags & 4) == 0 ? parseSubscripts(ids) : splitIds(ids);
                    pos += 4 + length;
                } else
                    key = key(nextId(global));
                length = getInt(p, pos);
                store(root, global, key, Arrays.copyOfRange(p, pos + 4, pos + 4 + length), (flags & 4) != 0);
                pos += 4 + length;
            }
        }

        /** W: [class name, count, parameters...]; the records that match, in chunks. */
        private byte[] query(int handle, List<Object> items) throws Exception {
            String sql = ns.queries.get((long) handle);
            if (sql == null)
                throw new IllegalArgumentException("Unknown query handle: " + handle);
            Matcher m = SELECT.matcher(sql);
            if (!m.matches())
                throw new IllegalArgumentException("Syntax error in query: " + sql);
            ClassDef root = rootOf(classDef(m.group(1)));
            int count = items.size() > 1 && items.get(1) instanceof Number ? ((Number) items.get(1)).intValue() : 0;
            List<Object[]> conditions = new ArrayList<>();
            if (m.group(2) != null) {
                String where = m.group(2);
                Matcher c = CONDITION.matcher(where);
                int pos = 0, parameter = 0;
                boolean more = true;
                while (more) {
                    c.region(pos, where.length());
                    if (!c.lookingAt())
                        throw new IllegalArgumentException("Syntax error in query: " + sql);
                    if (!hasProperty(root, c.group(1)))
                        throw new IllegalArgumentException("Property " + c.group(1) + " does not exist in " + root.name);
                    String v = c.group(3);
                    Object value;
                    if (v.equals("?")) {
                        value = parameter < count && 2 + parameter < items.size() ? items.get(2 + parameter) : null;
                        parameter++;
                    } else if (v.startsWith("'"))
                        value = v.substring(1, v.length() - 1).replace("''", "'");
                    else
                        value = number(v);
                    conditions.add(new Object[]{c.group(1), c.group(2), value});
                    pos = c.end();
                    more = c.group(4) != null;
                }
            }
            CacheListBuilder reply = new CacheListBuilder(), chunk = new CacheListBuilder();
            int inChunk = 0;
            int keyCount = keyCount(root);
            for (Map.Entry<List<Object>, Object> node : tree(ns.globals, root.name + "D").entrySet()) {
                if (node.getKey().size() != keyCount)
                    continue;
                byte[] record = (byte[]) node.getValue();
                List<Object> values = conditions.isEmpty() ? null : decode(record);
                boolean match = true;
                for (Object[] condition : conditions) {
                    match = match && test(value(root, node.getKey(), values, (String) condition[0]),
                            (String) condition[1], condition[2]);
                }
                if (!match)
                    continue;
                chunk.set(record);
                if (++inChunk == CHUNK) {
                    reply.set(chunk);
                    chunk.clearList();
                    inChunk = 0;
                }
            }
            if (inChunk > 0)
                reply.set(chunk);
            return reply.getData();
        }
    }

    private static BigDecimal decimal(Object value) {
        try {
            if (value instanceof Long)
                return BigDecimal.valueOf((Long) value);
            if (value instanceof Double)
                return new BigDecimal(value.toString());
            return value instanceof String ? new BigDecimal((String) value) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** A comparison; false when either side is null. Numbers as numbers, else as text. */
    private static boolean test(Object a, String op, Object b) {
        if (a == null || b == null)
            return false;
        BigDecimal x = decimal(a), y = decimal(b);
        int c = x != null && y != null ? x.compareTo(y)
                : (a instanceof Double ? numberText(a) : str(a)).compareTo(b instanceof Double ? numberText(b) : str(b));
        switch (op) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }
}
