/*
 * Card for a reading streak in progress. It uses its own layout and view type with a seven-column
 * weekday table, marking streak days with numbered icons and labelling each column with the app
 * locale's short weekday name. Binding runs the base binding, which schedules the intro animation
 * for the next pre-draw pass, then fills the table, so rotateAnimViews is built before the
 * animation hooks read it. The overridden hooks slide in the text and table, then flip each marked
 * icon and fade its number in. Its timing rule replaces the base one with a once-per-weekday
 * limit.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class representing {@link InFeedItem} of type <code>ReadingStreak</code>.
 */
public class ReadingStreakInFeed extends InFeedItem {

    /**
     * Column ids are in Sunday-first order, so index DAY_OF_WEEK minus 1 addresses the matching
     * column. The two arrays must stay aligned.
     */
    private static final int[] textsResourceIds = new int[]{R.id.sundayTxt, R.id.mondayTxt, R.id.tuesdayTxt, R.id.wednesdayTxt, R.id.thursdayTxt, R.id.fridayTxt, R.id.saturdayTxt};
    private static final int[] iconsResourceIds = new int[]{R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday};
    /**
     * Icons marked on the last bind; set by initIcons and read by both animation hooks.
     */
    private List<View> rotateAnimViews;

    /**
     * @param inFeed InFeed object
     */
    public ReadingStreakInFeed(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    /**
     * Marks daysSoFar consecutive columns ending on the day before today, wrapping past Saturday,
     * capped at seven and numbered from 1. Example: today Wednesday (4) with daysSoFar 3 gives
     * first day 1 and start 0, so Sunday, Monday and Tuesday show 1, 2 and 3. Today Monday (2)
     * with 3 wraps to Friday, Saturday and Sunday.
     */
    private void initIcons(ViewHolder holder) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int firstDayThisWeek = day - inFeed.details.daysSoFar;
        // Brings the first day into 1..7 however large daysSoFar is.
        while (firstDayThisWeek <= 0) {
            firstDayThisWeek += 7;
        }
        int start = firstDayThisWeek - 1;
        // Every column is cleared first, because recycled holders keep the previous item's state.
        for (int i = 0; i < textsResourceIds.length; ++i) {
            holder.icons[i].setEnabled(false);
            holder.icons[i].setText("");
        }
        rotateAnimViews = new ArrayList<View>();
        int daysCounter = 1;
        // A daysSoFar of 0 marks nothing and leaves rotateAnimViews empty.
        for (int i = start; i < inFeed.details.daysSoFar + start && daysCounter <= 7; ++i, ++daysCounter) {
            int i1 = i % 7;
            TextView icon = holder.icons[i1];
            icon.setEnabled(true);
            rotateAnimViews.add(icon);
            icon.setText(String.valueOf(daysCounter));
        }
    }

    /**
     * getShortWeekdays is indexed by the Calendar constants, with Sunday at 1 and slot 0 unused,
     * hence i + 1 against the Sunday-first columns.
     */
    private void initDaysTexts(ViewHolder vh) {
        Locale loc = LocaleManager.getInstance().getAppLocale();
        final DateFormatSymbols symbols = new DateFormatSymbols(loc);
        String[] weekDays = symbols.getShortWeekdays();
        for (int i = 0; i < textsResourceIds.length; ++i) {
            vh.texts[i].setText(weekDays[i + 1]);
        }
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_reading_title, inFeed.details.daysSoFar);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_reading_desc, inFeed.details.totalDaysToCompleteStreak, inFeed.details.streakBonusPoints);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Days so far", inFeed.details.daysSoFar),
                EventParameter.from("Items read today", inFeed.details.itemsReadToday),
                EventParameter.from("Days so far", inFeed.details.daysSoFar),
                EventParameter.from("Items per day required for streak", inFeed.details.itemsPerDayRequiredForStreak),
                EventParameter.from("Total days to complete streak", inFeed.details.totalDaysToCompleteStreak)
        );
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_infeed_reading_streak;
    }

    /**
     * Pushes the text and table below the card by its height. It also turns each marked icon half
     * a turn about its vertical axis with transparent text, so the icon looks blank until the end
     * hook flips it. animatedViews must keep the text first and the table second for
     * onBackgroundAnimationEnd.
     */
    @Override
    protected void onBackgroundAnimationAboutToStart(View v) {
        animatedViews = new ArrayList<View>();
        animatedViews.add(v.findViewById(R.id.text));
        animatedViews.add(v.findViewById(R.id.table));

        for (View view : animatedViews) {
            if (view != null) {
                ViewCompat.setTranslationY(view, v.getHeight());
            }
        }

        for (View view : rotateAnimViews) {
            if (view != null) {
                ViewCompat.setRotationY(view, -180);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * The text slides in over 500 ms. Every other animator is chained with before on the builder
     * anchored to that first one, so the table slide and all icon animators start when the text
     * finishes. Each icon then waits 500 ms before turning back over 800 ms, and 800 ms before its
     * number fades from transparent to black over 800 ms, so the flips begin as the table lands.
     */
    @Override
    protected void onBackgroundAnimationEnd(View v) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(animatedViews.get(0), "translationY", new float[]{0}).setDuration(500);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(animatedViews.get(1), "translationY", new float[]{0}).setDuration(500);

        AnimatorSet.Builder builder = animatorSet.play(animator1).before(animator2);

        for (View rotateAnimView : rotateAnimViews) {
            if (rotateAnimView != null) {
                ObjectAnimator animator3 = ObjectAnimator.ofFloat(rotateAnimView, "RotationY", -180, 0).setDuration(800);
                animator3.setStartDelay(500);
                ValueAnimator animator4 = ObjectAnimator.ofObject(rotateAnimView, "textColor", new ArgbEvaluator(), Color.TRANSPARENT, Color.BLACK).setDuration(800);
                animator4.setStartDelay(800);

                builder.before(animator4);
                builder.before(animator3);
            }
        }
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

        animatorSet.start();
    }


    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);
        ViewHolder readingHolder = (ViewHolder) holder;
        initIcons(readingHolder);
        initDaysTexts(readingHolder);
    }

    /**
     * Returns true when nothing is stored, when the last impression is at most 5 minutes old, or
     * when it fell on a different weekday from now. Example: last seen Monday 09:00 gives false at
     * Monday 18:00 and true at Tuesday 00:10. Because only the weekday is compared, the same
     * weekday a week later also gives false.
     */
    @Override
    public boolean canBeShown() {
        long lastImpression = SharedPreference.readLong(impKey(), 0L);
        if (lastImpression == 0) {
            return true;
        }
        long now = System.currentTimeMillis();

        double diffMinutes = (now - lastImpression) / (double) Constants.MINUTE_MILLIS;
        if (diffMinutes <= 5) {
            return true;
        }
        // otherwise show at most once per day of the week
        Date lastImpressionDate = new Date(lastImpression);
        Date nowDate = new Date(now);
        // One Calendar in the default time zone is reused for both dates; each weekday is read
        // before the next setTime.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastImpressionDate);
        int emotionDay = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.setTime(nowDate);
        return emotionDay != calendar.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public int getType() {
        return 3007;
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK;
    }

    /**
     * Adds the seven icon views and seven weekday label views, looked up in the same Sunday-first
     * order as the id arrays.
     */
    public static class ViewHolder extends BaseInFeedViewHolder {

        TextView[] icons;
        TextView[] texts;

        public ViewHolder(View v) {
            super(v);
            icons = new TextView[7];
            texts = new TextView[7];
            for (int i = 0; i < 7; ++i) {
                icons[i] = (TextView) v.findViewById(iconsResourceIds[i]);
                texts[i] = (TextView) v.findViewById(textsResourceIds[i]);
            }
        }
    }
}
