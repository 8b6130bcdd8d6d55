// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory JSON tree for this
// process. Writes apply at once; value events and transactions run on the main looper, as the
// real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    // null, or a map from child keys to leaves (String, Long, Double, Boolean) and further maps
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    // starts from the project's server data, firebase-database.json on the class path
    private FirebaseDatabase() {
        try (java.io.InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json")) {
            if (in != null) {
                org.json.JSONObject json = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    root = put(root, segments(key), 0, normalize(json.get(key)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Query.join("", path));
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    // value is already normalized; every listener whose data may have changed is refreshed
    synchronized void write(String path, Object value) {
        root = put(root, segments(path), 0, value);
        for (Registration registration : registrations) {
            if (!registration.single && related(registration.query.path, path)) {
                registration.refresh();
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(query, listener, single);
        registrations.add(registration);
        registration.refresh();
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(path));
    }

    // doTransaction runs on a copy of the current data; its result is written only if the data
    // has not changed meanwhile, else it runs again on the new data (up to 25 times)
    void runTransaction(DatabaseReference ref, Transaction.Handler handler) {
        post(() -> {
            DatabaseError error = null;
            boolean committed = false;
            Object current = read(ref.path);
            for (int attempt = 1; ; attempt++) {
                Transaction.Result result;
                try {
                    result = handler.doTransaction(new MutableData(ref.getKey(), copy(current)));
                } catch (RuntimeException e) {
                    error = DatabaseError.fromException(e);
                    break;
                }
                if (result == null || !result.isSuccess()) {
                    break;
                }
                synchronized (this) {
                    Object now = read(ref.path);
                    if (Objects.equals(now, current)) {
                        write(ref.path, result.value());
                        current = read(ref.path);
                        committed = true;
                        break;
                    }
                    current = now;
                }
                if (attempt == 25) {
                    error = new DatabaseError("The transaction had too many retries");
                    break;
                }
            }
            handler.onComplete(error, committed, new DataSnapshot(ref.getKey(), current));
        });
    }

    private class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean posted;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }

        // called with the database locked: posts the query's current data, unless it is what was
        // posted last
        void refresh() {
            Object value = query.view(read(query.path));
            if (posted && Objects.equals(value, last)) {
                return;
            }
            posted = true;
            last = value;
            post(() -> {
                synchronized (FirebaseDatabase.this) {
                    if (!registrations.contains(this)) {
                        return;
                    }
                    if (single) {
                        registrations.remove(this);
                    }
                }
                listener.onDataChange(new DataSnapshot(query.key(), value));
            });
        }
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static List<String> segments(String path) {
        return path.isEmpty() ? Collections.emptyList() : Arrays.asList(path.split("/"));
    }

    // true when one path is the other or lies below it
    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> keys, int index, Object value) {
        if (index == keys.size()) {
            return value;
        }
        Map<String, Object> children = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        Object child = put(children.get(keys.get(index)), keys, index + 1, value);
        if (child == null) {
            children.remove(keys.get(index));
        } else {
            children.put(keys.get(index), child);
        }
        return children.isEmpty() ? null : children;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> children = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            children.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return children;
    }

    // Turns a value given to setValue into the stored form: numbers become Long (or Double), maps
    // and lists become child maps, and null or empty values mean no data.
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> children = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    children.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) {
                    children.put(String.valueOf(i), child);
                }
            }
        } else {
            throw new DatabaseException("Cannot store a value of type " + value.getClass().getName());
        }
        return children.isEmpty() ? null : children;
    }
}
