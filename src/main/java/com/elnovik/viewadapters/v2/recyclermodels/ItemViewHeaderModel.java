/*
 * Binds the header row of an item's detail list: the cover image, title, metadata line, read-later
 * icon and an options bar with source and video counts. A full bind first filters the cluster's
 * sources against the names held by SourceDBAdapter and selects the item to show, then fills text,
 * colours and the cover. The cover's load listener may collapse the image and move the title when
 * the loaded bitmap would be cropped too much. A partial bind with the payload
 * "EVENT_READ_ITEM_CHANGED" only swaps the read-later icon, and every option click goes to the one
 * ArticleOptionsListener passed in.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines the header of the item detail view.
 */
public class ItemViewHeaderModel extends RecyclerViewModel<RelatedItems, ItemViewHeaderModel.ViewHolder> {
    /**
     * Receives clicks from the share, web view and read-later icons, and from the more-sources and
     * videos containers when those are enabled.
     */
    private final ArticleOptionsListener optionsListener;
    private ImageLoader imageLoader;
    /**
     * Passed on to the metadata text; when false, the source and video count labels are hidden and
     * disabled.
     */
    private boolean isShowingCluster;

    public ItemViewHeaderModel(Context context, ImageLoader imageLoader, RelatedItems model, ArticleOptionsListener optionsListener, boolean isShowingCluster) {
        super(context, model);
        this.isShowingCluster = isShowingCluster;
        this.imageLoader = imageLoader;
        this.optionsListener = optionsListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, position, payloads);
        // The super call always runs first; an empty or null payload list stops here, so nothing
        // more than the superclass binding happens.
        if (payloads == null || payloads.size() <= 0) return;
        // Only the first payload is checked; any other payload, or a holder of another class,
        // leaves the read-later icon untouched.
        if (viewHolder instanceof ViewHolder && "EVENT_READ_ITEM_CHANGED".equals(payloads.get(0))) {
            if (model.isReadLater()) {
                ((ViewHolder) viewHolder).readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
            } else {
                ((ViewHolder) viewHolder).readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Without a model or cluster nothing is bound and the call only logs.
        if (model == null || model.clusters == null) {
            LogUtils.LOGD("Cluster/item is null!");
            return;
        }
        Clusters cluster = model.clusters;
        updateTextSize(holder);

        // The source names are copied into a HashSet and used to filter the cluster before
        // setItemToShow picks the entry matching this model's item id.
        Set<String> allSources = new HashSet<>(SourceDBAdapter.getInstance(context).getAllSourcesNames());
        cluster.filterBlockedSources(allSources);
        cluster.setItemToShow(model.getItemID());

        // In portrait the title and the rest of the metadata share metadata_text_color; in
        // landscape both become white.
        int textColor = ContextCompat.getColor(context, R.color.metadata_text_color);
        int titleColor = textColor;
        boolean landscape = UIUtils.isLandscape(context);

        if (landscape) {
            textColor = Color.WHITE;
            titleColor = Color.WHITE;
        }
        holder.metadata.setText(CommonUtilities.getMetadataText(context, isShowingCluster, model, titleColor, textColor, 0));

        Photo coverPhoto = model.getPhoto();
        int coverType = coverPhoto.getType();

        // The cover is sized for its photo type first; NO_IMAGE and SMALL_IMAGE also switch to the
        // imageless layout, though the load below still runs.
        ImageViewAspectRatioUtil.updateLayoutParams(coverType, holder.cover);
        if (coverType == ImageViewAspectRatioUtil.NO_IMAGE || coverType == ImageViewAspectRatioUtil.SMALL_IMAGE) {
            hideImage(holder);
        }
        // onResourceReady returns true so Glide does not set the drawable itself; only an image
        // that is kept gets passed to the target. onException returns false, leaving failure
        // handling to Glide.
        imageLoader.loadImage(coverPhoto, holder.cover, true, new RequestListener<Photo, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, Photo model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Here model is the loaded Photo parameter, which shadows the field of the same
                // name.
                int coverWidth = model.getWidth();
                int coverHeight = model.getHeight();
                int bmpWidth = resource.getIntrinsicWidth();
                int bmpHeight = resource.getIntrinsicHeight();

                float widthScale = ((float) bmpWidth) / coverWidth;
                float heightScale = ((float) bmpHeight) / coverHeight;
                float scale = Math.max(widthScale, heightScale);
                // resizeHeight equals heightScale divided by scale, so it is 1 whenever the height
                // ratio is the larger one. Example: cover 500x500 and bitmap 1000x100 give
                // widthScale 2, heightScale 0.2, scale 2, resizeHeight 100/(500*2) = 0.1, so the
                // image is hidden.
                float resizeHeight = bmpHeight / (coverHeight * scale);
                // Images that would be cropped to a third of their height or less are hidden
                if (resizeHeight <= 0.33) {
                    hideImage(holder);
                } else {
                    target.onResourceReady(resource, null);
                }
                return true;
            }

            @Override
            public boolean onException(Exception e, Photo model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
        });
        holder.title.setText(CommonUtilities.safeMark(model.getTitle()));
        if (model.isReadLater()) holder.readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
        else holder.readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
        // Built from the cluster after its blocked sources were filtered out.
        initOptionsBar(model.clusters, holder.root);
    }

    /**
     * The title size is text_size_big converted from pixels to sp plus the stored "font_size_item"
     * offset, which defaults to 0; a 20sp base with an offset of 2 gives 22sp.
     */
    private void updateTextSize(ViewHolder holder) {
        int textSize = SharedPreference.readInteger("font_size_item", 0);
        final float titleTextSizePixels = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float titleTextSizeSp = CommonUtilities.pixelsToSp(context, titleTextSizePixels);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSizeSp + textSize);
    }

    /**
     * Looks up the option views from the root on each bind and sets enabled state, count labels
     * and click listeners from the cluster's maximum item count and its video count.
     */
    private void initOptionsBar(Clusters cluster, View root) {
        int maxItemsCount = cluster.getMaxItemsCount();
        int videos = NumberOfVideosInCluster.getNumbersOfVideos(cluster.getRelatedItems());

        TextView moreSourcesNum = root.findViewById(R.id.option_more_sources_text);
        TextView videosNum = root.findViewById(R.id.option_videos_text);
        ImageView moreSourcesIcon = root.findViewById(R.id.option_more_sources_icon);
        ImageView videosIcon = root.findViewById(R.id.option_videos_icon);
        ViewGroup optionsSourceContainer = root.findViewById(R.id.option_more_sources);
        ViewGroup optionVideosContainer = root.findViewById(R.id.option_videos);
        ImageView shareIcon = root.findViewById(R.id.imageViewShareIcon);
        ImageView webviewIcon = root.findViewById(R.id.imageViewWebviewIcon);
        ImageView readLater = root.findViewById(R.id.imageViewReadLaterIcon);

        // With a maxItemsCount of 1 or less the more-sources option is disabled and its label
        // blank; with 3 the label reads "3" and taps reach the listener.
        if (maxItemsCount <= 1) {
            optionsSourceContainer.setEnabled(false);
            moreSourcesIcon.setEnabled(false);
            moreSourcesNum.setText("");
        } else {
            moreSourcesIcon.setEnabled(true);
            optionsSourceContainer.setEnabled(true);
            moreSourcesNum.setText(String.valueOf(maxItemsCount));
            optionsSourceContainer.setOnClickListener(optionsListener);
        }
        // These three icons get the listener on every bind, whatever the counts.
        webviewIcon.setOnClickListener(optionsListener);
        readLater.setOnClickListener(optionsListener);
        shareIcon.setOnClickListener(optionsListener);

        // The video count comes from the cluster's related items; a count of 0 disables the option
        // and clears its label.
        if (videos > 0) {
            optionVideosContainer.setEnabled(true);
            videosIcon.setEnabled(true);
            videosNum.setText(String.valueOf(videos));
            optionVideosContainer.setOnClickListener(optionsListener);
        } else {
            videosIcon.setEnabled(false);
            optionVideosContainer.setEnabled(false);
            videosNum.setText("");
        }
        // Outside cluster mode both count labels are hidden and disabled, overriding what was set
        // above.
        if (!isShowingCluster) {
            moreSourcesNum.setVisibility(View.GONE);
            videosNum.setVisibility(View.GONE);
            moreSourcesNum.setEnabled(false);
            videosNum.setEnabled(false);
        }

        // The read-later icon is not tinted here; its drawable is chosen from model.isReadLater()
        // instead.
        tintOptions(webviewIcon, shareIcon, videosIcon, moreSourcesIcon);
    }

    /**
     * Applies the selector_article_option colour state list to each view, so the tint follows each
     * view's state.
     */
    void tintOptions(View... views) {
        for (View view : views) {
            UIUtils.tintViewWithColorStateList(view, R.color.selector_article_option);
        }
    }

    /**
     * Always pushes the options bar down by the toolbar height, which needs the context to be an
     * Activity or the cast throws. Only in landscape, and only once the cover has a measured
     * height, is the title moved out of the cover area and the cover hidden.
     */
    private void hideImage(final ViewHolder holder) {
        LinearLayout options = holder.root.findViewById(R.id.options);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) options.getLayoutParams();
        layoutParams.topMargin = UIUtils.getToolbarHeight((Activity) context);
        if (!UIUtils.isLandscape(context)) return;
        // A height of 0 means the cover has not been laid out yet, as when this runs during the
        // first bind; then only the margin changes.
        if (holder.cover.getHeight() == 0) return;
        ViewGroup titleContainer = (ViewGroup) holder.title.getParent();
        titleContainer.setBackgroundColor(Color.TRANSPARENT);
        titleContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int padding = CommonUtilities.getSizeInDp(context, 16);
        titleContainer.setPadding(0, padding, 0, 0);
        holder.title.setTextColor(Color.BLACK);
        ((ViewGroup) titleContainer.getParent()).removeView(titleContainer);
        LinearLayout rootView = (LinearLayout) holder.root.findViewById(R.id.frag_container);
        // The title is inserted right after the options bar; indexOfChild returns -1 if options is
        // not a direct child of frag_container, which would put the title at index 0.
        int toolbarIndex = rootView.indexOfChild(options);
        rootView.addView(titleContainer, toolbarIndex + 1);
        ImageViewAspectRatioUtil.updateLayoutParams(1, holder.cover);
        holder.cover.invalidate();
        holder.cover.setVisibility(View.GONE);
    }

    /**
     * Both identity and content are judged by itemID alone, so a changed title or photo with the
     * same itemID counts as the same content.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other))
            return false;
        return ((RelatedItems) other.getModel()).itemID == model.itemID;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other))
            return false;
        return ((RelatedItems) other.getModel()).itemID == model.itemID;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER;
    }

    /**
     * Caches the header's views; the title view is cast to TextViewPlus, so the layout must use
     * that class, and root is the item view itself.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView title;
        private ImageView readLaterIcon;
        private TextView metadata;
        private ViewGroup root;

        public ViewHolder(View view) {
            super(view);
            root = (ViewGroup) view;
            cover = view.findViewById(R.id.cover);
            title = (TextViewPlus) view.findViewById(R.id.textViewArticleTitle);
            metadata = view.findViewById(R.id.metadata);
            readLaterIcon = view.findViewById(R.id.imageViewReadLaterIcon);
        }
    }
}
