/*
 * Click handler shared by an article's option buttons, dispatching on the clicked view's id to
 * read-later toggling, sharing, the more-coverage screens or reading on the publisher site. It can
 * be created only through its Builder, which collects the context, cluster, item, share tag and an
 * optional read-later listener. The constructor also links the item to the given cluster when the
 * item has none.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;

/**
 * Handles the option buttons of an article (card or item view header): read later, share,
 * more sources, videos and read on the publisher site.
 */
public class ArticleOptionsListener implements View.OnClickListener {
    private final Context context;
    private final Clusters cluster;
    private final RelatedItems item;
    private final String shareTag;
    private final OnReadLaterChangedListener readLaterListener;

    /**
     * The item must have been set on the builder; a null item throws here.
     */
    private ArticleOptionsListener(Builder builder) {
        this.context = builder.context;
        this.cluster = builder.cluster;
        this.item = builder.item;
        this.shareTag = builder.shareTag;
        this.readLaterListener = builder.readLaterListener;
        // Mutates the shared item: when it has no cluster, the builder's cluster, which may itself
        // be null, is attached to it.
        if (item.clusters == null) {
            item.clusters = cluster;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewReadLaterIcon) {
            // saveReadLater gets the state from before the click; the icon and listener below read
            // isReadLater again, so they show whatever state that call leaves on the item.
            boolean wasReadLater = item.isReadLater();
            CommonUtilities.saveReadLater(context, wasReadLater, item);
            // Only an ImageView gets its icon swapped; another view type with this id is left as
            // it is.
            if (v instanceof ImageView) {
                ((ImageView) v).setImageResource(item.isReadLater()
                        ? R.drawable.icon_read_later_normal : R.drawable.icon_read_later_disabled);
            }
            // The listener is optional; null skips the notification.
            if (readLaterListener != null) {
                readLaterListener.onChanged(item.isReadLater(), item.getItemID());
            }
        } else if (id == R.id.imageViewShareIcon) {
            CommonUtilities.shareArticle(context, item, shareTag);
        } else if (id == R.id.option_more_sources) {
            // The two coverage buttons differ only in the boolean: false here, true for the videos
            // button.
            context.startActivity(CommonUtilities.goToMoreCoverage(context, false, cluster));
        } else if (id == R.id.option_videos) {
            context.startActivity(CommonUtilities.goToMoreCoverage(context, true, cluster));
        } else if (id == R.id.imageViewWebviewIcon || id == R.id.containerReadOnSite) {
            CommonUtilities.readArticle(context, item);
        }
    }

    /**
     * Told the new read-later state and the item id after each toggle.
     */
    public interface OnReadLaterChangedListener {
        void onChanged(boolean isReadLater, long itemId);
    }

    /**
     * Each setter returns the builder for chaining; build does no validation, so a missing item
     * only fails inside the listener's constructor.
     */
    public static class Builder {
        private Context context;
        private Clusters cluster;
        private RelatedItems item;
        private String shareTag;
        private OnReadLaterChangedListener readLaterListener;

        public Builder from(Context context) {
            this.context = context;
            return this;
        }

        public Builder cluster(Clusters cluster) {
            this.cluster = cluster;
            return this;
        }

        public Builder item(RelatedItems item) {
            this.item = item;
            return this;
        }

        public Builder shareTag(String shareTag) {
            this.shareTag = shareTag;
            return this;
        }

        public Builder readLaterListener(OnReadLaterChangedListener readLaterListener) {
            this.readLaterListener = readLaterListener;
            return this;
        }

        public ArticleOptionsListener build() {
            return new ArticleOptionsListener(this);
        }
    }
}
