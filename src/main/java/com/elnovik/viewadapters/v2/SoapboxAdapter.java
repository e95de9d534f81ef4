/*
 * Shows soapbox entries in the list kept by its parent ad adapter, and redraws the matching row
 * whenever the soapbox manager reports a poll result, a vote or an edit for an entry ID. The
 * listener built in the constructor is registered only between onResume and onPause, so callers
 * must pair these calls with the host's lifecycle. Poll rows ask the manager for results when they
 * are attached and cancel their animations when they are detached. Rows can be dropped by author,
 * or when an entry is deleted, reported or written by a blocked user.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;

import java.util.List;

public class SoapboxAdapter extends AdsAdapter {

    private SoapboxManager soapboxManager;
    private static final String TAG = SoapboxAdapter.class.getName();
    private SoapboxManager.SoapboxListener soapboxListener;

    public SoapboxAdapter(Context context, ManagersProvider managersProvider, List<AdConsumerV2> consumers) {
        super(context, consumers);
        soapboxManager = managersProvider.getSoapboxManager();
        // Each callback finds the row by entry ID and redraws only that row, and when indexOfID
        // returns -1 no row is notified.
        soapboxListener = new SoapboxManager.SoapboxListener() {
            @Override
            public void onPollResultReceived(SoapboxEntry entry) {
                int idx = indexOfID(entry.getID());
                if(idx != -1){
                    notifyItemChanged(idx);
                }
                LogUtils.LOGIP(TAG,"idx of is %d on list with %d ", idx, models.size());
            }

            @Override
            public void onEntryVoted(SoapboxEntry entry, boolean vote) {
                int idx = indexOfID(entry.getID());
                if(idx != -1){
                    notifyItemChanged(idx);
                }
            }

            @Override
            public void onEntryEdited(SoapboxEntry editedEntry) {
                int idx = indexOfID(editedEntry.getID());
                if(idx != -1){
                    notifyItemChanged(idx);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A view type of -1 is never handed to a model; bindUnknown collapses that row instead.
        if (getItemViewType(position) == -1) {
            bindUnknown(holder, position);
        } else {
            models.get(position).onBindViewHolder(holder, position);
        }
    }

    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        // Setting the height to 0 hides the row while it stays in the list, so positions still
        // match models; a holder without layout params is left as it is.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams != null)
            layoutParams.height = 0;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The NO_POSITION check must come first, because getSoapboxEntry indexes models by the
        // adapter position and would fail on -1.
        if (holder instanceof SoapboxPollListModel.PollViewHolder
                && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            SoapboxPoll poll = (SoapboxPoll) getSoapboxEntry(holder);
            if (soapboxManager.shouldFetchPollResults(poll)) {
                soapboxManager.fetchPollResultsWithCallback(poll);
            }
        }
    }

    private SoapboxEntry getSoapboxEntry(RecyclerView.ViewHolder holder) {
        // We don't instantiate new objects here so be careful about it!
        int adapterPosition = holder.getAdapterPosition();
        RecyclerViewModel viewModel = models.get(adapterPosition);
        // Assumes the model at this position wraps a SoapboxViewModel; any other model type throws
        // ClassCastException.
        SoapboxViewModel soapboxViewModel = (SoapboxViewModel) viewModel.getModel();
        return soapboxViewModel.entry;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof SoapboxPollListModel.PollViewHolder) {
            SoapboxPollListModel.PollViewHolder pollHolder = (SoapboxPollListModel.PollViewHolder) holder;
            // Both poll animations are cancelled here so that a detached holder, which may be
            // reused, does not keep animating.
            pollHolder.pollOptionsContainer.animate().cancel();
            pollHolder.pollProgressBar.animate().cancel();
        }
    }

    public void onResume(){
        // refresh all list's items on onResume.
        Handler mainThreadHandler = new Handler(Looper.myLooper());
        // The full refresh is posted to the calling thread's looper, so it runs after the current
        // message finishes rather than inline.
        mainThreadHandler.post(() -> notifyItemRangeChanged(0,getItemCount()));
        // Because the listener is added here and removed in onPause, the manager sends no
        // callbacks while the screen is paused.
        soapboxManager.addListener(soapboxListener);
    }

    public void onPause(){
        soapboxManager.removeListener(soapboxListener);
    }

    public void removeEntriesWithAuthor(final String networkID) {
        removeEntries(new Predicate<RecyclerViewModel>() {
            @Override
            public boolean apply(RecyclerViewModel model) {
                // Matches only models that wrap a SoapboxViewModel whose author network ID equals
                // networkID, and networkID must not be null since equals is called on it.
                return (model.getModel() instanceof SoapboxViewModel) &&
                        networkID.equals(((SoapboxViewModel)model.getModel()).entry.authorNetworkID);
            }
        });
    }

    public void filterBlocked() {
        removeEntries(new Predicate<RecyclerViewModel>() {
            // The CommentsManager is looked up once, when the predicate is created, and is not
            // fetched again on each apply call.
            public CommentsManager commentsManager = CommentsManager.getInstance(context);
            @Override
            public boolean apply(RecyclerViewModel model) {
                boolean containsBlockedEntry = false;
                if (model.getModel() instanceof SoapboxViewModel) {
                    SoapboxEntry entry = ((SoapboxViewModel)model.getModel()).entry;
                    // An entry is removed if it is deleted, reported or written by a blocked user,
                    // and models that are not soapbox entries are always kept.
                    if (soapboxManager.isDeleted(entry) ||
                            soapboxManager.isReported(entry) ||
                            (commentsManager.isCommentingUserBlocked(entry.authorNetworkID))) {
                        containsBlockedEntry = true;
                    }
                }
                return containsBlockedEntry;
            }
        });
    }
}
