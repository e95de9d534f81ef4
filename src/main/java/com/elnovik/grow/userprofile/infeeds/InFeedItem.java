/*
 * Base for the cards that sit inside a feed list. A static factory turns a server InFeed record
 * into the matching subclass, and each subclass supplies the title, description, type number and
 * analytics event, while this class handles show timing, binding and a one-time intro animation.
 * On bind, the item records an impression, may start the animation, logs analytics and fills the
 * text. The animation waits for the next pre-draw pass, plays three scale-and-colour passes on the
 * container, and then hands off to onBackgroundAnimationEnd to slide the content in. init must run
 * before any bind, because binding reads the colours it loads.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.GrowItem;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class InFeedItem extends GrowItem {

    private static final String TAG = InFeedItem.class.getName();
    /**
     * Type numbers from getType that have already played the intro animation. The map is static,
     * so each type animates only on its first bind while the class stays loaded, across all
     * instances. A missing entry means not yet animated; the stored value itself is never read.
     */
    private static SparseArray<Boolean> animatedTypes = new SparseArray<Boolean>();
    /**
     * Three colours loaded in init: two intermediate animation colours, then the card's resting
     * colour as the last entry. The array is shared by all instances and replaced on each init
     * call.
     */
    private static int[] animationColors;
    UserProfile userProfile;
    final InFeed inFeed;
    boolean shouldAnimate;
    ArrayList<View> animatedViews;
    /**
     * True from the moment animate is accepted until the closing slide-in ends or an animation is
     * cancelled, so an animate call on a rebind cannot stack a second run.
     */
    boolean animating;
    /**
     * Stays null unless a subclass sets it, as NextBadgeInFeedItem does in its constructor.
     */
    Badge badge;
    /**
     * Position in animationColors during the background animation; reset to 0 when a run starts
     * and when it finishes.
     */
    private int colorIndex;
    private LayoutInflater inflater;

    InFeedItem(UserProfile userProfile, InFeed inFeed) {
        this.userProfile = userProfile;
        this.inFeed = inFeed;
    }

    /**
     * Creates inFeed object depending on infeed type
     *
     * @param userProfile user profile object
     * @param inFeed      inFeed object received from server containing all necessary information to be displayed
     *                    in inFeed
     * @return InFeedItem instance or null if not supported infeed type
     */
    public static InFeedItem create(UserProfile userProfile, InFeed inFeed) {
        // The constant is the receiver of equals, so a null infeedType falls through to the null
        // result instead of throwing.
        if (InFeed.TYPE_TOTAL_POINTS.equals(inFeed.infeedType)) {
            return new TotalPointInFeedItem(userProfile, inFeed);
        } else if (InFeed.TYPE_TAGGING.equals(inFeed.infeedType)) {
            return new TaggingInFeedItem(userProfile, inFeed);
        } else if (InFeed.TYPE_READING_IN_PROGRESS.equals(inFeed.infeedType)) {
            return new ReadingStreakInFeed(userProfile, inFeed);
        } else if (InFeed.TYPE_UPVOTES.equals(inFeed.infeedType)) {
            return new UpvotesInFeedItem(userProfile, inFeed);
        } else if (InFeed.TYPE_READING_COMPLETE.equals(inFeed.infeedType)) {
            return new ReadingStreakCompleteFeedItem(userProfile, inFeed);
        }
        // Unknown types return null, so callers must check. NextBadgeInFeedItem is not produced
        // here; it is built directly with a Badge.
        return null;
    }

    /**
     * Records the impression through the inherited no-argument overload, then announces it
     * in-process with a local broadcast carrying this item's type number under the extra "type".
     */
    private void recordImpression(Context context) {
        recordImpression();

        Intent intent = new Intent("event_infeed_seen");
        intent.putExtra("type", getType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected int getLayoutResourceId() {
        return R.layout.list_infeed_general;
    }

    @Override
    public String getKey() {
        // Every item of one infeedType shares this key.
        return inFeed.infeedType;
    }

    abstract String getTitle(Context context);

    abstract String getDescription(Context context);

    /**
     * Shown when the feature is supported and either the last impression is at most 5 minutes old
     * or at least 12 hours have passed. Example: 10 minutes ago gives false, 13 hours ago gives
     * true.
     */
    @Override
    public boolean canBeShown() {
        if (!UserProfileManager.isSupported()) {
            return false;
        }
        // With nothing stored the timestamp is 0, so the gap is the whole epoch and the card
        // shows. A timestamp in the future gives a negative gap, which also passes the 5-minute
        // test.
        long lastImpression = SharedPreference.readLong(impKey(), 0L);
        double diffMillis = System.currentTimeMillis() - lastImpression;
        double diffHours = diffMillis / (1000 * 60 * 60);
        double diffMinutes = diffMillis / 60000;
        if (diffMinutes <= 5) {
            return true;
        }
        return diffHours >= 12;
    }

    @Override
    public void init(Context context) {
        inflater = LayoutInflater.from(context);

        // A fresh array on each call replaces the shared one. Index 2 holds the resting colour
        // used for cards that do not animate.
        animationColors = new int[3];
        animationColors[0] = ContextCompat.getColor(context, R.color.infeed_background_anim1);
        animationColors[1] = ContextCompat.getColor(context, R.color.infeed_background_anim2);
        animationColors[2] = ContextCompat.getColor(context, R.color.infeed_default);
    }

    /**
     * Runs the intro animation on the item's root view. The work waits for the next pre-draw pass
     * so that back has its measured height, which onBackgroundAnimationAboutToStart uses as the
     * slide distance.
     */
    protected void animate(final View back) {
        if (!animating) {
            animating = true;
            final View front = back.findViewById(R.id.container);
            back.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the animation starts once, not on every
                    // frame; returning true lets this frame draw.
                    back.getViewTreeObserver().removeOnPreDrawListener(this);
                    colorIndex = 0;
                    // Collapses the container before its first frame, so the scale animation grows
                    // it from nothing.
                    front.setScaleY(0);
                    onBackgroundAnimationAboutToStart(back);
                    getBackgroundAnimator(back, front).start();
                    return true;
                }
            });
        }
    }

    /**
     * The container's scaleY goes from 0 to 1 over 500 ms after a 500 ms delay. Each repeat
     * restarts from 0, and the repeat count is the number of colours minus one, so three colours
     * give three passes.
     */
    private ValueAnimator getBackgroundAnimator(final View back, final View front) {
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(front, "scaleY", new float[]{0, 1});
        ValueAnimator background = valueAnimator.setDuration(500);
        background.setStartDelay(500);
        background.setRepeatCount(animationColors.length - 1);
        background.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After both repeats colorIndex sits at the last slot. Only then is the root's
                // background cleared, leaving the container in the resting colour, and the content
                // slide-in started.
                if (colorIndex == animationColors.length - 1) {
                    colorIndex = 0;
                    back.setBackgroundDrawable(null);
                    onBackgroundAnimationEnd(back);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Each repeat paints the root with the current colour and the regrowing container
                // with the next, so the container sweeps a new colour over the old. Trace with
                // three colours: the first repeat gives back 0, front 1, index 1; the second gives
                // back 1, front 2, index 2.
                ColorDrawable colorDrawable = new ColorDrawable();
                colorDrawable.setColor(animationColors[colorIndex]);
                back.setBackgroundDrawable(colorDrawable);
                colorIndex++;
                // The clamp keeps the index inside the array if more repeats arrive than colours
                // remain.
                if (colorIndex >= animationColors.length) {
                    colorIndex = animationColors.length - 1;
                }
                ColorDrawable colorFront = new ColorDrawable();
                colorFront.setColor(animationColors[colorIndex]);
                front.setBackgroundDrawable(colorFront);
            }
        });
        return background;
    }

    /**
     * Called just before the background animation starts. It gathers the image, text and action
     * views and pushes each down by the root's height, so they sit below the card until
     * onBackgroundAnimationEnd slides them back. Overrides must fill animatedViews in the order
     * their own end hook reads it.
     */
    protected void onBackgroundAnimationAboutToStart(View v) {
        animatedViews = new ArrayList<View>();
        animatedViews.add(v.findViewById(R.id.image));
        animatedViews.add(v.findViewById(R.id.text));
        animatedViews.add(v.findViewById(R.id.action));

        for (View view : animatedViews) {
            // Views a layout lacks are skipped here.
            if (view != null) {
                ViewCompat.setTranslationY(view, v.getHeight());
            }
        }
    }

    /**
     * Slides the three gathered views back to rest, 300 ms each with an ease-out curve, and clears
     * animating once the set ends or is cancelled.
     */
    protected void onBackgroundAnimationEnd(View v) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(animatedViews.get(0), "translationY", new float[]{0}).setDuration(300);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(animatedViews.get(1), "translationY", new float[]{0}).setDuration(300);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(animatedViews.get(2), "translationY", new float[]{0}).setDuration(300);

        // Both before calls hang off the builder anchored on the first animator. The image slides
        // first, then the text and action move together.
        AnimatorSet.Builder builder = animatorSet.play(animator1).before(animator2);
        builder.before(animator3);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        animatorSet.start();
    }

    /**
     * Picks the badge to feature next. It copies the profile's badges, drops those whose points
     * cannot be shown, sorts the rest by getProgress for this profile in ascending order, and
     * returns the first. It returns null when there are no badges or none pass the filter.
     * Example: progress values 0.7, 0.2 and 0.5 give the 0.2 badge; on a tie the earlier badge
     * wins because the sort is stable.
     */
    public static Badge getNextUpdateBadge(final UserProfile userProfile) {
        if (userProfile.badges == null || userProfile.badges.isEmpty()) {
            return null;
        }

        // Filtering works on a copy, so removing entries leaves userProfile.badges unchanged.
        ArrayList<Badge> badges = new ArrayList<Badge>(userProfile.badges);
        Iterator<Badge> iterator = badges.iterator();
        while (iterator.hasNext()) {
            Badge badge = iterator.next();
            if (!badge.canShowPoints()) {
                iterator.remove();
            }
        }

        if (badges.isEmpty()) {
            return null;
        }

        Collections.sort(badges, new Comparator<Badge>() {
            @Override
            public int compare(Badge lhs, Badge rhs) {
                float progressLeft1 = lhs.getProgress(userProfile);
                float progressLeft2 = rhs.getProgress(userProfile);

                float diff = progressLeft1 - progressLeft2;
                if (diff == 0) {
                    return 0;
                }
                if (diff < 0) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        return badges.get(0);
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.IN_FEED_GENERAL;
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        BaseInFeedViewHolder infeedHolder = (BaseInFeedViewHolder) holder;
        recordImpression(context);
        // A missing entry means this type has not animated yet. It is marked before animate runs,
        // so every later bind, including rebinds of this same item, goes straight to the resting
        // colour.
        shouldAnimate = animatedTypes.get(getType()) == null;
        if (shouldAnimate) {
            animatedTypes.put(getType(), false);
            animate(infeedHolder.root);
        } else {
            // Cards that do not animate get the resting colour directly on the container.
            infeedHolder.container.setBackgroundColor(animationColors[animationColors.length - 1]);
        }
        logAnalyticEvent();

        infeedHolder.text.setText(UIUtils.getTitleSubtitleSpannable(getTitle(context), getDescription(context), true, 1.5f));
    }

    /**
     * Holds the views every in-feed layout shares. The item root must be a ViewGroup; each other
     * lookup gives null when a layout lacks that id.
     */
    public static class BaseInFeedViewHolder extends RecyclerView.ViewHolder {


        public ViewGroup root;
        public ViewGroup container;
        public TextView action;
        public TextView text;
        public ImageView image;

        public BaseInFeedViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            container = (ViewGroup) v.findViewById(R.id.container);
            action = (TextView) v.findViewById(R.id.action);
            text = (TextView) v.findViewById(R.id.text);
            image = (ImageView) v.findViewById(R.id.image);
        }
    }
}
