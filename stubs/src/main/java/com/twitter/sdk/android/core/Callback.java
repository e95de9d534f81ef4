// Stand-in for Twitter Kit 3.x (com.twitter.sdk.android.core): plain sign-in, no network.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
