/*
 * Grow card asking the user to +1 the app, shown only once more than one session has been counted
 * and until either button is pressed. Binding records an impression. The +1 button records
 * engagement, logs an analytics event and opens the app's store URL, while the decline button only
 * records engagement. Both buttons then send a local "event_remove_gi" broadcast carrying this
 * item's type, so a receiver can take the card out of the feed.
 */
package com.elnovik.grow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

/**
 * "+1 the app" card: opens the app's store page, where the +1 is given.
 */
public class GPlusItem extends GrowItem {

    @Override
    public int getType() {
        // Sent as the grow_item_type extra of the removal broadcast.
        return 3002;
    }

    @Override
    public String getKey() {
        // Through GrowItem this forms the preference keys gi_imp_gplus and gi_eng_gplus.
        return "gplus";
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public int getViewType(int listMode) {
        // List mode 1 selects the collapsed layout; any other mode gets the full card.
        if (listMode == 1)
            return Constants.ViewTypes.GPLUS_COLLAPSED;

        return Constants.ViewTypes.GPLUS;
    }

    @Override
    public boolean canBeShown() {
        // Once either button has been pressed the card is not offered again; until then it waits
        // for a session count above 1.
        boolean engaged = SharedPreference.readBoolean(engKey(), false);
        return !engaged && GrowManager.getSessionCount() > 1;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        // Each bind overwrites the stored impression time, so the stored value is the latest
        // display.
        recordImpression();
        ViewHolder vh = (ViewHolder) holder;
        vh.title.setText(context.getString(R.string.enjoying, context.getString(R.string.app_name)));
        vh.rightAction.setText(R.string.gplus_plus_one);
        vh.leftAction.setText(R.string.no_tnx);

        vh.rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Engagement is written before the store is opened, so the card stays hidden even
                // if no app can handle the URL.
                recordEngagement();
                logAnalyticEvent();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtilities.getAppURL(context))));
                } catch (ActivityNotFoundException exception) {
                    // no store on this phone
                }
                // Runs whether or not the store could be opened.
                remove(context);
            }
        });

        vh.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordEngagement();
                remove(context);
            }
        });
    }

    private void remove(Context context) {
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // app's process.
        Intent intent = new Intent("event_remove_gi");
        intent.putExtra("grow_item_type", getType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("GPlus item engaged");
    }

    /**
     * Holds the title and the two actions: left (ids left) is the decline button, right (ids
     * right) the +1 button.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView leftAction;
        public TextView rightAction;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            leftAction = itemView.findViewById(R.id.left);
            rightAction = itemView.findViewById(R.id.right);
        }
    }
}
