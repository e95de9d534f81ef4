/*
 * RecyclerView adapter listing blocked sources by name, each row with an unblock button. Pressing
 * it removes the source from the list passed to the constructor, deletes it from the blocked
 * sources in the database, logs an analytics event and animates the row out.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Source;

import java.util.List;

/**
 * The blocked sources, each with a button that unblocks it and drops it from the list.
 */
public class BlockedSourceListAdapter extends RecyclerView.Adapter<BlockedSourceListAdapter.ViewHolder> {
    private final Context context;
    /**
     * The caller's list, mutated in place on each unblock.
     */
    private final List<Source> sources;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView sourceName;
        public ImageView unblock;

        public ViewHolder(View v) {
            super(v);
            sourceName = v.findViewById(R.id.text_name);
            unblock = v.findViewById(R.id.button_remove);
        }
    }

    public BlockedSourceListAdapter(Context context, List<Source> sources) {
        this.context = context;
        this.sources = sources;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_blocked_source, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.sourceName.setText(sources.get(position).getName());
        // A new listener is set on every bind; it reads the holder's position at click time
        // because the bound position can be stale after earlier removals.
        holder.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // NO_POSITION arrives while the row is being removed or before layout; the click
                // is then ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // Removed from the list before notifyItemRemoved so the item count already matches
                // when the RecyclerView reacts.
                Source source = sources.remove(adapterPosition);
                // The database is keyed by the source name here, not by an id.
                SourceDBAdapter.getInstance(context).removeBlockedSource(source.getName());
                AnalyticsManager.log("unblock_source",
                        EventParameter.from("Source name", source.getName()),
                        EventParameter.from("Unblocked from", "Manage sources"));
                notifyItemRemoved(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sources.size();
    }
}
