// Stand-in for ExoPlayer 2.7/2.8 (com.google.android.exoplayer2): plain renderer, plays nothing.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
