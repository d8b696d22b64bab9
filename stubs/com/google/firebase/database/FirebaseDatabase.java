// Stand-in for Firebase Realtime Database: one database in this process's memory. Writes apply at
// once; their Tasks complete through the real Task API; value events are posted to the main thread
// and fire whenever the data a listener watches changes. The first getInstance() starts the game's
// server (GameServer) on this database. Tests call GameServer.reset() (or reset() here) to start
// over with an empty database.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object root;
    private boolean alive = true;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        boolean started;
        Object lastView;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            GameServer.start(instance);
        }
        return instance;
    }

    /** Drops all data and listeners; the next getInstance() starts afresh. For tests. */
    public static synchronized void reset() {
        if (instance != null) {
            synchronized (instance) {
                instance.alive = false;
                instance.registrations.clear();
            }
        }
        instance = null;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null)
            for (String p : path.split("/"))
                if (!p.isEmpty()) parts.add(p);
        return parts.toArray(new String[0]);
    }

    // ---- data ----

    synchronized Object read(String[] path) {
        Object n = root;
        for (String p : path) n = n instanceof TreeMap ? ((TreeMap<?, ?>) n).get(p) : null;
        return n;
    }

    Task<Void> write(String[] path, Object value) {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        try {
            Object node = ValueMapper.toNode(value, System.currentTimeMillis());
            synchronized (this) {
                root = put(root, path, 0, node);
                dispatch();
            }
            tcs.setResult(null);
        } catch (RuntimeException e) {
            tcs.setException(e);
        }
        return tcs.getTask();
    }

    /** Copies the maps along the path, so snapshots already taken keep their data. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> map = ValueMapper.newMap();
        if (node instanceof TreeMap) map.putAll((TreeMap<String, Object>) node);
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    // ---- listeners ----

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        if (!alive) return;
        if (once) {
            post(() -> {
                Object node;
                synchronized (this) {
                    if (!alive) return;
                    node = read(query.path);
                }
                listener.onDataChange(query.snapshot(node));
            });
            return;
        }

        Registration reg = new Registration(query, listener);
        registrations.add(reg);
        post(() -> {
            Object node;
            synchronized (this) {
                if (!registrations.contains(reg)) return;
                node = read(query.path);
                reg.lastView = query.view(node);
                reg.started = true;
            }
            listener.onDataChange(query.snapshot(node));
        });
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && String.join("/", r.query.path).equals(String.join("/", query.path)));
    }

    /** Queues an event for every started listener whose data changed. */
    private void dispatch() {
        for (Registration reg : new ArrayList<>(registrations)) {
            if (!reg.started) continue;
            Object node = read(reg.query.path);
            Object view = reg.query.view(node);
            if (Objects.equals(view, reg.lastView)) continue;
            reg.lastView = view;

            DataSnapshot snapshot = reg.query.snapshot(node);
            post(() -> {
                synchronized (this) {
                    if (!registrations.contains(reg)) return;
                }
                reg.listener.onDataChange(snapshot);
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
