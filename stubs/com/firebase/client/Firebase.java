// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Firebase 2.x client: a reference into one in-memory tree shared by the
 * whole process. The URL's path is the tree path; the host is ignored. Writes apply at once;
 * listeners and completion callbacks are called later on the main looper.
 */
public class Firebase extends Query {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);
        void onAuthenticationError(FirebaseError error);
    }

    private static Context androidContext;

    public static void setAndroidContext(Context context) {
        androidContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Firebase(String url) {
        this(parseUrl(url));
    }

    Firebase(List<String> path) {
        super(Collections.unmodifiableList(path), 0);
    }

    private static List<String> parseUrl(String url) {
        if (url == null) throw new FirebaseException("Invalid Firebase url specified");
        int scheme = url.indexOf("://");
        String rest = scheme >= 0 ? url.substring(scheme + 3) : url;
        int end = rest.length();
        for (char c : new char[]{'?', '#'}) if (rest.indexOf(c) >= 0) end = Math.min(end, rest.indexOf(c));
        rest = rest.substring(0, end);
        int slash = rest.indexOf('/');
        if (rest.isEmpty() || slash == 0) throw new FirebaseException("Invalid Firebase url specified: " + url);
        return slash < 0 ? new ArrayList<String>() : split(new ArrayList<String>(), rest.substring(slash + 1));
    }

    private static List<String> split(List<String> into, String path) {
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            Store.checkKey(seg);
            into.add(seg);
        }
        return into;
    }

    /** A reference to a descendant; the path may contain '/'. */
    public Firebase child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        return new Firebase(split(new ArrayList<>(path), pathString));
    }

    /** The last path segment, or null for the root. */
    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    @Override public Firebase getRef() { return this; }

    public void setValue(Object value) { setValue(value, null, null, false); }

    public void setValue(Object value, Object priority) { setValue(value, priority, null, true); }

    public void setValue(Object value, CompletionListener listener) { setValue(value, null, listener, false); }

    private void setValue(Object value, Object priority, CompletionListener listener, boolean withPriority) {
        long now = System.currentTimeMillis();
        Store.Node node = Store.build(value, now);
        if (withPriority && node != null) node = new Store.Node(node.leaf, node.kids, Store.priority(priority, now));
        Store.set(path, node);
        complete(listener);
    }

    /** Sets the priority of an existing node (ignored if the node is empty, as in Firebase). */
    public void setPriority(Object priority) {
        Store.setPriority(path, Store.priority(priority, System.currentTimeMillis()));
    }

    public void removeValue() {
        Store.set(path, null);
    }

    public OnDisconnect onDisconnect() { return new OnDisconnect(); }

    /** Always succeeds, with a fresh anonymous uid per call. */
    public void authAnonymously(final AuthResultHandler handler) {
        final AuthData auth = new AuthData(UUID.randomUUID().toString());
        Store.post(() -> handler.onAuthenticated(auth));
    }

    private void complete(final CompletionListener listener) {
        if (listener != null) Store.post(() -> listener.onComplete(null, Firebase.this));
    }

    @Override public boolean equals(Object o) { return o instanceof Firebase && ((Firebase) o).path.equals(path); }

    @Override public int hashCode() { return path.hashCode(); }

    @Override public String toString() { return "https://stand-in.firebaseio.com/" + String.join("/", path); }
}
