/*
 * Contract for one kind of list row: says whether it handles the row at a position, creates and
 * binds that row's holder, and names its view types.
 */
package com.elnovik.viewadapters.v2;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public interface AdapterDelegate<T> {

    boolean isForViewType(T items, int position);

    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder);

    int getViewType(T items, int position);

    List<Integer> getSupportedViewTypes();
}
