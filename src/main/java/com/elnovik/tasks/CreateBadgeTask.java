/*
 * Builds a badge drawable off the main thread and puts it into an ImageView. One of the init
 * overloads must run before execute: it keeps the view and its context only through weak
 * references, so a view that is gone when the work runs or finishes makes the task do nothing.
 * doInBackground passes an optional integer flag, the badge, the profile and the progress setting
 * to BadgeDrawable.layersFromBadge. onPostExecute then picks the scale type and layer insets
 * depending on whether the badge is dusty.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.views.BadgeDrawable;

import java.lang.ref.WeakReference;

public class CreateBadgeTask extends AsyncTask<Integer, Void, BadgeDrawable> {
    WeakReference<ImageView> imgRef;
    WeakReference<Context> ctxRef;
    UserProfile userProfile;
    Badge badge;
    boolean canShowProgress;

    /** {@link CreateBadgeTask#init(ImageView, UserProfile, Badge, boolean)} **/
    public void init(ImageView img, UserProfile p) {
        init(img, p, null, true);
    }

    /** {@link CreateBadgeTask#init(ImageView, UserProfile, Badge, boolean)} **/
    public void init(ImageView mProfileBadgeImg, UserProfile profile, Badge badge) {
        init(mProfileBadgeImg, profile, badge, true);
    }

    public void init(ImageView img, UserProfile p, Badge badge, boolean canShowProgress) {
        imgRef = new WeakReference<>(img);
        ctxRef = new WeakReference<>(img.getContext());
        userProfile = p;

        this.badge = badge;
        // Progress is kept only when the caller allows it and a non-null badge says points can be
        // shown, so a null badge turns it off even when true was passed.
        this.canShowProgress = canShowProgress && badge != null && badge.canShowPoints();
    }

    @Override
    protected BadgeDrawable doInBackground(Integer... params) {
        int custFlag = 0;

        // A missing, empty or null first argument leaves the flag at 0; for example execute() with
        // no arguments gives custFlag 0.
        if (params != null && params.length > 0 && params[0] != null)
            custFlag = params[0];

        ImageView imageView = this.imgRef.get();
        Context context = this.ctxRef.get();

        if (imageView == null || context == null)
            return null;

        return new BadgeDrawable(
                BadgeDrawable.layersFromBadge(context, badge, userProfile, custFlag, canShowProgress)
        );
    }

    @Override
    protected void onPostExecute(BadgeDrawable result) {
        ImageView imageView = this.imgRef.get();

        // Nothing is applied if the view was collected, the drawable could not be built
        // (doInBackground returned null), or the task was cancelled.
        if (imageView == null || result == null || isCancelled())
            return;

        if (badge != null && badge.dusty) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);

            /** the second layer gets a 14dp inset at its bottom **/
            int right = 0;
            int left = 0;
            int top = 0;
            int bottom = CommonUtilities.getSizeInDp(imageView.getContext(), 14);
            // Only layer index 1, the second layer, is inset, and only at its bottom; the other
            // layers keep their bounds.
            result.setLayerInset(1, left, top, right, bottom);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
        }

        imageView.setImageDrawable(result);
    }

}
