package com.elnovik.grow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

/**
 * Rate us grow item
 */
public class RateUsItem extends GrowItem {

    private static int STATE_INITIAL = 0;
    private static int STATE_RATE_APP = 1;
    private static int STATE_FEEDBACK = 2;

    private static int mCurrentState = STATE_INITIAL;

    @Override
    public int getType() {
        return 3001;
    }

    @Override
    public void init(Context appContext) {

    }

    @Override
    public int getViewType(int layoutMode) {
        if (layoutMode == 1)
            return Constants.ViewTypes.RATE_US_COLLAPSED;

        return Constants.ViewTypes.RATE_US;
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int viewType) {
        recordImpression();
        initViews(context, (ViewHolder) holder);
    }

    private void initViews(final Context context, final ViewHolder holder) {
        holder.title.setText(getTitle(context));
        holder.rightAction.setText(getRightAction(context));
        holder.leftAction.setText(getLeftAction(context));

        holder.rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_RATE_APP;

                    initViews(context, holder);
                } else if (mCurrentState == STATE_RATE_APP) {
                    recordEngagement();
                    logAnalyticEvent();

                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtilities.getAppURL(context))));
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(context, "Play store not installed on this phone.", Toast.LENGTH_SHORT).show();

                        remove(context);
                    }
                }

                if (mCurrentState == STATE_FEEDBACK) {
                    recordEngagement();
                    logAnalyticEvent();

                    context.startActivity(new Intent(context, SendFeedbackActivity.class));

                    remove(context);
                }
            }
        });

        holder.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_FEEDBACK;

                    initViews(context, holder);
                } else {
                    recordEngagement();

                    remove(context);
                }
            }
        });
    }

    private void remove(Context context) {
        Intent intent = new Intent("event_remove_gi");

        intent.putExtra("grow_item_type", 3001);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private String getRightAction(Context context) {
        if (mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK)
            return context.getString(R.string.sure);

        return context.getString(R.string.very_much);
    }

    private String getLeftAction(Context context) {
        if (mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK)
            return context.getString(R.string.no_tnx);

        return context.getString(R.string.could_be_better);
    }

    private String getTitle(Context context) {
        if (mCurrentState == STATE_RATE_APP)
            return context.getString(R.string.mind_rate_us);

        if (mCurrentState == STATE_FEEDBACK)
            return context.getString(R.string.care_feedback);

        return context.getString(R.string.enjoying, context.getString(R.string.app_name));
    }

    @Override
    public String getKey() {
        return "rate_us";
    }

    @Override
    protected void logAnalyticEvent() {
        String type = "Rate us";

        if (mCurrentState == STATE_FEEDBACK)
            type = "Feedback";

        AnalyticsManager.log("Rate us item engaged", EventParameter.from("Type", type));
    }

    @Override
    public boolean canBeShown() {
        return false;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public TextView title;
        public TextView leftAction;
        public TextView rightAction;

        public ViewHolder(View itemView) {
            super(itemView);

            root = (ViewGroup) itemView;
            title = (TextView) itemView.findViewById(R.id.title);
            leftAction = (TextView) itemView.findViewById(R.id.left);
            rightAction = (TextView) itemView.findViewById(R.id.right);
        }
    }
}
