package com.elnovik.viewadapters.v2.recyclermodels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class UnknownModel {

    /**
     * Holds its item view only; it binds nothing and looks up no child views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
