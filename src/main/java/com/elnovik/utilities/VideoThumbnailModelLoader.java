/*
 * Glide model loader that turns VideoThumbnail models into image input streams. The Factory hands
 * one shared cache of up to 100 model-to-GlideUrl entries to every loader it builds. Each loader
 * wraps an OkHttp URL loader built on HTTPSConnection's client, while getUrl gives the model's URL
 * for any size. getResourceFetcher returns a VideoThumbnailFetcher built from the model without
 * calling the base method.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.VideoThumbnail;

import java.io.InputStream;

public class VideoThumbnailModelLoader extends BaseGlideUrlLoader<VideoThumbnail>
{
	public static class Factory implements ModelLoaderFactory<VideoThumbnail, InputStream>
	{
		/**
		 * One cache for each factory, shared by every loader it builds, so entries outlive a
		 * single loader.
		 */
		private final ModelCache<VideoThumbnail, GlideUrl> modelCache = new ModelCache<>(100);
		@Override
		public ModelLoader<VideoThumbnail, InputStream> build(
			Context context,
			GenericLoaderFactory factories)
		{
			return new VideoThumbnailModelLoader(context, modelCache, factories);
		}

		@Override
		public void teardown()
		{
			// Do nothing.
		}
	}

	public VideoThumbnailModelLoader(Context context, ModelCache<VideoThumbnail, GlideUrl> modelCache, GenericLoaderFactory factories)
	{
		super(new OkHttpUrlLoader.Factory(HTTPSConnection.getClient(context)).build(context, factories), modelCache);
	}

	@Override
	protected String getUrl(VideoThumbnail model, int width, int height)
	{
		// Width and height are ignored, so every requested size maps to the same URL.
		return model.getURL();
	}

	@Override
	public DataFetcher<InputStream> getResourceFetcher(VideoThumbnail model, int width, int height)
	{
		return new VideoThumbnailFetcher(model);
	}
}
