// Stand-in for Google Play Games' AnnotatedData: loaded data and whether it is stale (never, here).
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;
    private final boolean isStale;

    public AnnotatedData(T data, boolean isStale) {
        this.data = data;
        this.isStale = isStale;
    }

    public T get() {
        return data;
    }

    public boolean isStale() {
        return isStale;
    }
}
