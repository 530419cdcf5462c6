// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The process-wide in-memory database behind every Firebase ref: an immutable tree (every
 * write rebuilds the path to the root, so snapshots are free, stable copies) plus the value
 * listeners, whose callbacks are posted to the main looper.
 */
final class Store {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static Node root;
    private static final List<Reg> regs = new ArrayList<>();
    private static Handler handler;

    private Store() { }

    /** An immutable node: either a leaf (String, Boolean, Long, Double) or non-empty children. */
    static final class Node {
        final Object leaf;
        final TreeMap<String, Node> kids; // null for leaves, never empty
        final Object priority;            // null, Double or String

        Node(Object leaf, TreeMap<String, Node> kids, Object priority) {
            this.leaf = leaf; this.kids = kids; this.priority = priority;
        }

        Node child(String key) { return kids == null ? null : kids.get(key); }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Node)) return false;
            Node n = (Node) o;
            return Objects.equals(leaf, n.leaf) && Objects.equals(kids, n.kids) && Objects.equals(priority, n.priority);
        }

        @Override public int hashCode() { return Objects.hash(leaf, kids, priority); }
    }

    private static final class Reg {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Node last;
        boolean active = true;

        Reg(Query query, ValueEventListener listener, boolean once) {
            this.query = query; this.listener = listener; this.once = once;
        }
    }

    // ---- keys and order ------------------------------------------------------------------

    /** The key as an int if it is a canonical 32-bit integer ("0", "17", "-3"), else null. */
    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        if (!key.matches("-?(0|[1-9][0-9]*)") || key.equals("-0")) return null;
        long v = Long.parseLong(key);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    /** Firebase key order: integer-like keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static int priorityRank(Object p) { return p == null ? 0 : p instanceof Double ? 1 : 2; }

    /** Default (priority) order: no priority, numbers ascending, strings; ties by key. */
    static final Comparator<Map.Entry<String, Node>> PRIORITY_ORDER = (a, b) -> {
        Object pa = a.getValue().priority, pb = b.getValue().priority;
        int c = Integer.compare(priorityRank(pa), priorityRank(pb));
        if (c == 0 && pa instanceof Double) c = Double.compare((Double) pa, (Double) pb);
        if (c == 0 && pa instanceof String) c = ((String) pa).compareTo((String) pb);
        return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
    };

    static List<Map.Entry<String, Node>> ordered(Node n) {
        List<Map.Entry<String, Node>> list = new ArrayList<>();
        if (n != null && n.kids != null) list.addAll(n.kids.entrySet());
        list.sort(PRIORITY_ORDER);
        return list;
    }

    static void checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/\\x00-\\x1f\\x7f].*"))
            throw new FirebaseException("Invalid key: '" + key + "'. Keys must not contain '/', '.', '#', '$', '[', or ']'");
    }

    // ---- values -> nodes -----------------------------------------------------------------

    /** Turns a Java value (leaf, Map, List/array/Set, bean via Jackson) into a node; null = empty. */
    static Node build(Object value, long now) {
        Object plain;
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            plain = value;
        } else {
            try {
                plain = MAPPER.convertValue(value, Object.class);
            } catch (IllegalArgumentException e) {
                throw new FirebaseException("Failed to parse node with class " + value.getClass(), e);
            }
        }
        return buildPlain(plain, now);
    }

    @SuppressWarnings("unchecked")
    private static Node buildPlain(Object v, long now) {
        if (v == null) return null;
        if (v instanceof String || v instanceof Boolean) return new Node(v, null, null);
        if (v instanceof Number) return new Node(number((Number) v), null, null);
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (m.containsKey(".sv")) return new Node(serverValue(m.get(".sv"), now), null, null);
            Object priority = priority(m.get(".priority"), now);
            if (m.containsKey(".value")) {
                Node leaf = buildPlain(m.get(".value"), now);
                return leaf == null ? null : new Node(leaf.leaf, leaf.kids, priority);
            }
            TreeMap<String, Node> kids = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> e : m.entrySet()) {
                String key = String.valueOf(e.getKey());
                if (key.equals(".priority")) continue;
                checkKey(key);
                Node child = buildPlain(e.getValue(), now);
                if (child != null) kids.put(key, child);
            }
            return kids.isEmpty() ? null : new Node(null, kids, priority);
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            Object plain = MAPPER.convertValue(v, List.class);
            TreeMap<String, Node> kids = new TreeMap<>(KEY_ORDER);
            int i = 0;
            for (Object o : (List<Object>) plain) {
                Node child = buildPlain(o, now);
                if (child != null) kids.put(String.valueOf(i), child);
                i++;
            }
            return kids.isEmpty() ? null : new Node(null, kids, null);
        }
        return buildPlain(MAPPER.convertValue(v, Object.class), now);
    }

    /** Whole numbers come back as Long (as from the server), others as Double. */
    private static Object number(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) throw new FirebaseException("Invalid number: " + n);
        if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
        return d;
    }

    private static Object serverValue(Object sv, long now) {
        if ("timestamp".equals(sv)) return now;
        throw new FirebaseException("Unknown server value: " + sv);
    }

    /** Priorities are stored as Double (any number) or String. */
    @SuppressWarnings("unchecked")
    static Object priority(Object p, long now) {
        if (p == null || p instanceof String) return p;
        if (p instanceof Number) return ((Number) p).doubleValue();
        if (p instanceof Map && ((Map<String, Object>) p).containsKey(".sv"))
            return ((Number) serverValue(((Map<String, Object>) p).get(".sv"), now)).doubleValue();
        throw new FirebaseException("Invalid priority: must be a String, Number or ServerValue, got " + p.getClass());
    }

    // ---- nodes -> values -----------------------------------------------------------------

    /** Firebase's getValue(): leaves as is, children as HashMap, or ArrayList if keys look like indices. */
    static Object toValue(Node n) {
        if (n == null) return null;
        if (n.kids == null) return n.leaf;
        int max = -1;
        boolean array = true;
        for (String k : n.kids.keySet()) {
            Integer i = intKey(k);
            if (i == null || i < 0) { array = false; break; }
            max = Math.max(max, i);
        }
        if (array && max < 2 * n.kids.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toValue(n.kids.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Node> e : n.kids.entrySet()) map.put(e.getKey(), toValue(e.getValue()));
        return map;
    }

    // ---- the tree ------------------------------------------------------------------------

    static synchronized Node get(List<String> path) {
        Node n = root;
        for (Iterator<String> it = path.iterator(); n != null && it.hasNext(); ) n = n.child(it.next());
        return n;
    }

    private static Node put(Node n, List<String> path, int i, Node value) {
        if (i == path.size()) return value;
        TreeMap<String, Node> kids = new TreeMap<>(KEY_ORDER);
        if (n != null && n.kids != null) kids.putAll(n.kids);
        Node child = put(kids.get(path.get(i)), path, i + 1, value);
        if (child == null) kids.remove(path.get(i)); else kids.put(path.get(i), child);
        return kids.isEmpty() ? null : new Node(null, kids, n == null ? null : n.priority);
    }

    /** Replaces the node at path (null removes it) and raises events for changed listeners. */
    static synchronized void set(List<String> path, Node value) {
        root = put(root, path, 0, value);
        for (Reg r : new ArrayList<>(regs)) {
            List<String> p = r.query.path;
            boolean related = p.size() <= path.size() ? path.subList(0, p.size()).equals(p) : p.subList(0, path.size()).equals(path);
            if (!related || r.once) continue;
            Node view = r.query.view(get(p));
            if (!Objects.equals(view, r.last)) {
                r.last = view;
                deliver(r, view);
            }
        }
    }

    static synchronized void setPriority(List<String> path, Object priority) {
        Node n = get(path);
        if (n != null) set(path, new Node(n.leaf, n.kids, priority));
    }

    static synchronized void addListener(Query q, ValueEventListener l, boolean once) {
        Reg r = new Reg(q, l, once);
        r.last = q.view(get(q.path));
        regs.add(r);
        deliver(r, r.last);
    }

    static synchronized void removeListener(Query q, ValueEventListener l) {
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg r = it.next();
            if (r.listener == l && r.query.path.equals(q.path)) { r.active = false; it.remove(); }
        }
    }

    private static void deliver(final Reg r, Node view) {
        final DataSnapshot snap = new DataSnapshot(new Firebase(r.query.path), view);
        post(() -> {
            if (!r.active) return;
            if (r.once) synchronized (Store.class) { r.active = false; regs.remove(r); }
            r.listener.onDataChange(snap);
        });
    }

    /** Every callback of the stand-in runs later, on the main looper. */
    static synchronized void post(Runnable task) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }
}
