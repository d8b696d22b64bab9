// Stand-in for Firebase Realtime Database's Query: ordering, bounds and limits over the children of
// a location, with Firebase's ordering (missing values, false, true, numbers, strings, maps; ties
// and orderByKey by key, integer-like keys first).
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    private static final int BY_KEY = 1, BY_CHILD = 2;

    final FirebaseDatabase db;
    final String[] path;

    private int orderBy;
    private String orderChild;
    private Object start, end;
    private boolean hasStart, hasEnd;
    private int limitFirst, limitLast;

    Query(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String path) {
        Query q = copy();
        // A second order call just replaces the earlier ordering in this stub, where Firebase
        // throws when orderBy calls are combined.
        q.orderBy = BY_CHILD;
        q.orderChild = path;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = BY_KEY;
        return q;
    }

    public Query startAt(double value) {
        return bound(true, ValueMapper.number(value));
    }

    public Query startAt(String value) {
        return bound(true, value);
    }

    public Query endAt(double value) {
        return bound(false, ValueMapper.number(value));
    }

    public Query equalTo(boolean value) {
        return bound(true, value).bound(false, value);
    }

    /**
     * Calling startAt, endAt or equalTo again silently overwrites the earlier bound here, where
     * Firebase throws on a repeated bound.
     */
    private Query bound(boolean isStart, Object value) {
        Query q = copy();
        if (isStart) {
            q.start = value;
            q.hasStart = true;
        } else {
            q.end = value;
            q.hasEnd = true;
        }
        return q;
    }

    public Query limitToFirst(int limit) {
        // Zero or negative limits are accepted, and 0 means no limit, unlike Firebase, which
        // throws on a non-positive limit.
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        // Both limits can also be set together here, while Firebase throws when a second limit is
        // set.
        q.limitLast = limit;
        return q;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    // ---- evaluation ----

    boolean isPlain() {
        return orderBy == 0 && !hasStart && !hasEnd && limitFirst == 0 && limitLast == 0;
    }

    /** What a listener compares to tell whether its data changed. */
    Object view(Object node) {
        if (isPlain()) return node;
        List<Object> view = new ArrayList<>();
        for (Map.Entry<String, Object> e : select(node)) view.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
        return view;
    }

    DataSnapshot snapshot(Object node) {
        String key = path.length == 0 ? null : path[path.length - 1];
        if (isPlain()) return new DataSnapshot(key, node, null);

        TreeMap<String, Object> children = ValueMapper.newMap();
        List<String> order = new ArrayList<>();
        for (Map.Entry<String, Object> e : select(node)) {
            children.put(e.getKey(), e.getValue());
            order.add(e.getKey());
        }
        return new DataSnapshot(key, children.isEmpty() ? null : children, order);
    }

    @SuppressWarnings("unchecked")
    private List<Map.Entry<String, Object>> select(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof TreeMap) list.addAll(((TreeMap<String, Object>) node).entrySet());

        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> ValueMapper.KEY_ORDER.compare(a.getKey(), b.getKey());
        if (orderBy == BY_CHILD)
            list.sort((a, b) -> {
                int c = compareValues(childOf(a.getValue()), childOf(b.getValue()));
                return c != 0 ? c : byKey.compare(a, b);
            });
        else list.sort(byKey);

        List<Map.Entry<String, Object>> bounded = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            if (hasStart && compareToBound(e, start) < 0) continue;
            if (hasEnd && compareToBound(e, end) > 0) continue;
            bounded.add(e);
        }

        if (limitFirst > 0 && bounded.size() > limitFirst) bounded = bounded.subList(0, limitFirst);
        if (limitLast > 0 && bounded.size() > limitLast) bounded = bounded.subList(bounded.size() - limitLast, bounded.size());
        return bounded;
    }

    private int compareToBound(Map.Entry<String, Object> e, Object bound) {
        if (orderBy == BY_CHILD) return compareValues(childOf(e.getValue()), bound);
        // Under orderByKey, a numeric bound is compared as its string form here, while Firebase
        // rejects non-string bounds with orderByKey.
        return ValueMapper.KEY_ORDER.compare(e.getKey(), String.valueOf(bound));
    }

    private Object childOf(Object node) {
        for (String part : FirebaseDatabase.split(orderChild))
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(part) : null;
        return node;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }
}
