// Stand-in for Twitter Kit 3.x (com.twitter.sdk.android.core): plain sign-in, no network.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
