// Stand-in for ExoPlayer 2.7/2.8 (com.google.android.exoplayer2): plain renderer, plays nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
