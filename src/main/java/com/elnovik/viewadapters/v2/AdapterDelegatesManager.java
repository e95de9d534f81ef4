/*
 * Routes RecyclerView view types, holder creation and binding to an ordered list of
 * AdapterDelegate objects. A FallbackAdapterDelegate takes any view type that no delegate
 * supports. Delegates are checked in the order addDelegate added them, and the first that claims a
 * position wins, so order matters when several could match.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.delegators.FallbackAdapterDelegate;

import java.util.ArrayList;
import java.util.List;

public class AdapterDelegatesManager<T> {

    private List<AdapterDelegate<T>> delegates;
    private AdapterDelegate<T> fallbackAdapterDelegate;
    private int lastAdPosition = -1;

    public AdapterDelegatesManager(Context context){
        delegates = new ArrayList<>();
        this.fallbackAdapterDelegate = new FallbackAdapterDelegate<>(context);
    }


    public AdapterDelegatesManager addDelegate(AdapterDelegate<T> delegate){
        delegates.add(delegate);
        return this;
    }

    public int getItemViewType(T items, int position){
        for(AdapterDelegate<T> delegate : delegates){
            if(delegate.isForViewType(items, position)){
                return delegate.getViewType(items, position);
            }
        }
        // No delegate claimed the position; getDelegate then passes -1 to the fallback unless some
        // delegate lists -1 as supported.
        return -1;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        return getDelegate(viewType).onCreateViewHolder(viewGroup, viewType);
    }

    private AdapterDelegate<T> getDelegate(int viewType){
        for(AdapterDelegate<T> delegate : delegates){
            if(delegate.getSupportedViewTypes().contains(viewType)){
                return delegate;
            }
        }
        return fallbackAdapterDelegate;
    }

    public void onBindViewHolder(T items, int i, RecyclerView.ViewHolder viewHolder){
        // Fallback holders always go to the fallback delegate. A holder whose position no delegate
        // claims is left unbound.
        if(viewHolder instanceof FallbackAdapterDelegate.FallbackViewHolder){
            fallbackAdapterDelegate.onBindViewHolder(items, i, viewHolder);
        }else {
            for(AdapterDelegate<T> delegate : delegates){
                if(delegate.isForViewType(items, i)){
                    delegate.onBindViewHolder(items, i, viewHolder);
                    break;
                }
            }
        }
    }

}
