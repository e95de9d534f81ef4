/*
 * Represents the options bar of a soapbox entry, which holds the comments action, the vote count,
 * the up and down vote buttons, a question action and a divider. The row wraps a SoapboxViewModel
 * and takes its ID from the wrapped entry. All binding, including wiring the listener to those
 * views, is handed to BindingHelper.bindSoapboxOptions.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.BindingHelper;

public class SoapboxOptionsListModel extends RecyclerViewModel<SoapboxViewModel, SoapboxOptionsListModel.ViewHolder> {
    protected final SoapboxActionListener listener;
    protected final BindingHelper bindingHelper;

    public SoapboxOptionsListModel(Context context, SoapboxViewModel soapboxEntry, ManagersProvider managerProvider, SoapboxActionListener listener) {
        super(context, soapboxEntry);
        this.listener = listener;
        bindingHelper = new BindingHelper(managerProvider);
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_OPTIONS;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The whole holder goes to the helper, so any layout change to these six views must be
        // matched in BindingHelper.
        bindingHelper.bindSoapboxOptions(holder, model, listener);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView comments;
        public TextView voteCount;
        public ImageView upVote;
        public ImageView downVote;
        public TextView questionAction;
        public View divider;


        public ViewHolder(View itemView) {
            super(itemView);
            comments = itemView.findViewById(R.id.action_comments);
            voteCount = itemView.findViewById(R.id.action_vote_count);
            upVote = itemView.findViewById(R.id.action_up_vote);
            downVote = itemView.findViewById(R.id.action_down_vote);
            questionAction = itemView.findViewById(R.id.action_for_question);
            divider = itemView.findViewById(R.id.divider);
        }

    }
}
