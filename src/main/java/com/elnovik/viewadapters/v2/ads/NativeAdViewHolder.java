/*
 * Caches references to the standard ad subviews, found by id under root, so binding code can use
 * them without repeated lookups.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public TextView action;
    public View cover;
    public View coverParent;
    public View bottomDivider, starsContainer;
    public CardView card;
    public TextView title;
    public TextView description;
    public TextView sponsor;
    public View root;
    public ImageView brandLogo;
    public TextView category;
    public ViewGroup sponsorContainer;
    public ViewGroup container;
    public View adChoice;


    public NativeAdViewHolder(View root) {
        super(root);

        this.root = root;
        // Each lookup gives null when the layout lacks that id, so callers such as
        // createViewHolder and applyItemViewChanges check the fields before use. A view found
        // under one of these ids must match the cast type, or construction throws.
        this.card = (CardView) root.findViewById(R.id.ad_card);
        this.action = (TextView) root.findViewById(R.id.ad_action);
        this.cover = root.findViewById(R.id.ad_cover);
        this.coverParent = root.findViewById(R.id.cover_parent);
        this.sponsorContainer = root.findViewById(R.id.sponsor_container);
        this.title = (TextView) root.findViewById(R.id.ad_title);
        this.sponsor = (TextView) root.findViewById(R.id.sponsor);
        this.description = (TextView) root.findViewById(R.id.ad_description);
        this.container = (ViewGroup) root.findViewById(R.id.ad_container);
        this.bottomDivider = root.findViewById(R.id.bottom_divider);
        this.starsContainer = root.findViewById(R.id.stars_container);
        this.brandLogo = root.findViewById(R.id.brand_logo);
        this.category = root.findViewById(R.id.category);
    }
}
