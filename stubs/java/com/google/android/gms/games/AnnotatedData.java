/* Stand-in for Play Games Services' AnnotatedData: a result, always fresh from the stand-in server. */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }

    public boolean isStale() {
        return false;
    }
}
