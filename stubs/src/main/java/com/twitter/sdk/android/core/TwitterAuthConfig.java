// Stand-in for Twitter Kit 3.x (com.twitter.sdk.android.core): plain sign-in, no network.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
}
