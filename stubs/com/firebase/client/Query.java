// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A location, optionally limited to its first n children in priority order. Children are
 * always in Firebase's default (priority) order, so orderByPriority() only marks the intent.
 */
public class Query {
    final List<String> path;
    final int limitFirst; // 0 = no limit

    Query(List<String> path, int limitFirst) {
        this.path = path;
        this.limitFirst = limitFirst;
    }

    public Query orderByPriority() { return new Query(path, limitFirst); }

    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(path, limit);
    }

    /** Delivers the current value now (asynchronously), then after every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addListener(this, listener, false);
        return listener;
    }

    /** Delivers the current value once (asynchronously). */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addListener(this, listener, true);
    }

    /** Stops every registration of this listener at this location, including undelivered events. */
    public void removeEventListener(ValueEventListener listener) {
        Store.removeListener(this, listener);
    }

    public Firebase getRef() { return new Firebase(path); }

    /** What a listener on this query sees of the node at its location. */
    Store.Node view(Store.Node n) {
        if (limitFirst == 0 || n == null || n.kids == null || n.kids.size() <= limitFirst) return n;
        TreeMap<String, Store.Node> kids = new TreeMap<>(Store.KEY_ORDER);
        for (Map.Entry<String, Store.Node> e : Store.ordered(n).subList(0, limitFirst)) kids.put(e.getKey(), e.getValue());
        return new Store.Node(null, kids, n.priority);
    }
}
