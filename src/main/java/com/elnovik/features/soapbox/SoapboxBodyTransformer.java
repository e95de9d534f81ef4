/*
 * Turns a soapbox entry's body into recycler view models, with text blocks interleaved with
 * images. generateItems splits the body around each URL from getImagesUrl, in list order.
 * transform then maps the resulting items to text or image models and drops empty text. If
 * splitting throws, the whole original body falls back to a single text item.
 */
package com.elnovik.features.soapbox;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.recyclermodels.ImageListModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SoapboxBodyTransformer {

	private static final int TYPE_TEXT = 0;
	private static final int TYPE_IMAGE = 1;

	private final Context context;

	public SoapboxBodyTransformer(Context context) {
		this.context = context;
	}

	public List<RecyclerViewModel> transform(SoapboxEntry entry) {
		final List<Item> items = generateItems(entry);
		List<RecyclerViewModel> models = new ArrayList<>();
		for (Item item : items) {

			// Text before, between or after images is often empty after trimming, so empty text
			// items are skipped, while image items are always kept.
			if (item.type == TYPE_TEXT && !TextUtils.isEmpty(item.body))
				models.add(createTextModel(item.body));

			if (item.type == TYPE_IMAGE)
				models.add(createImageModel(item.body));
		}
		return models;
	}

	private List<Item> generateItems(SoapboxEntry entry) {
		List<Item> items = new ArrayList<>();

		final List<String> images = entry.getImagesUrl();
		String body = entry.getBody();
		final String original = body;

		if (images == null || images.isEmpty()) {
			items.add(new Item(body, TYPE_TEXT));
		}
		else {
			try {
				// split the body around each image url, interleaving text and image items
				for (int i = 0; i < images.size(); i++) {
					String url = images.get(i);

					if (!TextUtils.isEmpty(body)) {
						final String[] results = body.split(Pattern.quote(url));
						if (results.length > 0) {
							final String part = results[0];
							items.add(new Item(part.trim(), TYPE_TEXT));

							if (results.length > 1)
								body = results[1];
							else
								body = "";
						}
					}

					items.add(new Item(url, TYPE_IMAGE));

					if (i == images.size() - 1) {
						if (!TextUtils.isEmpty(body)) {
							String part = body.trim();
							// When the body was exactly the URL, split returned an empty array and
							// left body unchanged, so this check keeps that URL from appearing a
							// second time as text.
							if (!images.contains(part)) {
								items.add(new Item(part, TYPE_TEXT));
							}
						}
					}
				}
			}
			catch (Exception e) {
				LogUtils.LOGI("SoapboxBodyTransformer", String.format("Error generating body items: %s", e.getMessage()));
				items.clear();
				items.add(new Item(original, TYPE_TEXT));
				return items;
			}
		}

		return items;
	}

	private ImageListModel createImageModel(String url) {
		return new ImageListModel(context, url);
	}

	private SimpleTextModel createTextModel(final String body) {
		final SimpleTextModel model = new SimpleTextModel(context, () -> body);
		model.setSidePadding(CommonUtilities.getSizeInDp(context, 16));
		model.supportsLink(true);
		return model;
	}

	private static class Item {
		String body;
		int type;

		public Item(String body, int type) {
			this.body = body;
			this.type = type;
		}
	}
}
