/*
 * Draws a star rating in a layout's stars_container: full stars for the whole part, one half star
 * for any fraction and empty stars for the rest.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnovik.R;

public class NativeAdUtility {

    public static void setStarsCount(View container, double rating) {
        LinearLayout linearLayout = (LinearLayout) container.findViewById(R.id.stars_container);
        // A view without stars_container is left unchanged.
        if (linearLayout != null) {
            int ratingNew = (int) rating;
            int count = linearLayout.getChildCount();
            int i = 0;
            // Every child must be an ImageView. Example: rating 3.5 with 5 children gives 3 full,
            // 1 half and 1 empty; star counts beyond the child total are capped.
            for (; i < ratingNew && i < count; i++) {
                ImageView imageView = (ImageView) linearLayout.getChildAt(i);
                imageView.setImageResource(R.drawable.star_full);
            }
            if (ratingNew < rating && i < count) {
                ImageView imageView = (ImageView) linearLayout.getChildAt(i);
                imageView.setImageResource(R.drawable.star_half);
                i++;
            }
            for (; i < count; i++) {
                ImageView imageView = (ImageView) linearLayout.getChildAt(i);
                imageView.setImageResource(R.drawable.star_empty);
            }
        }
    }
}
