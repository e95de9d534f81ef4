/*
 * A plain View used as a marker inside an ad loader's view: it carries the RealAdViewProvider that
 * NativeAd.getProvider finds by searching the view tree. The static helpers map a view-type
 * constant to a layout and build a configured RecyclerView holder for it. RealAdViewProvider is
 * the per-network base class that binds an ad into a NativeAdViewHolder. From the layout mode and
 * the bundle_ad_type extra, it decides between collapsed and expanded layouts and applies the
 * matching margins, backgrounds and padding.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.UIUtils;
import com.sharethrough.sdk.BasicAdView;

public class NativeAdCarrier extends View {

    /**
     * Stays null until something fills the carrier, and NativeAd.getProvider keeps retrying while
     * it is null.
     */
    private RealAdViewProvider realAdProvider;

    public NativeAdCarrier(Context context) {
        super(context);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RealAdViewProvider getRealAdProvider() {
        return realAdProvider;
    }

    public void setRealAdProvider(RealAdViewProvider realAdProvider) {
        this.realAdProvider = realAdProvider;
    }

    /**
     * Most collapsed constants map to a smaller layout. Both Sharethrough constants share one
     * layout because createViewHolder later passes the real inner layout to BasicAdView. Any
     * unknown type falls back to the large cover layout.
     */
    public static int getLayoutResourceId(int adViewType) {
        if (adViewType == Constants.ViewTypes.FACEBOOK) {
            return R.layout.native_ad_facebook;
        } else if (adViewType == Constants.ViewTypes.FACEBOOK_COLLAPSED) {
            return R.layout.native_ad_collapsed_facebook;
        } else if (adViewType == Constants.ViewTypes.SHARETHROUGH) {
            return R.layout.native_ad_sharethrough;  ///NativeShareThroughAdsAdapter is in charge of inflation here.
        } else if (adViewType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED) {
            return R.layout.native_ad_sharethrough;  ///NativeShareThroughAdsAdapter is in charge of inflation here.
        } else if (adViewType == Constants.ViewTypes.FLURRY) {
            return R.layout.native_ad_large_cover_layout;
        } else if (adViewType == Constants.ViewTypes.FLURRY_COLLAPSED) {
            return R.layout.native_ad_collapsed;
        } else if (adViewType == Constants.ViewTypes.ADMOB) {
            return R.layout.native_ad_admob;
        } else if (adViewType == Constants.ViewTypes.MOPUB) {
            return R.layout.native_ad_mopub;
        } else if (adViewType == Constants.ViewTypes.MOPUB_COLLAPSED) {
            return R.layout.native_ad_mopub_collapsed;
        } else if (adViewType == Constants.ViewTypes.DFP_UNIFIED_AD) {
            return R.layout.native_ad_dfp_unified_ad;
        } else if (adViewType == Constants.ViewTypes.DFP_UNIFIED_AD_COLLAPSED) {
            return R.layout.native_ad_dfp_unified_ad_collapsed;
        } else if (adViewType == Constants.ViewTypes.HYPER) {
            return R.layout.native_ad_large_cover_layout;
        } else if (adViewType == Constants.ViewTypes.HYPER_COLLAPSED) {
            return R.layout.native_ad_collapsed;
        } else if (adViewType == Constants.ViewTypes.MOBFOX) {
            return R.layout.native_ad_large_cover_layout;
        } else if (adViewType == Constants.ViewTypes.MOBFOX_COLLAPSED) {
            return R.layout.native_ad_collapsed;
        }
        return R.layout.native_ad_large_cover_layout;
    }

    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container, int adViewType) {
        int layoutId = getLayoutResourceId(adViewType);
        NativeAdViewHolder holder;
        // The container supplies layout params only; attachToRoot false leaves adding the view to
        // RecyclerView. The layout root must be a ViewGroup or the cast throws.
        ViewGroup view = (ViewGroup) inflater.inflate(layoutId, container, false);
        // Unified-ad types get the DFP holder subclass; every other type gets the plain
        // NativeAdViewHolder.
        if (adViewType == Constants.ViewTypes.DFP_UNIFIED_AD
                || adViewType == Constants.ViewTypes.DFP_UNIFIED_AD_COLLAPSED) {
            View v = inflater.inflate(layoutId, container, false);
            holder = new NativeDFPAdapter.DFPViewHolder(v);
        } else {
            holder = new NativeAdViewHolder(view);
        }
        if (adViewType == Constants.ViewTypes.SHARETHROUGH) {
            // The Sharethrough layout must have a BasicAdView as root, or this cast throws. The
            // expanded and collapsed variants differ only in the inner layout passed here.
            BasicAdView basicAdView = (BasicAdView) holder.root;
            basicAdView.prepareWithResourceIds(R.layout.native_ad_sharethrough_large_cover, R.id.ad_title, -1, R.id.category, R.id.cover_parent, R.id.ad_icon, R.id.brand_logo, R.id.slug);
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(basicAdView, holder);
        } else if (adViewType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED) {
            BasicAdView basicAdView = (BasicAdView) holder.root;
            basicAdView.prepareWithResourceIds(R.layout.native_ad_sharethrough_collapsed, R.id.ad_title, -1, R.id.category, R.id.cover_parent, R.id.ad_icon, R.id.brand_logo, R.id.slug);
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(basicAdView, holder);
        } else if (adViewType == Constants.ViewTypes.ADMOB) {
            // Sets top padding only: 16 is converted with getSizeInDp for the current context,
            // while the sides and bottom stay 0.
            int adSidePaddingInDp = 16;
            holder.root.setPadding(0, CommonUtilities.getSizeInDp(container.getContext(), adSidePaddingInDp), 0, 0);
        }

        // Only expanded types are listed, so collapsed layouts keep their cover size. cover and
        // coverParent may be absent from a layout and are checked first.
        if (adViewType == Constants.ViewTypes.ADMOB
                || adViewType == Constants.ViewTypes.SHARETHROUGH
                || adViewType == Constants.ViewTypes.FACEBOOK
                || adViewType == Constants.ViewTypes.FLURRY
                || adViewType == Constants.ViewTypes.MOPUB
                || adViewType == Constants.ViewTypes.DFP_UNIFIED_AD
                || adViewType == Constants.ViewTypes.HYPER
                || adViewType == Constants.ViewTypes.MOBFOX) {
            if (holder.cover != null) {
                ImageViewAspectRatioUtil.updateLayoutParams(3, holder.cover);
            }
            if (holder.coverParent != null)
                ImageViewAspectRatioUtil.updateLayoutParams(3, holder.coverParent);
        }
        return holder;
    }

    /**
     * Base class for each network's provider. layoutMode -1 means automatic, and any other value
     * set through setLayoutMode is an explicit choice.
     */
    public abstract static class RealAdViewProvider {

        int layoutMode;

        public RealAdViewProvider() {
            layoutMode = -1;
        }

        public abstract int getItemViewType();

        abstract String getProviderName();

        String priorityString() {
            return "";
        }

        public abstract Object getRealNativeAd();

        public abstract void onBindViewHolder(int offsetPosition, NativeAdViewHolder holder);

        public int getListMode(Context context, Bundle extras) {
            // An explicit mode wins. Otherwise bundle_ad_type 2 forces mode 1 and 3 forces 0, and
            // anything else, including a missing extra, follows UIUtils.getListMode.
            if (layoutMode != -1) return layoutMode;

            if (getAdType(extras) == 2)
                return 1;
            else if (getAdType(extras) == 3)
                return 0;

            return UIUtils.getListMode(context);
        }

        public boolean isCollapsed(Context context, Bundle extras) {
            // Example: layoutMode -1 with bundle_ad_type 2 gives list mode 1, so the ad is
            // collapsed. An explicit layoutMode counts as collapsed for any value but 0.
            if (layoutMode == -1)   //auto check
            {
                int listMode = getListMode(context, extras);
                return listMode == 1 ? true : false;
            } else
                return layoutMode != 0;
        }

        public boolean readyToShowAd(int position) {
            return true;
        }

        /**
         * Returns 0 for a null bundle or a missing key, and 0 matches no styling branch in
         * applyItemViewChanges.
         */
        public static int getAdType(Bundle extras) {
            if (extras != null && extras.containsKey("bundle_ad_type")) {
                return extras.getInt("bundle_ad_type");
            } else {
                return 0;
            }
        }

        public void applyItemViewChanges(Bundle adExtras, NativeAdViewHolder holder) {
            final Context context = holder.itemView.getContext();

            // A single bundle_ad_type value picks at most one of the three branches. Type 3
            // flattens the card and shows the bottom divider, so a layout with ad_card must also
            // have bottom_divider and sponsor.
            if (getAdType(adExtras) == 3
                    && holder.card != null) {
                holder.card.setCardElevation(0);
                UIUtils.setTopMargin(holder.card, 8);
                holder.bottomDivider.setVisibility(VISIBLE);
                holder.sponsor.setBackgroundColor(Color.TRANSPARENT);
                holder.sponsor.setTextColor(ContextCompat.getColor(context, R.color.default_text_color_lighter));
            }

            // Type 2 gives root and card the container background with margins of 8 on the sides
            // and top; each view is skipped when absent.
            if (getAdType(adExtras) == 2) {
                if (holder.root != null) {
                    holder.root.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(holder.root, 8);
                    UIUtils.setTopMargin(holder.root, 8);
                }
                if (holder.card != null) {
                    holder.card.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(holder.card, 8);
                    UIUtils.setTopMargin(holder.card, 8);
                }
            }

            // Type 4 uses the full-content background with zero margins, 16 side padding and 8 top
            // and bottom padding, and the card loses its elevation.
            if (getAdType(adExtras) == 4) {
                if (holder.root != null) {
                    holder.root.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(holder.root, 0);
                    UIUtils.setTopMargin(holder.root, 0);
                    UIUtils.setSidePadding(holder.root, 16);
                    UIUtils.setPaddingTop(holder.root, 8);
                    UIUtils.setPaddingBottom(holder.root, 8);
                }
                if (holder.card != null) {
                    holder.card.setCardElevation(0);
                    holder.card.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(holder.card, 0);
                    UIUtils.setTopMargin(holder.card, 0);
                    UIUtils.setSidePadding(holder.card, 16);
                    UIUtils.setPaddingTop(holder.card, 8);
                    UIUtils.setPaddingBottom(holder.card, 8);
                }
            }
        }

        //Allow override this
        public void setLayoutMode(int layoutMode) {
            // NativeAdItem.bindView copies the ad's layout mode here before each bind, so -1
            // returns the provider to automatic mode.
            this.layoutMode = layoutMode;
        }
    }
}
