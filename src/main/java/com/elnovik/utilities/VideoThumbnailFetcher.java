/*
 * Glide data fetcher that turns a video URL into an image stream: MediaMetadataRetriever grabs one
 * frame, which is JPEG-encoded into memory and handed back as a byte stream for Glide to decode.
 * The URL doubles as the cache id, so one thumbnail is cached per video address.
 */
package com.elnovik.utilities;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.elnovik.model.VideoThumbnail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Streams a frame of the video as its thumbnail (JPEG).
 */
public class VideoThumbnailFetcher implements DataFetcher<InputStream> {

    private final VideoThumbnail model;

    public VideoThumbnailFetcher(VideoThumbnail model) {
        this.model = model;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload taking a header map accepts remote URLs; the map is empty, so no extra
            // headers are sent.
            retriever.setDataSource(model.getURL(), new HashMap<String, String>());
            Bitmap frame = retriever.getFrameAtTime();
            // A null frame is reported as IOException so Glide treats the load as failed.
            if (frame == null) {
                throw new IOException("No frame in " + model.getURL());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 90 of 100; the frame is recycled once encoded because only the JPEG bytes
            // are returned.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            frame.recycle();
            return new ByteArrayInputStream(out.toByteArray());
        } finally {
            // Runs on success and on any exception, so the retriever is always released.
            retriever.release();
        }
    }

    @Override
    public void cleanup() {
        // the stream is in memory: nothing to close
    }

    @Override
    public String getId() {
        return model.getURL();
    }

    @Override
    public void cancel() {
        // a frame extraction cannot be interrupted
    }
}
