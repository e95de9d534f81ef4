/*
 * Adapter for a detailed soapbox view that adds comment lookups and a replaceable answers section
 * on top of AdsAdapter. setAnswers removes the old answer rows and their count header, then diffs
 * in a fresh header followed by the new answers at the end of the list.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.model.Comment;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemCountListModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DetailedSoapboxAdapter extends AdsAdapter {

    /**
     * Passes null ad consumers to AdsAdapter.
     */
    public DetailedSoapboxAdapter(Context context, ManagersProvider managerProvider) {
        super(context, null);
    }


    public DetailedSoapboxAdapter(Context context, ManagersProvider managerProvider, List<AdConsumerV2> adConsumers) {
        super(context, adConsumers);
    }

    public void onUserBlocked(final String authorNetworkID) {
    }

    /**
     * Collects the list index of every CommentModel item, in list order.
     */
    private List<Integer> getCommentPositions() {
        List<Integer> list = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (model instanceof CommentModel) {
                int index = models.indexOf(model);
                if (index != -1) {
                    list.add(index);
                }
            }
        }
        return list;
    }

    /**
     * Index of the first item whose wrapped object is a Comment, or -1.
     */
    public int getFirstCommentPosition() {
        return indexOfModelClass(Comment.class, 0);
    }

    /**
     * Finds the first COMMENT item whose wrapped Comment has the given id; when none matches, find
     * returns null and indexOf(null) gives -1. COMMENT items are cast to Comment without an
     * instance check.
     */
    public int getCommentIndex(final long commentId) {
        return indexOf(find(new Predicate<RecyclerViewModel>() {
            @Override
            public boolean apply(RecyclerViewModel recyclerViewModel) {
                return recyclerViewModel.getItemType() == Constants.ViewTypes.COMMENT
                        && ((Comment)recyclerViewModel.getModel()).getId() == commentId;
            }
        }));
    }

    public void setAnswers(final List<RecyclerViewModel> answersModels) {
        // A null list leaves the existing answers in place.
        if (answersModels == null) return;
        // drop the previous answer entries before adding the new ones
        removeEntries(candidate -> {
            final int viewType = candidate.getItemType();
            return viewType == Constants.ViewTypes.SOAPBOX_ANSWER
                    || viewType == Constants.ViewTypes.ITEM_COUNT;
        });
        List<RecyclerViewModel> recyclerViewModels = new ArrayList<>(models);
        // The header text is built by a lambda over answersModels; 3 answers give "3 " followed by
        // the plural string for 3.
        ItemCountListModel header = new ItemCountListModel(context, () -> String.valueOf(answersModels.size()) + " " + context.getResources().getQuantityString(R.plurals.answers_plurals, answersModels.size()));
        header.setTextColor(R.color.default_text_color_lighter);
        header.setBackgroundColor(R.color.transparent);
        header.setTopPadding(CommonUtilities.getSizeInDp(context, 8));
        header.setSidePadding(CommonUtilities.getSizeInDp(context, 8));
        // Header and answers go after all remaining items, and setModels then diffs against the
        // list left by removeEntries.
        recyclerViewModels.add(header);
        recyclerViewModels.addAll(answersModels);
        setModels(recyclerViewModels);
    }

}
