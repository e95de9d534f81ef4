/*
 * Shows a feed card that promotes a mass-invite feature and opens an invite dialog when its action
 * is tapped. canBeShown decides whether the card is eligible from stored preferences, the session
 * count and manager support. onBindViewHolder fills the texts, wires the click, and plays an
 * entrance animation only once per process, gated by a static flag. ViewHolder looks up the child
 * views once, and both binding and animation use them.
 */
package com.elnovik.grow.massiveinvite;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.fragments.MassiveInviteDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

public class MassiveInvitePromoter extends GrowItem {

    /**
     * Static, so every instance shares it for the life of the process; once set, the entrance
     * animation does not replay until the process restarts.
     */
    private static boolean playedAnimation = false;

    @Override
    public void init(Context context) {
        // Nothing to initialize
    }

    @Override
    public int getType() {
        return 3009;
    }

    @Override
    public String getKey() {
        return "invite_promoter";
    }

    @Override
    public int getFeedPosition() {
        // A fixed slot of 0, paired with hasFlexiblePosition returning false.
        return 0;
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.MASSIVE_INVITE_PROMOTER;
    }

    @Override
    protected void logAnalyticEvent() {

    }

    @Override
    public boolean canBeShown() {
        // Missing preferences fall back to 0 or false, so a never-set "mi_not_interested" lets any
        // current time pass the check below.
        long impressionTime = SharedPreference.readLong(impKey(), 0);
        long notInterestedUntil = SharedPreference.readLong("mi_not_interested", 0);
        boolean engaged = SharedPreference.readBoolean(engKey(), false);
        int sessionCount = GrowManager.getSessionCount();
        long mins = (long) DateTimeUtil.minsSince(impressionTime);

        // All four conditions must hold. For example, a session count of 1 hides the card on the
        // first session, and a notInterestedUntil in the future hides it until that
        // epoch-millisecond moment.
        return engaged==false && MassiveInviteManager.isSupported() && (sessionCount > 1) && (System.currentTimeMillis() > notInterestedUntil);
    }


    @Override
    public boolean hasFlexiblePosition() {
        return false;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder) holder;
        recordImpression();
        AnalyticsManager.log("Invite challenge promotion shown");

        // Side padding is 0 in collapse mode and 8 otherwise, in whatever unit
        // UIUtils.setSidePadding applies.
        int padding = UIUtils.isCollapseMode(context) ? 0 : 8;
        UIUtils.setSidePadding(vh.root, padding);
        vh.title.setText(context.getString(R.string.massive_promoter_title, context.getString(R.string.app_name)));

        // use configuration to set the custom text if required
        final MassiveInviteManager.Config config = MassiveInviteManager.getInstance(context).getConfig();
        // Without a config or a custom message, desc is left untouched.
        if(config!=null && !TextUtils.isEmpty(config.customMessage)) {
            vh.desc.setText(config.customMessage);
        }

        vh.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(config!=null) {
                    // The join-by value is written before the dialog opens, and only when a config
                    // exists.
                    SharedPreference.writeLong("mi_last_jd", config.allowedToJoinBy);
                }
                // The context must be an AppCompatActivity for this cast to succeed; the dialog is
                // tagged with getKey().
                new MassiveInviteDialog().show(((AppCompatActivity) context).getSupportFragmentManager(), getKey());
            }
        });

        if(!playedAnimation) {
            // The flag is set before the animation starts, so rebinding on scroll skips it.
            playedAnimation = true;
            playAnimation(vh);
        }
    }

    private void playAnimation(final ViewHolder vh) {
        // Starting offsets depend on measured heights, which are 0 before layout, so the work
        // waits for the pre-draw pass; the listener removes itself first so it runs once.
        vh.root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                vh.root.getViewTreeObserver().removeOnPreDrawListener(this);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Transient state keeps RecyclerView from recycling the root while it
                    // animates; it is cleared in the end action of the action-button animation,
                    // which finishes last.
                    vh.root.setHasTransientState(true); // to not mess with the viewholder binding
                }

                // Start positions: the illustration is pushed down by its own height, the logo and
                // remove-ads icon move up by the root height, and the action moves down by it;
                // each then slides back.
                ViewCompat.setTranslationY(vh.friendsIllustration, vh.friendsIllustration.getHeight());
                ViewCompat.setTranslationY(vh.logo, -vh.root.getHeight());
                ViewCompat.setTranslationY(vh.action, vh.root.getHeight());
                ViewCompat.setTranslationY(vh.removeAds, -vh.root.getHeight());

                // The illustration settles 10 dp below its layout position rather than at 0.
                vh.friendsIllustration.animate().setDuration(600)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationY(CommonUtilities.getSizeInDp(vh.root.getContext(), 10)).start();

                // Start delays are staggered: logo 300 ms, remove-ads and title 400, desc 600,
                // action 800. With 500 ms durations, the action ends last at 1300 ms.
                vh.logo.animate().setStartDelay(300)
                        .setDuration(500).translationY(0).start();

                vh.removeAds.animate().setStartDelay(400).setDuration(500)
                        .translationY(0).start();

                ObjectAnimator.ofFloat(vh.shadow, View.ALPHA, 0, 1)
                        .setDuration(600).start();

                // The title and description grow from zero scale to full size.
                vh.title.setScaleX(0);
                vh.title.setScaleY(0);
                vh.title.animate().scaleX(1).scaleY(1).setStartDelay(400)
                        .setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                vh.desc.setScaleX(0);
                vh.desc.setScaleY(0);
                vh.desc.animate().scaleX(1).scaleY(1).setStartDelay(600)
                        .setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                // The animator is kept in a variable so the end action can be attached before
                // start.
                ViewPropertyAnimator animator = vh.action.animate().setStartDelay(800)
                        .setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationY(0);

                // withEndAction needs API 16, the same guard used for setHasTransientState(true).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    animator.withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            vh.root.setHasTransientState(false);
                        }
                    });
                }
                animator.start();

                // Returning true lets this frame draw with the starting offsets already applied.
                return true;
            }
        });
    }

    /**
     * Fields are package-private and filled once from the item layout's ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        View root, action;
        TextView title, desc;
        ImageView logo, shadow, removeAds, friendsIllustration;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = (TextView) itemView.findViewById(R.id.title);
            desc = (TextView) itemView.findViewById(R.id.desc);
            action = itemView.findViewById(R.id.action);
            logo = (ImageView) itemView.findViewById(R.id.logo);
            removeAds = (ImageView) itemView.findViewById(R.id.remove_ads_icon);
            friendsIllustration = (ImageView) itemView.findViewById(R.id.friends_illustration);
            shadow = (ImageView) itemView.findViewById(R.id.shadow);
        }
    }
}
