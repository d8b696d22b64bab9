// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging view of the data at one
// location (or of a query's children, in the query's order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object node;
    // The children's order for a query; null means key order
    private final List<String> order;

    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return ValueMapper.toRaw(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromNode(node, valueType);
    }

    /**
     * Unlike Firebase, which throws a DatabaseException for a path with '.', '#', '$', '[' or ']',
     * this child() checks nothing and simply finds no data there.
     */
    public DataSnapshot child(String path) {
        Object n = node;
        String last = key;
        for (String part : FirebaseDatabase.split(path)) {
            n = n instanceof TreeMap ? ((TreeMap<?, ?>) n).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, n, null);
    }

    public long getChildrenCount() {
        return node instanceof TreeMap ? ((TreeMap<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (!(node instanceof TreeMap)) return children;
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> map = (TreeMap<String, Object>) node;
        if (order != null)
            for (String k : order) children.add(new DataSnapshot(k, map.get(k), null));
        else
            for (Map.Entry<String, Object> e : map.entrySet()) children.add(new DataSnapshot(e.getKey(), e.getValue(), null));
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
