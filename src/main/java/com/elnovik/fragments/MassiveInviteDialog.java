/*
 * Invite-challenge dialog that shows the current MassiveInviteManager status and config in one of
 * two layouts. updateUI is the entry point. If either value is missing, it starts a fetch task and
 * waits for onSuccess to re-read both and try again. If both are present, it picks the
 * before-invite layout (end date and a not-interested button) or the post-invite layout (a live
 * countdown), depending on whether any invites are pending. The dismissed flag records how the
 * user left and is logged to analytics from dismiss and from a back-key release.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.tasks.EmptyTaskListener;
import com.elnovik.tasks.GetMassiveInviteStatusTask;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MassiveInviteDialog extends DialogFragment implements EmptyTaskListener {
    public static final String TAG = "com.elnovik.fragments.MassiveInviteDialog";
    /**
     * Snapshots from MassiveInviteManager; while either is null, updateUI fetches instead of
     * rendering.
     */
    MassiveInviteManager.Status status;
    MassiveInviteManager.Config config;
    /**
     * At most one fetch is kept: a new one cancels the old, and onDestroy cancels the last.
     */
    GetMassiveInviteStatusTask task;
    private TextView title;
    private TextView desc;
    private TextView action;
    private View close;
    private TextView endDate;
    private Chronometer chronometer;
    private TextView notInterested;
    private TextView remember;
    /**
     * True after close or not-interested, false after tapping invite; sent as the Dismissed
     * analytics parameter.
     */
    private boolean dismissed;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_massive_invite, null);
        status = MassiveInviteManager.getInstance(getContext()).getStatus();
        config = MassiveInviteManager.getInstance(getContext()).getConfig();
        title = (TextView) v.findViewById(R.id.title);
        desc = (TextView) v.findViewById(R.id.description);
        action = (TextView) v.findViewById(R.id.action);
        remember = (TextView) v.findViewById(R.id.remember);
        endDate = (TextView) v.findViewById(R.id.end_date);
        notInterested = (TextView) v.findViewById(R.id.not_interested);
        chronometer = (Chronometer) v.findViewById(R.id.chronometer);
        close = v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissed = true;
                dismiss();
            }
        });
        // Inviting does not close the dialog; it resets dismissed to false and records engagement.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MassiveInviteManager.getInstance(getActivity()).sendInvite(getActivity());
                dismissed = false;
                recordPromoterEngagement();
            }
        });
        updateUI();
        builder.setView(v);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Logs only on key release, so one back press logs once; returning false leaves
                // the normal back handling in place.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AnalyticsManager.log("Invite challenge popup shown", EventParameter.from("Dismissed", dismissed));
                }
                return false;
            }
        });
        return builder.create();
    }

    private void recordPromoterEngagement() {
        MassiveInvitePromoter massiveInvitePromoter = new MassiveInvitePromoter();
        massiveInvitePromoter.recordEngagement();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-renders on each resume, which also restarts the countdown that onPause stopped.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        chronometer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }
    }

    private void updateUI() {
        // With data missing, any running fetch is replaced by a new one with this dialog as
        // listener; onSuccess then calls back here.
        if (config == null || status == null) {
            if (task != null) {
                task.cancel(true);
            }
            task = MassiveInviteManager.getInstance(getContext()).fetchConfigAndStatus(this);
            return;
        }
        // For example, numPendingInvites of 2 gives the post-invite layout, and 0 gives the
        // before-invite layout.
        boolean invited = status.numPendingInvites > 0;
        if (invited) {
            updatePostInvite();
        } else {
            updateBeforeInvite();
        }
    }

    private void updateBeforeInvite() {
        title.setText(getString(R.string.massive_dialog_title, getString(R.string.app_name)));
        desc.setText(getString(R.string.massive_dialog_description, config.requiredInstalls, getString(R.string.app_name), config.daysGivenToComplete));

        remember.setVisibility(View.GONE);
        endDate.setVisibility(View.VISIBLE);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, LocaleManager.getInstance().getAppLocale());
        // The Date from Calendar is overwritten by setTime, so it holds allowedToJoinBy as epoch
        // milliseconds.
        Date endTime = Calendar.getInstance().getTime();
        endTime.setTime(config.allowedToJoinBy);
        String dateFormatted = dateFormat.format(endTime);
        endDate.setText(getString(R.string.massive_dialog_end_date, dateFormatted));

        action.setBackgroundResource(R.drawable.round_rect_red);

        notInterested.setBackgroundResource(R.drawable.round_rect_red_stroke);
        notInterested.setVisibility(View.VISIBLE);
        notInterested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPromoterEngagement();
                // Stores the join deadline under mi_not_interested, then broadcasts
                // event_remove_gi with item type 3009 through LocalBroadcastManager before
                // closing.
                SharedPreference.writeLong("mi_not_interested", config.allowedToJoinBy);
                Intent remove = new Intent("event_remove_gi");
                remove.putExtra("grow_item_type", 3009);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(remove);
                dismissed = true;
                dismiss();
            }
        });
    }

    private void updatePostInvite() {
        action.setBackgroundResource(R.drawable.round_rect_red_stroke);
        notInterested.setVisibility(View.GONE);
        remember.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.massive_dialog_title_post_invite, status.numPendingInvites, getString(R.string.app_name)));
        desc.setText(getString(R.string.massive_dialog_description_post_invite, config.requiredInstalls));
        action.setBackgroundResource(R.drawable.round_rect_red_stroke);
        action.setText(R.string.invite_more_friends);
        action.setTextColor(getResources().getColor(R.color.red));
        // A zero entryDate is replaced by now, so the countdown starts at the full
        // daysGivenToComplete; this writes into the status object held by this dialog.
        if (status.entryDate == 0) {
            status.entryDate = System.currentTimeMillis();
        }
        // The base is the deadline in wall-clock milliseconds, which updateChronometer reads to
        // compute the time left.
        chronometer.setBase(status.entryDate + TimeUnit.DAYS.toMillis(config.daysGivenToComplete));
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer c) {
                updateChronometer(c);
            }
        });
        chronometer.start();
        chronometer.setVisibility(View.VISIBLE);
    }

    public void updateChronometer(Chronometer c) {
        // Splits the time left into days, hours, minutes and seconds by successive modulo and
        // division. If the constants are the millisecond lengths of a day, hour, minute and
        // second, then 93,784,000 ms gives 1, 2, 3 and 4.
        long diff = c.getBase() - System.currentTimeMillis();
        long days = diff / Constants.DAY_MILLIS;
        long hours = (diff % Constants.DAY_MILLIS) / Constants.HOUR_MILLIS;
        long min = (diff % Constants.HOUR_MILLIS) / Constants.MINUTE_MILLIS;
        long sec = (diff % Constants.MINUTE_MILLIS) / Constants.SECOND_MILLIS;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(String.format("%d", days));
        int start = sb.length();
        sb.append(getString(R.string.dayAgo, " "));
        // Each unit label is drawn at 40% size, while the digits keep full size.
        sb.setSpan(new RelativeSizeSpan(0.4f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(String.format(" %d", hours));
        start = sb.length();
        sb.append(getString(R.string.hrAgo, " "));
        sb.setSpan(new RelativeSizeSpan(0.4f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(String.format(" %d", min));
        start = sb.length();
        sb.append(getString(R.string.minAgo, " "));
        sb.setSpan(new RelativeSizeSpan(0.4f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(String.format(" %d", sec));
        start = sb.length();
        sb.append(getString(R.string.secAgo, " "));
        sb.setSpan(new RelativeSizeSpan(0.4f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        chronometer.setText(sb);
    }

    @Override
    public void onSuccess() {
        // Refresh the status and config
        status = MassiveInviteManager.getInstance(getContext()).getStatus();
        // The fetch has finished, so both values are re-read and the dialog renders again.
        config = MassiveInviteManager.getInstance(getContext()).getConfig();
        updateUI();
    }

    @Override
    public void onError() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Logs after every dismiss call, using the flag last set by the close, not-interested or
        // invite handler.
        AnalyticsManager.log("Invite challenge popup shown", EventParameter.from("Dismissed", dismissed));
    }
}
