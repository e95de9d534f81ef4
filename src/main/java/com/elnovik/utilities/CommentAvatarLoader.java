/*
 * Glide stream loader that turns a Comment into avatar image data. Each request gets a new
 * CommentAvatarFetcher, built with the application context and an OkHttpClient obtained from
 * HTTPSConnection.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Comment;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class CommentAvatarLoader implements StreamModelLoader<Comment> {
    final OkHttpClient client;
    final Context context;

    public CommentAvatarLoader(Context context, ModelCache<Comment, InputStream> modelCache) {
        client = HTTPSConnection.getClient(context);
        // Keeps the application context rather than the one passed in, so the loader holds no
        // reference to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.cache = modelCache;
    }

    private final ModelCache<Comment, InputStream> cache;
    @Override
    public DataFetcher<InputStream> getResourceFetcher(Comment model, int width, int height) {
        return new CommentAvatarFetcher(context, model, client);
    }

    /**
     * Builds CommentAvatarLoader instances that share one model cache.
     */
    public static class Factory implements ModelLoaderFactory<Comment, InputStream> {
        /**
         * Created once per Factory, with a capacity of 500, and shared by every loader that this
         * factory builds.
         */
        private final ModelCache<Comment, InputStream> modelCache = new ModelCache<>(500);


        @Override
        public ModelLoader<Comment, InputStream> build(Context context,
                                                       GenericLoaderFactory factories) {
            return new CommentAvatarLoader(context, modelCache);
        }

        @Override
        public void teardown() {

        }
    }

}
