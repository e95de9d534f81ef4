/*
 * Lists topics with three mutually exclusive controls per row (block, favorite and default) and
 * reports each tap through OnTopicStateChangeListener. Binding reads the topic's type to set the
 * first selection. Each tap then calls the listener and updates the row through
 * updateImageSelection. The Topic objects are never changed here, so keeping the chosen state is
 * left to the listener.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Topic;

import java.util.List;

public class PopularTopicsAdapter extends RecyclerView.Adapter<PopularTopicsAdapter.ViewHolder> {
    private final Context context;
    private final List<Topic> topics;
    /**
     * May be null; every click handler checks it before calling.
     */
    private OnTopicStateChangeListener listener;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView topicNameText;
        public TextView defaultText;
        public ImageButton blockIcon;
        public ImageButton favoriteIcon;
        public ViewHolder(View v) {
            super(v);
            topicNameText = (TextView) v.findViewById(R.id.text_topic_name);
            defaultText = (TextView) v.findViewById(R.id.text_default);
            blockIcon = (ImageButton) v.findViewById(R.id.image_blocked);
            favoriteIcon = (ImageButton) v.findViewById(R.id.image_fav);
        }
    }

    public PopularTopicsAdapter(Context context, List<Topic> topics, OnTopicStateChangeListener listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PopularTopicsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_popular_topic, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click handlers below close over this topic, so each tap refers to the topic that was
        // bound to the row at this position.
        final Topic topic = topics.get(position);
        holder.topicNameText.setText(topic.getTopicName());
        updateImageSelection(holder, topic.getTopicType());
        // All three listeners are reassigned on every bind, so a recycled holder never keeps
        // handlers from the topic it showed before.
        holder.blockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onTopicStateChanged(topic, 1);
                }
                // Selection is updated even without a listener, so the row reflects the tap at
                // once.
                updateImageSelection(holder, 1);
            }
        });
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onTopicStateChanged(topic, 0);
                }
                updateImageSelection(holder, 0);
            }
        });
        holder.defaultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onTopicStateChanged(topic, -1);
                }
                updateImageSelection(holder, -1);
            }
        });
    }

    // States: 1 = blocked, 0 = favorite, -1 = default
    private void updateImageSelection(ViewHolder holder, int newState){
        // For a state of 0, favoriteIcon becomes selected, blockIcon and defaultText are cleared,
        // and defaultText turns gray_1; a value outside 1, 0 and -1 selects none of the three.
        holder.blockIcon.setSelected(newState == 1);
        holder.favoriteIcon.setSelected(newState == 0);
        holder.defaultText.setSelected(newState == -1);
        // Reads back the selection just set, so the text colour always matches defaultText's
        // selected state: secondary when selected, gray_1 otherwise.
        if(holder.defaultText.isSelected()){
            holder.defaultText.setTextColor(context.getResources().getColor(R.color.secondary));
        }else {
            holder.defaultText.setTextColor(context.getResources().getColor(R.color.gray_1));
        }
    }



    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }


    /**
     * Receives the topic and the tapped state, using the same 1, 0 and -1 codes as
     * updateImageSelection.
     */
    public interface OnTopicStateChangeListener {
        void onTopicStateChanged(Topic topic, int newState);
    }
}
