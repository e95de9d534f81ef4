/*
 * Displays a list of notification row models in a RecyclerView. View holders are created by
 * NotificationRecyclerViewModel.createViewHolder for each item type, and each row is bound by its
 * own model. A null entry maps to TYPE_UNKNOWN, and its row is bound by collapsing it instead of
 * through a model.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.social.UserProfileManager;
import com.elnovik.viewadapters.v2.recyclermodels.ArticleNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_UNKNOWN = -1;
    private Context mContext;
    private UserProfileManager mUserProfileManager;
    private List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private LayoutInflater inflater;

    public NotificationsAdapter(Context context){
        mContext = context;
        mUserProfileManager = UserProfileManager.getInstance(context);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself, not a copy, so later edits by the caller show only after
     * another notify call.
     */
    public void setData(List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models){
        this.models = models;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return NotificationRecyclerViewModel.createViewHolder(inflater, viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RecyclerViewModel<?, RecyclerView.ViewHolder> model = models.get(i);
        // A null model always yields TYPE_UNKNOWN here, so the else branch only runs with a
        // non-null model.
        if(getItemViewType(i) == TYPE_UNKNOWN){
            // The cast requires that the holder created for TYPE_UNKNOWN is an
            // ArticleNotificationModel.ArticleViewHolder.
            bindUnknown((ArticleNotificationModel.ArticleViewHolder)viewHolder, i);
        }else {
            model.onBindViewHolder(viewHolder, i);
        }
    }

    // Collapses rows without a model so they take no space
    private void bindUnknown(ArticleNotificationModel.ArticleViewHolder vh, int i){
        ((RecyclerView.LayoutParams)vh.container.getLayoutParams()).height = 0;
    }


    @Override
    public int getItemCount() {
        // A list not yet set counts as empty, so nothing is bound before setData.
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerViewModel model = models.get(position);
        return model != null ? model.getItemType() : TYPE_UNKNOWN;
    }
}
