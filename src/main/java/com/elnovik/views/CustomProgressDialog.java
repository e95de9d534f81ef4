/*
 * A non-cancelable dialog with a transparent, undimmed, wrap-content window. Its content is a
 * full-size RelativeLayout holding one centered ImageView, and all setup happens in onCreate.
 */
package com.elnovik.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CustomProgressDialog extends Dialog {
    private Activity activity;
    private String mType;

    public CustomProgressDialog(Context context, String type, Activity activity) {
        super(context);
        mType = type;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can no longer be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {

            ImageView imageView = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(params);

            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            layout.addView(imageView);
            layout.setBackgroundColor(
                    getContext().getResources().getColor(android.R.color.transparent));

            setContentView(layout);

            // Shrinks the window to its content and centers it on screen.
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.CENTER);

            // A transparent window background and a cleared FLAG_DIM_BEHIND leave only the image
            // visible, with the screen behind it undimmed.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Starts the image's background only if it is a frame animation; any other background
            // stays static.
            if (imageView.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = ((AnimationDrawable) imageView.getBackground());
                frameAnimation.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Back presses and outside touches do not close it; the owner must call dismiss().
        setCancelable(false);
    }
}
