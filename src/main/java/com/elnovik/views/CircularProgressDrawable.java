/*
 * A ring-shaped progress indicator drawn around a wrapped image of known size. Its intrinsic size
 * is that image size plus a stroke and an inner padding on each side. setBounds turns this size
 * into the arc rectangle and a sweep gradient shader. draw paints the done part as a gradient arc
 * starting at the top and the rest as a grey track. Progress is passed in as a fraction and stored
 * in degrees.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;

public class CircularProgressDrawable extends Drawable {

    int                 strokeWidth;
    int                 innerPadding;
    Paint               defaultPaint;
    Paint               progressPaint;
    RectF               rect;
    /**
     * Sweep in degrees, 360 times the fraction passed in; 0.25 gives 90.
     */
    float               progress;
    private int         width;
    private int         height;
    private int         wrappedImageWidth;
    private int         wrappedImageHeight;

    public CircularProgressDrawable(Context context) {
        this(context, 0);
    }

    public CircularProgressDrawable(Context context, float progress) {

        defaultPaint = new Paint();
        progressPaint = new Paint();
        rect = new RectF();

        Resources res = context.getResources();
        // 8 dp and 4 dp converted to pixels for the display density; at density 2 these are 16 px
        // and 8 px.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
        innerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, res.getDisplayMetrics());

        defaultPaint = new Paint();
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setAntiAlias(true);
        defaultPaint.setStrokeWidth(strokeWidth);
        defaultPaint.setStrokeCap(Paint.Cap.ROUND);
        defaultPaint.setColor(Color.parseColor("#C9C9CA"));

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);

        this.progress = 360 * progress;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        // Example at density 2 with a 100 px wrapped image: 100 + 32 + 16 = 148 px each way.
        width = wrappedImageWidth + strokeWidth * 2 + (innerPadding * 2);
        height = wrappedImageHeight + strokeWidth * 2 + (innerPadding * 2);
        Rect textBounds = new Rect(0, 0, width, height);
        Rect rect = new Rect(textBounds);
        Gravity.apply(Gravity.CENTER, width, height, textBounds, 0, 0, rect);
        // Insets by half the stroke so the stroke, which is centered on the path, stays within the
        // 148 px box: the arc runs from 8 to 140.
        this.rect.set(rect.left + strokeWidth / 2, rect.top + strokeWidth / 2, rect.right - strokeWidth / 2,
                rect.bottom - strokeWidth / 2);

        int colors[] = {Color.parseColor("#ff2a00"), Color.parseColor("#f4cf08"), Color.parseColor("#2fbc7b")};
        float position[] = {0, 0.5f, 1};
        // Gradient centered on the middle of the bounds, running through three colors at positions
        // 0, 0.5 and 1 around the circle.
        SweepGradient sweepGradient = new SweepGradient((right - left) / 2, (bottom - top) / 2 , colors, position);
        progressPaint.setShader(sweepGradient);
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Rotating by -90 moves angle 0 from the right side to the top, so both arcs are measured
        // from twelve o'clock and run clockwise.
        canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());
        // With progress 90, the grey track covers 90 to 360 and the gradient arc covers 0 to 90.
        canvas.drawArc(rect, progress, 360 - progress, false, defaultPaint);
        canvas.drawArc(rect, 0, progress, false, progressPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    public void setProgress(float progress) {
        this.progress = 360 * progress;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public boolean setState(@NonNull int[] stateSet) {
        return super.setState(stateSet);
    }

    public void setWrappedImageDimensions(int width, int height) {
        wrappedImageWidth = width;
        wrappedImageHeight = height;
        // Recomputes the intrinsic size at once; setBounds reads the wrapped size again, so call
        // this before bounds are set for the arc to match.
        this.width = wrappedImageWidth + strokeWidth * 2 + (innerPadding * 2);
        this.height = wrappedImageHeight + strokeWidth * 2 + (innerPadding * 2);
    }
}
