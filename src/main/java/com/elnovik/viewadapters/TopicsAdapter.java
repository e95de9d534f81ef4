/*
 * Lists topics with a remove button on each row and, for topics of type 0, a follow toggle.
 * Removing takes the topic out of the list passed to the constructor, animates its row away and
 * reports the topic to the listener with state -1. Toggling flips the topic's followed flag. It
 * then redraws the icon, logs an analytics event, saves the topic through TopicDBAdapter, starts
 * RegisterNotificationIdTaskV7 and shows a Snackbar naming the topic, in that order.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.UIUtils;

import java.util.List;

public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.ViewHolder> {
    private final Context context;
    /**
     * Shares PopularTopicsAdapter's listener type; a null listener only skips the callback.
     */
    private PopularTopicsAdapter.OnTopicStateChangeListener listener;
    private final List<Topic> topics;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView topicNameText;
        public ImageView removeIcon;
        public ImageView toggleIcon;
        public ViewHolder(View v) {
            super(v);
            topicNameText = (TextView) v.findViewById(R.id.text_name);
            removeIcon = (ImageView)  v.findViewById(R.id.button_remove);
            toggleIcon = (ImageView)  v.findViewById(R.id.toggle_notification);
        }
    }

    public TopicsAdapter(Context context, List<Topic> topics, PopularTopicsAdapter.OnTopicStateChangeListener listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TopicsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_topic, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Topic topic = topics.get(position);
        holder.topicNameText.setText(topic.getTopicName());
        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's current position rather than the bound one, because earlier
                // removals shift rows: with A, B, C bound at 0, 1, 2, removing A moves C to 1, and
                // a tap on C must remove index 1.
                int adapterPosition = holder.getAdapterPosition();
                final Topic removedTopic = topics.get(adapterPosition);
                topics.remove(removedTopic);
                // Disable the listener on the removed item
                holder.removeIcon.setOnClickListener(null);
                // Announced after the list shrinks, so getItemCount already agrees with the
                // removal it reports.
                notifyItemRemoved(adapterPosition);
                if(listener != null){
                    // State -1 is the default code in PopularTopicsAdapter.updateImageSelection.
                    listener.onTopicStateChanged(removedTopic, -1);
                }
            }
        });

        // Only type 0 rows get the toggle; 0 is the favorite code in PopularTopicsAdapter.
        if (topic.getTopicType() == 0) {
            holder.toggleIcon.setVisibility(View.VISIBLE);
            updateDrawable(holder.toggleIcon, topic);

            //Update tint with color resource
            UIUtils.tintImageView(holder.toggleIcon, ContextCompat.getColor(context, R.color.notification_toggle_tint));

            holder.toggleIcon.setTag(topic.getTopicName());
            holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mutates the Topic captured at bind time before the database write, so
                    // updateTopic stores the new followed value.
                    final boolean followed = !topic.isFollowed();
                    topic.setFollowed(followed);
                    updateDrawable((ImageView) v, topic);

                    // Fire off analytics
                    if (followed) {
                        AnalyticsManager.log("Topic followed from drawer",
                                EventParameter.from("topic", topic.getTopicName()));
                    } else {
                        AnalyticsManager.log("Topic unfollowed from drawer",
                                EventParameter.from("topic", topic.getTopicName()));
                    }

                    // Update the topic in the database
                    TopicDBAdapter.getInstance(context).updateTopic(topic);

                    // Update the server
                    new RegisterNotificationIdTaskV7(context).execute();


                    if (followed) {
                        Snackbar.make(holder.itemView, context.getString(R.string
                                        .notify_topic_followed, topic.getTopicName()),
                                Snackbar.LENGTH_LONG)
                                .show();
                    } else {
                        Snackbar.make(holder.itemView, context.getString(R.string
                                        .notify_topic_unfollowed, topic.getTopicName()),
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
        } else {
            // A recycled holder may still show the toggle from a type 0 row, so it must be hidden
            // explicitly for other types.
            holder.toggleIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Picks the on or off drawable from the followed flag; the toggle click also calls it to
     * redraw right after the flip.
     */
    public void updateDrawable(ImageView img, Topic topic) {
        img.setImageResource(topic.isFollowed() ?
                R.drawable.ic_favorites_notifications_on :
                R.drawable.ic_favorites_notifications_off
        );
    }



    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }
}
