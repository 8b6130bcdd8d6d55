// Stand-in for Firebase Realtime Database's MutableData: the data a transaction reads and changes.
package com.google.firebase.database;

public class MutableData {
    private final String key;
    private Object value;

    MutableData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return DataSnapshot.plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return DataSnapshot.convert(value, valueType);
    }

    /**
     * Unlike Firebase, bean objects throw DatabaseException here instead of storing their fields.
     */
    public void setValue(Object value) {
        this.value = FirebaseDatabase.normalize(value);
    }

    Object node() {
        return value;
    }

    @Override
    public String toString() {
        return "MutableData { key = " + key + ", value = " + getValue() + " }";
    }
}
