/*
 * Immutable holder of a video thumbnail URL, used as a Glide model.
 */
package com.elnovik.model;

public class VideoThumbnail {
    private final String url;

    public VideoThumbnail(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
