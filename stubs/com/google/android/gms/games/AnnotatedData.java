// Stand-in for Play Games' AnnotatedData: a loaded result, as the server gave it.
package com.google.android.gms.games;

/**
 * Lacks the real class's isStale, which tells whether the data came from a stale cache.
 */
public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
