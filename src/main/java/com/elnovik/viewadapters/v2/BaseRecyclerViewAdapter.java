/*
 * Backs a RecyclerView with one list of RecyclerViewModel items, each of which supplies its own
 * view type, binding and identity checks. Bulk updates go through setModels or addModels, which
 * diff the new list against the current one with DiffUtil and then add or drop an optional
 * empty-state item depending on whether anything is left. Single-item edits (addModel,
 * removeModel, removeEntries) change the list in place and send the matching notify call
 * themselves. View holders come from a ViewHolderFactory keyed by view type, while binding and
 * attach or detach events go to the model at the holder's position.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.Action;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.EmptyViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.UnknownModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Maps view types to holders in onCreateViewHolder; a null result falls back to an empty
     * UnknownModel holder.
     */
    private final ViewHolderFactory viewHolderFactory;
    /**
     * Created by initEmptyModel; while it is null, showEmptyView does nothing.
     */
    private RecyclerViewModel emptyViewModel;
    /**
     * Set once the empty item has been appended; removeEmptyModel scans for EMPTY_VIEW items only
     * while it is true.
     */
    private boolean isEmptyModelVisible;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Backing list for every position the RecyclerView sees; calculateDiff swaps in the caller's
     * list object itself rather than a copy, so later changes to that list change the adapter's
     * data without a notify call.
     */
    protected List<RecyclerViewModel> models;

    public BaseRecyclerViewAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.models = new ArrayList<>();
        this.viewHolderFactory = new ViewHolderFactory();
        // Shows the empty item when a range-removal notification leaves no items; clear uses
        // notifyDataSetChanged, which reports a general change rather than a removed range, so it
        // does not reach this callback.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                if (getItemCount() == 0) {
                    showEmptyView();
                }
            }
        });
    }

    /**
     * Appends the empty item at the end and notifies that single insertion; the isShowingEmptyView
     * check keeps it from being added a second time.
     */
    public void showEmptyView() {
        if (emptyViewModel != null && !isShowingEmptyView()) {
            isEmptyModelVisible = true;
            models.add(emptyViewModel);
            notifyItemInserted(models.size() - 1);
        }
    }

    /**
     * Null input skips the diff but still runs the empty-state check below.
     */
    public void setModels(List<RecyclerViewModel> models) {
        System.currentTimeMillis();
        if (models != null) {
            calculateDiff(models);
        }
        // Runs after the diff, so the check sees the new list: an empty result gets the empty item
        // and a non-empty one has it removed.
        if (getItemCount() == 0) {
            showEmptyView();
        } else {
            removeEmptyModel();
        }
    }

    /**
     * Appends by inserting the current items at the front of the caller's list, which then becomes
     * the backing list through calculateDiff. Example: current [A, B] and passed [C] give [A, B,
     * C], with DiffUtil reporting one insertion at position 2. A null or empty list only reruns
     * the empty-state check.
     */
    public void addModels(List<RecyclerViewModel> models) {
        if (models != null && !models.isEmpty()) {
            models.addAll(0, this.models);
            calculateDiff(models);
        }
        if (getItemCount() == 0) {
            showEmptyView();
        } else {
            removeEmptyModel();
        }
    }

    /**
     * Removes every EMPTY_VIEW item, each with its own removal notification, but only after the
     * empty item has been shown at least once.
     */
    private void removeEmptyModel() {
        if (isEmptyModelVisible) {
            removeEntries(new Predicate<RecyclerViewModel>() {
                @Override
                public boolean apply(RecyclerViewModel recyclerViewModel) {
                    return recyclerViewModel.getItemType() == Constants.ViewTypes.EMPTY_VIEW;
                }
            });
        }
    }

    /**
     * The position must be between 0 and the current size; the empty item is dropped after the
     * insertion is notified.
     */
    public void addModel(RecyclerViewModel model, int position) {
        models.add(position, model);
        notifyItemInserted(position);
        removeEmptyModel();
    }

    /**
     * Returns the list index of the position-th item (counting from 0) whose wrapped getModel()
     * object is an instance of clazz, or -1 if there are fewer matches. Example: wrapped objects
     * [Comment, Ad, Comment] with position 1 return index 2.
     */
    public int indexOfModelClass(Class<?> clazz, int position) {
        int searchIndex = 0;
        int globalSearchIndex = 0;
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model.getModel())) {
                if (position == searchIndex) {
                    return globalSearchIndex;
                }
                searchIndex++;
            }
            globalSearchIndex++;
        }
        return -1;
    }

    /**
     * Unlike findAllWithModelClass, this tests the RecyclerViewModel wrapper itself, not its
     * wrapped object.
     */
    public List<RecyclerViewModel> findAllWithClass(Class<?> clazz) {
        List<RecyclerViewModel> list = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model)) {
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Collects the wrapped objects of clazz in list order; the unchecked cast is backed by the
     * isInstance test.
     */
    public <T> List<T> findAllWithModelClass(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model.getModel())) {
                list.add((T) model.getModel());
            }
        }
        return list;
    }

    /**
     * Runs action on each wrapped object of clazz in list order; the action must not add or remove
     * items, since that would disturb the list iterator.
     */
    public <T> void doForEach(Class<T> clazz, Action<T> action) {
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model.getModel())) {
                action.act((T) model.getModel());
            }
        }
    }

    public List<RecyclerViewModel> findAll(Predicate<RecyclerViewModel> predicate) {
        List<RecyclerViewModel> list = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (predicate.apply(model)) {
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Returns the first match in list order, or null.
     */
    public RecyclerViewModel find(Predicate<RecyclerViewModel> predicate) {
        for (RecyclerViewModel model : models) {
            if (predicate.apply(model)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first item whose getItemId equals id, or -1; the index comes from
     * indexOf, so an earlier item that compares equal would be reported instead.
     */
    public int indexOfID(long id) {
        for (RecyclerViewModel model : models) {
            if (model.getItemId() == id) {
                return models.indexOf(model);
            }
        }
        return -1;
    }

    public int indexOfModel(Predicate<RecyclerViewModel> predicate) {
        for (RecyclerViewModel model : models) {
            if (predicate.apply(model)) {
                return models.indexOf(model);
            }
        }
        return -1;
    }

    /**
     * The isInstance check runs first, so the predicate only ever sees objects of type T.
     */
    public <T> int indexOfModel(Class<T> clazz, Predicate<T> predicate) {
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model.getModel()) && predicate.apply((T) model.getModel())) {
                return models.indexOf(model);
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is whatever getItemViewType returned for a position, UNKNOWN included.
        RecyclerView.ViewHolder viewHolder = viewHolderFactory.createViewHolder(viewGroup, viewType, inflater);
        if (viewHolder == null) {
            // fall back to an empty view for unknown types
            viewHolder = new UnknownModel.ViewHolder(new View(viewGroup.getContext()));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // UNKNOWN comes from a null slot, so it is routed to bindUnknown instead of to a model.
        if (getItemViewType(position) == Constants.ViewTypes.UNKNOWN) {
            bindUnknown(viewHolder, position);
        } else {
            RecyclerViewModel baseModel = models.get(position);
            baseModel.onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Null or empty payloads mean a full rebind; otherwise the model applies just the given
        // payloads.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            RecyclerViewModel baseModel = models.get(position);
            baseModel.onBindViewHolder(holder, position, payloads);
        }
    }

    private void bindUnknown(RecyclerView.ViewHolder viewHolder, int position) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(0, 0);
        }
        layoutParams.height = 0; // collapse the unknown item
    }

    @Override
    public long getItemId(int position) {
        // Every item reports NO_ID, so item identity for updates comes from isSameItem in
        // calculateDiff instead.
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot maps to UNKNOWN, which onCreateViewHolder and onBindViewHolder turn into an
        // empty view.
        RecyclerViewModel baseModel = models.get(position);
        return baseModel != null ? baseModel.getItemType() : Constants.ViewTypes.UNKNOWN;
    }

    /**
     * The diff is computed while models still holds the old list, because the callback reads it
     * for the old side; only then is the reference swapped, and dispatching last means the
     * position updates RecyclerView receives match the list it then reads. Identity comes from
     * isSameItem and changed content from isSameContent.
     */
    public void calculateDiff(final List<RecyclerViewModel> newModels) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {

            @Override
            public int getOldListSize() {
                return models.size();
            }

            @Override
            public int getNewListSize() {
                return newModels.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                RecyclerViewModel oldModel = models.get(oldItemPosition);
                RecyclerViewModel newModel = newModels.get(newItemPosition);
                return oldModel.isSameItem(newModel);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                RecyclerViewModel oldModel = models.get(oldItemPosition);
                RecyclerViewModel newModel = newModels.get(newItemPosition);
                return oldModel.isSameContent(newModel);
            }
        });
        models = newModels;
        diffResult.dispatchUpdatesTo(this);
    }

    public void removeModel(RecyclerViewModel baseModel) {
        // indexOf and remove(Object) both use equals, so the first equal item is the one removed
        // and notified.
        int index = models.indexOf(baseModel);
        if (index > -1) {
            models.remove(baseModel);
            notifyItemRemoved(index);
        }
    }

    /**
     * Same counting as indexOfModelClass but tests the wrapper items themselves; the
     * three-argument form can search any list.
     */
    public int indexOfClass(Class<?> clazz, int position) {
        return indexOfClass(models, clazz, position);
    }

    public int indexOfClass(Class<?> clazz) {
        return indexOfClass(clazz, 0);
    }

    public int indexOfClass(List<RecyclerViewModel> models, Class<?> clazz, int position) {
        int searchIndex = 0;
        int globalSearchIndex = 0;
        for (RecyclerViewModel model : models) {
            if (clazz.isInstance(model)) {
                if (position == searchIndex) {
                    return globalSearchIndex;
                }
                searchIndex++;
            }
            globalSearchIndex++;
        }
        return -1;
    }

    public int indexOf(RecyclerViewModel model) {
        return models.indexOf(model);
    }

    /**
     * Collects matching indexes first and removes afterwards, highest first, so each removal
     * leaves the lower pending indexes valid. Example: matches at 1 and 3 remove 3 then 1; in
     * ascending order, removing 1 would shift the old index 3 item down to 2. Returns true if
     * anything matched.
     */
    public boolean removeEntries(Predicate<RecyclerViewModel> predicate) {
        Iterator<RecyclerViewModel> iterator = models.iterator();
        List<Integer> indexes = new ArrayList<>();
        while (iterator.hasNext()) {
            RecyclerViewModel model = iterator.next();
            if (predicate.apply(model)) {
                indexes.add(models.indexOf(model));
            }
        }
        Collections.sort(indexes, Collections.<Integer>reverseOrder());
        // The loop variable is an int, so remove(int) is chosen over remove(Object).
        for (int index : indexes) {
            models.remove(index);
            notifyItemRemoved(index);
        }
        return !indexes.isEmpty();
    }

    /**
     * Notifies a whole-data change, not a removed range.
     */
    public void clear() {
        models.clear();
        notifyDataSetChanged();
    }

    public RecyclerViewModel getModelAt(int index) {
        return models.get(index);
    }

    public void initEmptyModel(EmptyViewData emptyViewData) {
        emptyViewModel = new EmptyViewModel(context, emptyViewData);
    }

    /**
     * Only position 0 is checked.
     */
    public boolean isShowingEmptyView() {
        return getItemCount() != 0 && getItemViewType(0) == Constants.ViewTypes.EMPTY_VIEW;
    }

    /**
     * Returns the first wrapper that is an instance of clz with the given item id, cast unchecked
     * to T, or null if none matches.
     */
    public <T> T findWithID(final Class<T> clz, final long id) {
        return (T) find(new Predicate<RecyclerViewModel>() {
            @Override
            public boolean apply(RecyclerViewModel recyclerViewModel) {
                return clz.isInstance(recyclerViewModel) && recyclerViewModel.getItemId() == id;
            }
        });
    }

    /**
     * Refreshes only the first wrapper of class clz; returns false if there is none.
     */
    public boolean notifyChanged(Class<?> clz) {
        int index = indexOfClass(clz);
        if (index != -1) {
            notifyItemChanged(index);
            return true;
        }
        return false;
    }

    /**
     * Refreshes every item of the given view type, one notification each.
     */
    public void notifyChanged(int itemType) {
        for (int index = 0; index < models.size(); index++) {
            if (models.get(index).getItemType() == itemType) {
                notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The position is NO_POSITION while the holder's place in the adapter is not known, for
        // example during pending updates, so the model lookup is skipped then.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION){
            models.get(position).onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION){
            models.get(position).onViewDetachedFromWindow(holder);
        }
    }

    public RecyclerViewModel findWithItemType(int itemType) {
        for (RecyclerViewModel recyclerViewModel : models) {
            if (recyclerViewModel.getItemType() == itemType) {
                return recyclerViewModel;
            }
        }
        return null;
    }

    /**
     * Works on a copy: drops every item of viewType, appends items at the end and diffs through
     * setModels, so replacements move to the end rather than keeping their old slots. Example:
     * [header(1), a(2), footer(3)] with viewType 2 and [b] becomes [header, footer, b].
     */
    public void replaceAll(List<RecyclerViewModel> items, int viewType) {
        List<RecyclerViewModel> list = new ArrayList<>(models);
        Iterator<RecyclerViewModel> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getItemType() == viewType) {
                iterator.remove();
            }
        }
        list.addAll(items);
        setModels(list);
    }
}
