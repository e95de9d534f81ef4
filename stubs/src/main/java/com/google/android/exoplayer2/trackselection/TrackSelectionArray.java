// Stand-in for ExoPlayer 2.7/2.8 (com.google.android.exoplayer2): plain renderer, plays nothing.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
