/*
 * A composite avatar: the user's picture fills the top-left 80% of the bounds, and an optional app
 * icon overlaps it at the bottom-right on a rounded badge. setBounds lays out both child drawables
 * and builds the badge paint, and draw paints them in that order. When an icon is present,
 * setBounds must run before draw.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class CommentAvatarDrawable extends Drawable {

    private Drawable userAvatarDrawable;
    private Drawable appIconDrawable;
    private Paint appIconBackgroundPaint;
    private int appIconBackgroundColor;
    private final int appIconEndMargin;
    private final int appIconStrokeColor;
    private RectF tempRect;
    private int intrinsicWidth, intrinsicHeight;

    /**
     * userAvatar must not be null, since its intrinsic size is read here; commentAppIcon may be
     * null, which leaves only the avatar.
     */
    public CommentAvatarDrawable(Context context, Drawable userAvatar, Drawable commentAppIcon, int appBgColor) {

        this.userAvatarDrawable = userAvatar;
        this.appIconDrawable = commentAppIcon;
        this.appIconBackgroundColor = appBgColor;
        appIconStrokeColor = context.getResources().getColor(R.color.default_bg);

        this.intrinsicWidth = userAvatarDrawable.getIntrinsicWidth();
        this.intrinsicHeight = userAvatarDrawable.getIntrinsicHeight();

        appIconEndMargin = CommonUtilities.getSizeInDp(context, 2);

        tempRect = new RectF();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {

        super.setBounds(left, top, right, bottom);
        // Once bounds are set, the intrinsic size follows them instead of the avatar's own size.
        this.intrinsicWidth = right - left;
        this.intrinsicHeight = bottom - top;

        userAvatarDrawable.setBounds(0, 0, (int) (intrinsicWidth * 0.8), (int) (intrinsicHeight * 0.8));
        if (appIconDrawable != null) {
            // Example with 100 × 100 bounds and a margin of 4 px: the avatar spans 0,0 to 80,80
            // and the icon spans 46,50 to 92,96.
            appIconDrawable.setBounds(
                    (int) (intrinsicWidth * 0.5) - appIconEndMargin,
                    (int) (intrinsicHeight * 0.5),
                    intrinsicWidth - appIconEndMargin * 2,
                    intrinsicHeight - appIconEndMargin);
        }

        appIconBackgroundPaint = new Paint();
        appIconBackgroundPaint.setColor(appIconBackgroundColor);
        // Stroke width matters only for the STROKE pass in draw; the color set here is overwritten
        // there on every pass.
        appIconBackgroundPaint.setStrokeWidth(appIconEndMargin);

    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        if (userAvatarDrawable != null) {
            userAvatarDrawable.draw(canvas);
        }

        if (appIconDrawable != null) {
            // Both icon passes share one paint, so its style and color are set again before each
            // rounded rectangle, with the margin as corner radius.
            appIconBackgroundPaint.setStyle(Paint.Style.STROKE);
            appIconBackgroundPaint.setColor(appIconStrokeColor);
            tempRect.set(appIconDrawable.getBounds());
            canvas.drawRoundRect(tempRect, appIconEndMargin, appIconEndMargin, appIconBackgroundPaint);
            appIconDrawable.draw(canvas);

            appIconBackgroundPaint.setStyle(Paint.Style.FILL);
            appIconBackgroundPaint.setColor(appIconBackgroundColor);
            canvas.drawRoundRect(tempRect, appIconEndMargin, appIconEndMargin, appIconBackgroundPaint);
            appIconDrawable.draw(canvas);

        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
