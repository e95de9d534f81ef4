/*
 * Feed card that shows the user's invite-challenge progress and a countdown to their personal
 * deadline, using config and status from the MassiveInviteManager singleton. canBeShown and
 * onBindViewHolder both reload those objects from the manager, so the card reflects the latest
 * fetch. The card is offered only when the challenge is supported, the user has an entry date, has
 * not won and has not run out of time. Tapping its action opens an invite and broadcasts a request
 * to remove items of this card's type.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

import java.util.concurrent.TimeUnit;

public class MassiveInviteProgress extends GrowItem {

    /**
     * These are the manager's own objects, not copies, so a change made here, such as the
     * entryDate set in updateUI, also changes the manager's status.
     */
    private MassiveInviteManager.Status status;
    private MassiveInviteManager.Config config;
    private final MassiveInviteManager mgr;


    public MassiveInviteProgress(Context ctx) {
        mgr = MassiveInviteManager.getInstance(ctx);
    }


    @Override
    public void onBindViewHolder(Context ctx, RecyclerView.ViewHolder holder, int position) {
        // The impression is recorded on every bind, before the null check, so a bind without data
        // still counts.
        recordImpression();
        status = mgr.getStatus();
        config = mgr.getConfig();
        if (config != null && status != null) {
            // Remaining installs are requiredInstalls minus installs obtained; for example, 5
            // required and 2 obtained logs 3.
            AnalyticsManager.log("Invite challenge progress shown", EventParameter.from("Friends already installed", status.numInstallsObtained), EventParameter.from("Friends remaining to win", config.requiredInstalls - status.numInstallsObtained));
            updateUI(ctx, ((ViewHolder) holder));
        }

    }


    @Override
    public boolean canBeShown() {
        if (!MassiveInviteManager.isSupported()) return false;

        status = mgr.getStatus();
        config = mgr.getConfig();
        // entryDate > 0 excludes users with no entry time. hasTimeExpired also needs a started
        // challenge, so it never hides the card for a user with no invites and no installs.
        return status != null && status.entryDate > 0 && !mgr.hasWonChallenge() && !mgr.hasTimeExpired();
    }


    private void updateUI(final Context context, final ViewHolder v) {

        int padding = UIUtils.isCollapseMode(context) ? 0 : 8;
        UIUtils.setSidePadding(v.root, padding);

        v.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the bind context to Activity, so the card must be bound with an Activity
                // context.
                mgr.sendInvite((Activity) context);
                Intent intent = new Intent("event_remove_gi");
                // 3010 matches getType, so the removal request targets this card's type.
                intent.putExtra("grow_item_type", 3010);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        if (status != null && config != null) {
            v.title.setText(context.getString(R.string.massive_progress_dialog_title,
                    status.numInstallsObtained,
                    config.requiredInstalls - status.numInstallsObtained
            ));

            // Falls back to now when no entry time is set; canBeShown normally filters such a
            // status out, and this write also changes the manager's status.
            if (status.entryDate == 0) {
                status.entryDate = System.currentTimeMillis();
            }

            // Example: entryDate E with 7 days gives E + 604800000 ms.
            long expirationDateInMillis = status.entryDate + TimeUnit.DAYS.toMillis(config.daysGivenToComplete);

            // The base holds the deadline rather than an elapsed-time origin; the tick listener
            // measures time left from it and replaces the chronometer's own text.
            v.chronometer.setBase(expirationDateInMillis);
            v.chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer cArg) {
                    // Splits the time left by repeated division and remainder; for example,
                    // 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second. After the deadline
                    // every part is zero or negative.
                    long time = cArg.getBase() - System.currentTimeMillis();
                    long days = time / DateUtils.DAY_IN_MILLIS;
                    time %= DateUtils.DAY_IN_MILLIS;
                    long hours = time / DateUtils.HOUR_IN_MILLIS;
                    time %= DateUtils.HOUR_IN_MILLIS;
                    long minutes = time / DateUtils.MINUTE_IN_MILLIS;
                    time %= DateUtils.MINUTE_IN_MILLIS;
                    long seconds = time / DateUtils.SECOND_IN_MILLIS;


                    SpannableStringBuilder spannableTime = new SpannableStringBuilder();
                    spannableTime.append(String.format("%d", days));
                    // Each span covers only the unit label appended after its number and shrinks
                    // it to 40% of the text size.
                    int startStringIndex = spannableTime.length();
                    spannableTime.append(context.getString(R.string.dayAgo, " "));
                    spannableTime.setSpan(new RelativeSizeSpan(0.4f), startStringIndex, spannableTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableTime.append(String.format(" %d", hours));
                    startStringIndex = spannableTime.length();
                    spannableTime.append(context.getString(R.string.hrAgo, " "));
                    spannableTime.setSpan(new RelativeSizeSpan(0.4f), startStringIndex, spannableTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableTime.append(String.format(" %d", minutes));
                    startStringIndex = spannableTime.length();
                    spannableTime.append(context.getString(R.string.minAgo, " "));
                    spannableTime.setSpan(new RelativeSizeSpan(0.4f), startStringIndex, spannableTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableTime.append(String.format(" %d", seconds));
                    startStringIndex = spannableTime.length();
                    spannableTime.append(context.getString(R.string.secAgo, " "));
                    spannableTime.setSpan(new RelativeSizeSpan(0.4f), startStringIndex, spannableTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    v.chronometer.setText(spannableTime);
                }
            });

            v.chronometer.start();


        }

    }


    @Override
    public int getType() {
        // Also sent as grow_item_type in the removal broadcast.
        return 3010;
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.MASSIVE_INVITE_PROGRESS;
    }

    @Override
    public String getKey() {
        return "invite_progress";
    }


    @Override
    public void init(Context ctx) {

    }


    @Override
    public boolean hasFlexiblePosition() {
        return false;
    }


    @Override
    public int getFeedPosition() {
        return 0;
    }

    @Override
    protected void logAnalyticEvent() {

    }

    /**
     * Looks up the chronometer, title and action views once per holder, so the layout must contain
     * those ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View root;
        Chronometer chronometer;
        TextView title;
        View action;

        public ViewHolder(View v) {
            super(v);
            root = v;
            this.chronometer = ((Chronometer) v.findViewById(R.id.chronometer));
            this.title = ((TextView) v.findViewById(R.id.title));
            action = v.findViewById(R.id.action);
        }
    }

}
