/*
 * Binds list rows for Clusters items in a RecyclerView that picks a delegate per row. getViewType
 * chooses one of four layouts from the list mode and from whether the shown item has a photo.
 * onCreateViewHolder inflates that layout into a BaseClusterViewHolder, and onBindViewHolder fills
 * it from the cluster's shown item. Search mode takes a short path that hides options, read marks,
 * tags and comments. Other modes wire share, read-later and more-sources to one
 * ArticleOptionsListener, show a tag or a tag picker, mark read rows and show the latest comment
 * or a count. The font increment is read at construction and again only through updateFontSize.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.views.TagView;

import java.util.Arrays;
import java.util.List;

public class ClusterAdapterDelegate implements AdapterDelegate<Object> {

    /**
     * Passed as the share tag to each ArticleOptionsListener built in onBindViewHolder.
     */
    private String SHARED_FROM = "Summary";

    private final Context context;
    private final LayoutInflater infalter;
    private final ImageLoader imgLoader;
    private final ViewPreloadSizeProvider preLoadSizeProvider;
    private final List<Integer> viewTypes;
    private final TagsManager tagsManager;
    private final CommentsManager commentsMgr;
    private SummaryViewAdapter.SummaryClickListener summaryClickListener;
    /**
     * Not final because setOnReadLaterChangedListener can replace it; each row's
     * ArticleOptionsListener takes the value current at its bind.
     */
    private ArticleOptionsListener.OnReadLaterChangedListener readLaterListener;
    private final Resources res;

    /**
     * Points added to the base sp sizes of title and description in setTextsSize. It is cached
     * from preferences, so rows bound after a preference change keep the old value until
     * updateFontSize runs.
     */
    private int fontIncrement;

    public ClusterAdapterDelegate(Context context, SummaryViewAdapter.SummaryClickListener summaryClickListener,
                                  ArticleOptionsListener.OnReadLaterChangedListener readLaterListener,
                                  ViewPreloadSizeProvider preLoadSizeProvider) {
        // Delegates with mode 0; how 0 compares with SummaryViewAdapter's mode constants decides
        // which bind path runs.
        this(context, summaryClickListener, readLaterListener, preLoadSizeProvider, 0);
    }

    /**
     * Compared with SummaryViewAdapter.MODE_SEARCH to pick the search bind path, and with
     * MODE_MORE_SOURCES to turn on simple mode. Simple mode hides the sources count, skips
     * comments and uses the item's own read flag instead of the cluster's.
     */
    private int mode;

    public ClusterAdapterDelegate(Context context, SummaryViewAdapter.SummaryClickListener summaryClickListener,
                                  ArticleOptionsListener.OnReadLaterChangedListener readLaterListener,
                                  ViewPreloadSizeProvider preLoadSizeProvider, int mode) {
        this.context = context;
        infalter = LayoutInflater.from(context);
        imgLoader = new ImageLoader(context);
        this.preLoadSizeProvider = preLoadSizeProvider;
        // Every value getViewType can return is in this list.
        viewTypes = Arrays.asList(VIEW_TYPE_CLUSTER, VIEW_TYPE_CLUSTER_COLLAPSED, VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG, VIEW_TYPE_CLUSTER_NO_IMG);
        tagsManager = TagsManager.getInstance(context);
        commentsMgr = CommentsManager.getInstance(context);
        this.summaryClickListener = summaryClickListener;
        this.readLaterListener = readLaterListener;
        res = context.getResources();
        // getFontIncrement reads context, so this call must stay after context is assigned.
        this.fontIncrement = getFontIncrement();
        this.mode = mode;
    }

    @Override
    public boolean isForViewType(Object items, int position) {
        // Claims a row by item type alone, so any Clusters instance at any position is bound here;
        // position is not used.
        return items instanceof Clusters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Starts from the image layout, so a view type outside the four known ids inflates
        // list_item_image2.
        int layoutRes = R.layout.list_item_image2;
        switch (viewType) {
            case VIEW_TYPE_CLUSTER_NO_IMG:
                layoutRes = R.layout.list_item_no_image2;
                break;
            case VIEW_TYPE_CLUSTER:
                layoutRes = R.layout.list_item_image2;
                break;
            case VIEW_TYPE_CLUSTER_COLLAPSED:
                layoutRes = R.layout.list_item_collapsed;
                break;
            case VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG:
                layoutRes = R.layout.list_item_no_image_collapsed;
                break;
        }

        View view = infalter.inflate(layoutRes, parent, false);
        BaseClusterViewHolder vh = new BaseClusterViewHolder(view);
        // Only the full image layout gets its cover resized, with ImageViewAspectRatioUtil called
        // with 3; collapsed layouts keep their own cover size.
        if (viewType == VIEW_TYPE_CLUSTER) {
            ImageViewAspectRatioUtil.updateLayoutParams(3, vh.cover);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(Object items, int position, RecyclerView.ViewHolder holder) {
        // List mode is read once per bind. Going by shouldHideCommentCount, 0 is the expanded
        // layout, and 1 drives the description rule further down.
        int listMode = UIUtils.getListMode(context);
        getViewType(items, position);
        boolean isSimpleMode = mode == SummaryViewAdapter.MODE_MORE_SOURCES;
        Clusters cluster = (Clusters) items;
        final RelatedItems item = cluster.getShowedItem();
        // Links the shown item back to its cluster when it has no link yet, so code that starts
        // from the item can reach the cluster; an existing link is left as it is.
        if (item.clusters == null) {
            item.clusters = cluster;
        }

        BaseClusterViewHolder vh = (BaseClusterViewHolder) holder;
        if (mode == SummaryViewAdapter.MODE_SEARCH) {
            bindForSearch(vh, cluster, item);
        } else {
            vh.description.setText(item.getPreviewText());
            vh.title.setText(CommonUtilities.safeMark(item.title));
            // Both colours come from the same resource and switch together in collapse mode, so
            // metadata and its highlight get one colour.
            int metadataColor = ContextCompat.getColor(context, R.color.metadata_text_color);
            int metadataHighlightColor = ContextCompat.getColor(context, R.color.metadata_text_color);
            if (UIUtils.isCollapseMode(context)) {
                metadataColor = ContextCompat.getColor(context, R.color.article_metadata_collapsed);
                metadataHighlightColor = ContextCompat.getColor(context, R.color.article_metadata_collapsed);
            }
            vh.metadata.setText(CommonUtilities.getMetadataText(context,
                    isSimpleMode, item, metadataColor, metadataHighlightColor, listMode));

            if (!TextUtils.isEmpty(item.getPreviewText())) {
                vh.description.setVisibility(View.VISIBLE);
                vh.description.setText(CommonUtilities.safeMark(item.getPreviewText()));
            } else {
                vh.description.setVisibility(View.GONE);
                vh.description.setText("");
            }
            // One listener handles the more-sources, read-later and share clicks for this row, and
            // carries the cluster, the item and the current readLaterListener.
            final ArticleOptionsListener listener = new ArticleOptionsListener.Builder()
                    .from(context)
                    .cluster(cluster)
                    .item(item)
                    .shareTag(SHARED_FROM)
                    .readLaterListener(readLaterListener)
                    .build();

            // Runs on every bind because recycled holders keep the sizes from their previous row.
            setTextsSize(vh);

            // The sources option is active only when the cluster has more than one item and simple
            // mode is off. For example, a count of 3 shows "3" and opens the shared listener,
            // while a count of 1 disables the views and clears the text.
            int count = cluster.getMaxItemsCount();
            if (count > 1 && !isSimpleMode) {
                vh.sourcesCount.setEnabled(true);
                vh.sourceImage.setEnabled(true);
                vh.sourcesContainer.setEnabled(true);
                vh.sourcesCount.setText(String.valueOf(count));
                vh.sourcesContainer.setOnClickListener(listener);
            } else {
                vh.sourcesCount.setEnabled(false);
                vh.sourceImage.setEnabled(false);
                vh.sourcesContainer.setEnabled(false);
                vh.sourcesCount.setText("");
            }
            tintOptions(vh.shareIcon, vh.sourceImage);

            //set up read later options
            vh.readLaterIcon.setOnClickListener(listener);
            // Icon chosen from the item's read-later state on every bind, so a recycled row never
            // keeps another item's icon.
            if (item.isReadLater()) {
                vh.readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
            } else {
                vh.readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
            }

            vh.shareIcon.setOnClickListener(listener);

            final Photo photo = item.getPhoto();
            // Only a photo that has an image loads the cover and registers it with the preload
            // size provider. The play badge shows for the VIDEO type and exists only in layouts
            // that contain ic_video_play, hence the null check.
            if (photo.hasImage()) {
                imgLoader.loadImage(item.getPhoto())
                        .into(vh.cover);


                if (preLoadSizeProvider != null) preLoadSizeProvider.setView(vh.cover);

                if (vh.playIcon != null) {
                    if (photo.getType() == ImageViewAspectRatioUtil.VIDEO) {
                        vh.playIcon.setVisibility(View.VISIBLE);
                    } else {
                        vh.playIcon.setVisibility(View.GONE);
                    }
                }
            }
            // Click and long click report the item and cluster captured at this bind. With a null
            // summaryClickListener both do nothing, though the long click still reports itself as
            // handled.
            vh.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (summaryClickListener != null)
                        summaryClickListener.onRelatedItemClicked(item, cluster);
                }
            });

            vh.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (summaryClickListener != null)
                        summaryClickListener.onRelatedItemLongClickListener(item, cluster);
                    return true;
                }
            });

            if (TagsManager.canShowTags()) {
                bindTags(vh, cluster, item);
            } else {
                hideTag(vh);
            }

            // Simple mode marks read state per source item, other modes per cluster.
            boolean isRead = isSimpleMode ? item.isSourceRead : cluster.isClusterRead;
            if (isRead) {
                vh.readIndicatorBackLayer.setVisibility(View.VISIBLE);
                vh.readIndicator.setVisibility(View.VISIBLE);
            } else {
                vh.readIndicatorBackLayer.setVisibility(View.GONE);
                vh.readIndicator.setVisibility(View.GONE);
            }

            // Runs after the preview check above and can override it. In list mode 1, a font
            // increment of 1 or more hides the description, and 0 or less shows it even when the
            // preview is empty. In other modes a non-empty preview is shown and an empty one stays
            // hidden.
            if (listMode == 1) {
                if (fontIncrement >= 1) {
                    vh.description.setVisibility(View.GONE);
                } else {
                    vh.description.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(item.getPreviewText())) {
                vh.description.setVisibility(View.VISIBLE);
            }

            // Comments appear only when the feature is enabled and simple mode is off. In list
            // mode 0 the expanded block shows count, author, body and avatar; other modes show
            // only a tinted count. Reaching the expanded branch means shouldHideCommentCount,
            // reading list mode 0 too, found a last comment, which the getLastComment calls below
            // rely on.
            if (CommentsManager.isEnabled() && !isSimpleMode) {
                final LatestComment latestComment = commentsMgr.getLatestComment(cluster.clusterID);
                if (shouldHideCommentCount(latestComment)) {
                    hideCommentsCount(vh);
                } else {
                    if (listMode == 0) {
                        vh.commentsDivider.setVisibility(View.VISIBLE);
                        vh.latestComment.setVisibility(View.VISIBLE);
                        vh.commentsCount.setVisibility(View.VISIBLE);
                        // Captures this bind's latestComment and reports the id of its last
                        // comment along with the item.
                        vh.latestComment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (summaryClickListener != null) {
                                    summaryClickListener.onLatestCommentClick(item, latestComment.getLastComment().getId());
                                }
                            }
                        });
                        vh.commentsCount.setText(CommonUtilities.getCommentsCountText(context, latestComment));
                        vh.nickname.setText(latestComment.getLastComment().getDisplayName());
                        vh.commentBody.setText(latestComment.getLastComment().getBody());

                        imgLoader.loadAvatar(vh.avatar, latestComment.getLastComment());
                    } else {
                        // For example, a cluster with 12 comments shows "12". The value is above
                        // zero here because shouldHideCommentCount hides counts of 0 or less.
                        int maxCommentsInCluster = latestComment.getMaxCommentsInCluster();
                        vh.commentsCount.setText(String.valueOf(maxCommentsInCluster));
                        UIUtils.tintNinePatch(vh.commentsCount, ContextCompat.getColor(context, R.color.comment_count_background));
                        vh.commentsCount.setVisibility(View.VISIBLE);

                    }
                }
            } else {
                hideCommentsCount(vh);
            }
        }
    }

    /**
     * Hides both the tag chip and the select-tag button; used when tags can't be shown and in
     * search rows.
     */
    private void hideTag(BaseClusterViewHolder vh) {
        vh.tagView.setVisibility(View.GONE);
        vh.selectTag.setVisibility(View.GONE);
    }

    /**
     * Shows the most-voted tag across all items of the cluster for this item, or the select-tag
     * button when no tag exists. Both views open the same picker. Item ids are fetched at bind
     * time for display and again at click time, so the picker gets the cluster's ids as they are
     * when tapped.
     */
    private void bindTags(BaseClusterViewHolder vh, final Clusters cluster, final RelatedItems item) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fragmentName = SelectTagFragment.class.getCanonicalName();
                int[] buttonPosition = new int[2];
                // Screen x and y of the tapped view, passed to the fragment as a two-element
                // array.
                v.getLocationOnScreen(buttonPosition);
                List<Long> ids = DataManager.getInstance().getAllItemIds(cluster);
                // context must be an AppCompatActivity or the cast throws. The fragment is added
                // over window_container with a back-stack entry, and commitAllowingStateLoss lets
                // it commit even after the activity saved its state.
                SelectTagFragment fragment = SelectTagFragment.newInstance(buttonPosition, tagsManager.getItemsTags(item.itemID, ids), ids, cluster.getFirstTopic());
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().add(R.id.window_container, fragment, fragmentName).addToBackStack(null).commitAllowingStateLoss();
            }
        };
        vh.tagView.setOnClickListener(onClickListener);
        vh.selectTag.setOnClickListener(onClickListener);

        List<Long> ids = DataManager.getInstance().getAllItemIds(cluster);
        List<Tag> tags = tagsManager.getAllItemTags(ids);
        Tag mostVotedTagInfo = tagsManager.getMostVotedTag(tags, item.itemID);

        if (mostVotedTagInfo != null) {
            vh.tagView.setVisibility(View.VISIBLE);
            vh.selectTag.setVisibility(View.GONE);
            boolean isVoted = tagsManager.isTagVoted(mostVotedTagInfo, item.itemID, ids);
            vh.tagView.initForArticle(item.itemID, isVoted, mostVotedTagInfo);
        } else {
            vh.tagView.setVisibility(View.GONE);
            vh.selectTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the selector_article_option colour state list to each view, so the tint can follow
     * view state such as the enabled flag set on the sources icon.
     */
    void tintOptions(View... views) {
        for (View view : views) {
            UIUtils.tintViewWithColorStateList(view, R.color.selector_article_option);
        }
    }

    /**
     * Search rows show title and preview without safeMark and use the associated source name as
     * metadata. They hide options, read marks, tags and comments, and install only a click
     * handler.
     */
    private void bindForSearch(BaseClusterViewHolder vh, final Clusters cluster, final RelatedItems relatedItems) {
        vh.description.setText(relatedItems.getPreviewText());
        vh.metadata.setText(relatedItems.associatedSource);
        vh.title.setText(relatedItems.title);
        vh.articleOptions.setVisibility(View.GONE);
        vh.readIndicator.setVisibility(View.GONE);
        vh.readIndicatorBackLayer.setVisibility(View.GONE);
        hideTag(vh);
        hideCommentsCount(vh);

        vh.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summaryClickListener != null)
                    summaryClickListener.onRelatedItemClicked(relatedItems, cluster);
            }
        });
    }

    /**
     * The latest-comment block and divider are hidden only in list mode 0; the count view is
     * hidden in every mode.
     */
    private void hideCommentsCount(BaseClusterViewHolder vh) {
        if (UIUtils.getListMode(context) == 0) {
            vh.latestComment.setVisibility(View.GONE);
            vh.commentsDivider.setVisibility(View.GONE);
        }
        vh.commentsCount.setVisibility(View.GONE);
    }

    @Override
    public int getViewType(Object items, int position) {
        // Casts without a check, so callers must pass a Clusters, as isForViewType ensures.
        Clusters cluster = (Clusters) items;
        RelatedItems item = cluster.getShowedItem();
        int mode = UIUtils.getListMode(context);
        boolean isZeroMode = mode == 0;
        boolean hasImage = item.getPhoto().hasImage();

        // Any non-zero list mode counts as collapsed. For example, mode 0 with a photo gives
        // VIEW_TYPE_CLUSTER (1), and mode 1 without a photo gives
        // VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG (4).
        if (isZeroMode) {
            return hasImage ? VIEW_TYPE_CLUSTER : VIEW_TYPE_CLUSTER_NO_IMG;
        } else {
            return hasImage ? VIEW_TYPE_CLUSTER_COLLAPSED : VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG;
        }
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }

    public int getFontIncrement() {
        // Collapse mode and normal mode keep separate preferences, and a missing value yields 0.
        return UIUtils.isCollapseMode(context) ? SharedPreference.readInteger("font_size_collapsed", 0) : SharedPreference.readInteger("font_size", 0);
    }

    /**
     * Hides when there is no data or the count is zero or negative. In list mode 0, which shows
     * the commenter, it also hides when there is no last comment or its author is blocked. Other
     * modes show the count whoever commented.
     */
    private boolean shouldHideCommentCount(LatestComment latestComment) {
        if (latestComment == null) {
            return true;
        }

        int commentsCount = latestComment.getMaxCommentsInCluster();

        if (commentsCount <= 0) return true;

        //0 == Expanded mode
        if (0 == UIUtils.getListMode(context)) {
            if (latestComment.getLastComment() == null) {
                return true;
            }
            String commenterId = latestComment.getLastComment().getAuthorNetworkID();
            boolean userBlocked = CommentsManager.getInstance(context).isCommentingUserBlocked(commenterId);

            return userBlocked;
        }
        return false;
    }

    protected void setTextsSize(BaseClusterViewHolder vh) {
        // Dimension pixels are converted to sp before the increment is added. For example, a small
        // size equal to 14sp with an increment of 2 sets the description to 16sp.
        float description = CommonUtilities.pixelsToSp(context, context.getResources().getDimensionPixelSize(R.dimen.text_size_small));
        float newDescriptionSp = description + fontIncrement;
        vh.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, newDescriptionSp);

        // The title uses the medium size in collapse mode and the big size otherwise, then gets
        // the same increment.
        float title = UIUtils.isCollapseMode(context) ? context.getResources().getDimensionPixelSize(R.dimen.text_size_medium) : context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float newTitleSp = CommonUtilities.pixelsToSp(context, title) + fontIncrement;
        vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTitleSp);
    }

    /**
     * Only rows bound after this call pick up the new listener.
     */
    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener listener) {
        this.readLaterListener = listener;
    }

    /**
     * Re-reads the font preference; rows already bound keep their sizes until they are rebound.
     */
    public void updateFontSize() {
        this.fontIncrement = getFontIncrement();
    }

    /**
     * Looks up the row views by id once per inflation. An id absent from the inflated layout
     * leaves its field null, so code using a field relies on the layout for the current view type.
     */
    public class BaseClusterViewHolder extends RecyclerView.ViewHolder {
        ViewGroup parent;
        TextView title;
        TextView description;
        ImageView cover;
        TextView metadata;
        View readIndicator;
        View readIndicatorBackLayer;

        //Latest comment
        ViewGroup latestComment;
        TextView nickname,  commentsCount;
        TextView commentBody;
        ImageView avatar;
        View commentsDivider;


        TagView tagView;
        View selectTag;

        ViewGroup articleOptions;
        ImageView shareIcon;
        TextView sourcesCount;
        ImageView sourceImage;
        ViewGroup sourcesContainer;
        ImageView readItemIcon;
        ImageView readLaterIcon;
        ImageView playIcon;

        public BaseClusterViewHolder(View v) {
            super(v);

            parent = (ViewGroup) v.findViewById(R.id.parent);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
            cover = (ImageView) v.findViewById(R.id.cover);
            metadata = (TextView) v.findViewById(R.id.metadata);
            readIndicator = v.findViewById(R.id.read_indicator);
            readIndicatorBackLayer = v.findViewById(R.id.read_indicator_back_layer);
            latestComment = (ViewGroup) v.findViewById(R.id.latest_comment_container);
            nickname = (TextView) v.findViewById(R.id.nickname);
            commentsCount = (TextView) v.findViewById(R.id.text_comments_count);
            commentBody = (TextView) v.findViewById(R.id.comment);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            commentsDivider = v.findViewById(R.id.divider);

            tagView = (TagView) v.findViewById(R.id.tag);
            selectTag = v.findViewById(R.id.select_tag);

            articleOptions = (ViewGroup) v.findViewById(R.id.articles_options);
            shareIcon = (ImageView) v.findViewById(R.id.imageViewShareIcon);
            sourcesCount = (TextView) v.findViewById(R.id.option_more_sources_text);
            sourceImage = (ImageView) v.findViewById(R.id.option_more_sources_icon);
            sourcesContainer = (ViewGroup) v.findViewById(R.id.option_more_sources);
            commentsCount = (TextView) v.findViewById(R.id.text_comments_count);
            readLaterIcon = (ImageView) v.findViewById(R.id.imageViewReadLaterIcon);
            playIcon = (ImageView) v.findViewById(R.id.ic_video_play);
        }
    }


    /**
     * Ids listed in viewTypes: getViewType returns 1 or 2 in list mode 0 and 3 or 4 otherwise.
     */
    public static final int VIEW_TYPE_CLUSTER = 1;
    public static final int VIEW_TYPE_CLUSTER_NO_IMG = 2;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED = 3;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG = 4;

}
