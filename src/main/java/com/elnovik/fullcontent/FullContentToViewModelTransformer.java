package com.elnovik.fullcontent;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.elnovik.R;
import com.elnovik.model.Photo;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the full content blocks of an item to the rows of the item view, one row per block; an ad's place has none
 * (FullContentAdConsumer puts the ad there).
 */
public class FullContentToViewModelTransformer {
    private final FragmentActivity activity;
    private final ImageLoader imageLoader;

    public FullContentToViewModelTransformer(FragmentActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    /**
     * Null gives an empty list. Ad places and unknown types add no row, so there can be fewer rows
     * than items.
     */
    public List<RecyclerViewModel> transform(List<FullContentItem> items) {
        List<RecyclerViewModel> models = new ArrayList<>();
        if (items == null) {
            return models;
        }
        // Read once per call, so every paragraph row gets the same size. A stored 0 means no
        // increment.
        float textSize = getTextSize(SharedPreference.readInteger("font_size_item", 0));
        for (FullContentItem item : items) {
            if (item.getType() == FullContentItem.TYPE_IMAGE) {
                Photo photo = new Photo(item.getContent());
                // A duration of 0 never makes a video. A width under 250 gives a small image, and
                // a missing size (-1) gives a large one.
                photo.setType(0, item.getWidth(), item.getHeight());
                models.add(new FullContentImageModel(activity, imageLoader, photo));
            } else if (item.getType() == FullContentItem.TYPE_VIDEO) {
                models.add(new FullContentVideoModel(activity, item.getContent()));
            } else if (item.getType() == FullContentItem.TYPE_TEXT) {
                final String text = item.getContent();
                SimpleTextModel model = new SimpleTextModel(activity, () -> text);
                model.setSidePadding(CommonUtilities.getSizeInDp(activity, 16));
                model.setTopPadding(CommonUtilities.getSizeInDp(activity, 8));
                model.setTextSize(textSize);
                model.supportsLink(true);
                models.add(model);
            }
        }
        return models;
    }

    /**
     * The text size (sp) of the full content paragraphs for the item view font increment.
     */
    public float getTextSize(int fontIncrement) {
        Context context = activity;
        // getDimensionPixelSize rounds to whole pixels, so converting back can be off by a
        // fraction of an sp. A 16sp dimen with increment 2 gives about 18.
        float px = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        return CommonUtilities.pixelsToSp(context, px) + fontIncrement;
    }
}
