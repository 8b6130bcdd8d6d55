// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the data at a
// location, read back as the real client does (numbers stored as Long convert to Integer or Double).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    /**
     * Children come in the stored map's own iteration order, while the real client returns them
     * sorted by key.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }

    // leaves as they are, child maps as new HashMaps
    static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    /**
     * Beyond number conversion nothing is mapped: a map read as a custom class throws here, while
     * the real client fills that object's fields.
     */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        Object plain = plain(value);
        if (plain == null || type.isInstance(plain)) {
            return (T) plain;
        }
        if (plain instanceof Number) {
            Number number = (Number) plain;
            double d = number.doubleValue();
            if (type == Integer.class && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                return (T) Integer.valueOf(number.intValue());
            }
            if (type == Long.class && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (T) Long.valueOf(number.longValue());
            }
            if (type == Double.class) {
                return (T) Double.valueOf(d);
            }
        }
        throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName()
                + " to " + type.getSimpleName());
    }
}
