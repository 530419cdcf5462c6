// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable copy of the data at a location when the event was raised. */
public class DataSnapshot {
    private final Firebase ref;
    private final Store.Node node;

    DataSnapshot(Firebase ref, Store.Node node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() { return node != null; }

    /** String, Boolean, Long, Double, Map<String,Object> or List<Object> (keys 0..n); null if empty. */
    public Object getValue() { return Store.toValue(node); }

    /** The value mapped with Jackson (priority not included), like Firebase 2.x. */
    public <T> T getValue(Class<T> valueType) {
        try {
            return Store.MAPPER.convertValue(getValue(), valueType);
        } catch (IllegalArgumentException e) {
            throw new FirebaseException("Failed to bounce to type", e);
        }
    }

    /** Double, String or null. */
    public Object getPriority() { return node == null ? null : node.priority; }

    public DataSnapshot child(String path) {
        Firebase childRef = ref.child(path);
        Store.Node n = node;
        for (int i = ref.path.size(); n != null && i < childRef.path.size(); i++) n = n.child(childRef.path.get(i));
        return new DataSnapshot(childRef, n);
    }

    public long getChildrenCount() { return node == null || node.kids == null ? 0 : node.kids.size(); }

    /** The children in Firebase's default order (priority, then key). Can be iterated again. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Store.Node> e : Store.ordered(node)) list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return list;
    }

    public String getKey() { return ref.getKey(); }

    public Firebase getRef() { return ref; }

    @Override public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }"; }
}
