/*
 * Glide module whose registerComponents maps model types to loaders. Plain GlideUrl requests go
 * over OkHttp with the HTTPSConnection client, while Photo, Comment and VideoThumbnail each get
 * their own loader factory. applyOptions keeps Glide's defaults. PhotoLoader turns a Photo into
 * its URL and hands the download to the registered GlideUrl loader, so photos share that OkHttp
 * client.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.module.GlideModule;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;

import java.io.InputStream;

/**
 * Registers the app's Glide model loaders (declared in the manifest as a GlideModule meta-data)
 */
public class ElnovikGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(HTTPSConnection.getClient(context)));
        glide.register(Photo.class, InputStream.class, new PhotoLoader.Factory());
        glide.register(Comment.class, InputStream.class, new CommentAvatarLoader.Factory());
        glide.register(VideoThumbnail.class, InputStream.class, new VideoThumbnailModelLoader.Factory());
    }

    /**
     * Loads a Photo from its url through the GlideUrl loader
     */
    public static class PhotoLoader extends BaseGlideUrlLoader<Photo> {

        public static class Factory implements ModelLoaderFactory<Photo, InputStream> {
            /**
             * Holds up to 500 Photo-to-GlideUrl entries, shared by every PhotoLoader this factory
             * builds, so a photo's URL is built once per size.
             */
            private final ModelCache<Photo, GlideUrl> modelCache = new ModelCache<>(500);

            @Override
            public ModelLoader<Photo, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new PhotoLoader(factories.buildModelLoader(GlideUrl.class, InputStream.class), modelCache);
            }

            /**
             * Nothing to release, because the cache lives with the factory.
             */
            @Override
            public void teardown() {
            }
        }

        public PhotoLoader(ModelLoader<GlideUrl, InputStream> urlLoader, ModelCache<Photo, GlideUrl> modelCache) {
            super(urlLoader, modelCache);
        }

        @Override
        protected String getUrl(Photo model, int width, int height) {
            // Width and height are ignored, so every requested size maps to the same URL.
            return model.getUrl();
        }
    }
}
