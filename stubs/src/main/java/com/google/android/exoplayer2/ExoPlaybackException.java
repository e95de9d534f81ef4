// Stand-in for ExoPlayer 2.7/2.8 (com.google.android.exoplayer2): plain renderer, plays nothing.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
