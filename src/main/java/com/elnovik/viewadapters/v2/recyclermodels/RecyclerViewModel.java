/*
 * Base for one row of a recycler list: it pairs a data model with a Context, and subclasses supply
 * the view type and the binding into their holder. By default isSameItem and isSameContent only
 * check the model class. The attach, detach and payload-bind hooks do nothing unless a subclass
 * overrides them.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class RecyclerViewModel<T, S extends RecyclerView.ViewHolder> {

    protected final Context context;
    protected T model;

    public T getModel() {
        return model;
    }

    public RecyclerViewModel(Context context, T model) {
        this.context = context;
        this.model = model;
    }

    protected boolean isSameModelClass(RecyclerViewModel otherModel) {
        if ((otherModel == null) || (otherModel.getModel() == null)) {
            return false;
        }
        Class<?> aClass = getModel().getClass();
        // isInstance makes this test one-directional: a model whose class is a subclass of this
        // model's class matches, but the reverse does not.
        return aClass.isInstance(otherModel.getModel());
    }

    public boolean isSameItem(RecyclerViewModel otherModel) {
        return isSameModelClass(otherModel);
    }

    public boolean isSameContent(RecyclerViewModel otherModel) {
        return isSameModelClass(otherModel);
    }

    /**
     * A true result means both rows share a view type and a compatible model class, which
     * subclasses rely on before casting.
     */
    protected boolean isSameModelAndViewType(RecyclerViewModel otherModel) {
        if (otherModel == null || otherModel.getModel() == null || getModel() == null) {
            return false;
        }
        boolean sameViewType = this.getItemType() == otherModel.getItemType();
        Class<?> aClass = getModel().getClass();
        boolean isInstance = aClass.isInstance(otherModel.getModel());
        return sameViewType && isInstance;
    }

    public long getItemId() {
        // All rows that don't override this share -1 as their id.
        return -1;
    }

    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
    }

    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    public abstract int getItemType();

    public abstract void onBindViewHolder(S holder, int position);

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
    }
}
