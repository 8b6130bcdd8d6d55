// Stand-in for Firebase Realtime Database's Query: value listeners on a location, optionally
// ordered by a child, starting at a number and limited to the last children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Double start;
    private final int limit;

    Query(FirebaseDatabase database, String path, String orderBy, Double start, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, join("", path), start, limit);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderBy, value, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderBy, start, limit);
    }

    // fires now with the current data, then on every change of it
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    // The data this query sees at its location: the children that pass startAt, ordered by the
    // orderBy child (then by key), and only the last `limit` of them.
    @SuppressWarnings("unchecked")
    Object view(Object value) {
        if ((orderBy == null && limit == 0) || !(value instanceof Map)) {
            return value;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderBy != null) {
            entries.sort((a, b) -> {
                int order = compare(childAt(a.getValue()), childAt(b.getValue()));
                return order != 0 ? order : a.getKey().compareTo(b.getKey());
            });
            if (start != null) {
                entries.removeIf(e -> compare(childAt(e.getValue()), start) < 0);
            }
        }
        if (limit > 0 && entries.size() > limit) {
            entries = entries.subList(entries.size() - limit, entries.size());
        }
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children.isEmpty() ? null : children;
    }

    private Object childAt(Object value) {
        for (String key : orderBy.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    // Firebase's order of values: null, false, true, numbers, strings, then objects
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    private static int compare(Object a, Object b) {
        int order = Integer.compare(rank(a), rank(b));
        if (order != 0) {
            return order;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    // base and path joined with '/', empty segments dropped
    static String join(String base, String path) {
        StringBuilder result = new StringBuilder(base);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                result.append(result.length() > 0 ? "/" : "").append(key);
            }
        }
        return result.toString();
    }
}
