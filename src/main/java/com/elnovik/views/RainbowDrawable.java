package com.elnovik.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;

/**
 * Five filled quadrilaterals fanning from a top edge twice the screen width to a narrow band
 * centred at the bottom.
 */
public class RainbowDrawable extends Drawable {

    private static final int TOTAL_POLYS = 5;  //Total number of polygons (odd)
    private static final int SMALL_POLYS_COUNT = 2; //Number of smaller polygons to the left of the center polygon


    private float bigWeight = 0.5f;  //The weight of the bottom line of the center big polygons
    private float bottomTotalWeight; //The weight of the total bottom line of all bottom polygons
    private int intrinsicHeight, intrinsicWidth;
    private final Paint paint;
    private ArrayList<Polygon> polygons;
    private int[] colors;
    private final Path polyPath;

    public RainbowDrawable(Context c) {
        // The context must be an Activity, or this cast throws.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        polygons = new ArrayList<>();
        intrinsicHeight = displayMetrics.heightPixels;
        intrinsicWidth = displayMetrics.widthPixels * 2;
        // A fraction of the screen width, later multiplied back by widthPixels.
        bottomTotalWeight = CommonUtilities.getSizeInDp(c, 128)/displayMetrics.widthPixels;

        //Change colors here. need (TOTAL_POLYS) number of colors
        colors = new int[]{Color.parseColor("#ffda6c"), Color.parseColor("#fdc10c"),
                Color.parseColor("#dfa801"), Color.parseColor("#fdc10c"), Color.parseColor("#ffda6c")};

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        polyPath = new Path();

        // Example with width 1000 and a 400px bottom band: top centre 1000, top small 250; bottom
        // centre 200, bottom small 50, starting at 300 so the band spans 300..700.
        int topMiddleWeight = (int)(intrinsicWidth * bigWeight);           //Width of the center big polygons area in the top
        int bottomMiddleWeight = (int)(bottomTotalWeight * bigWeight * displayMetrics.widthPixels);  //Width in the bottom
        int rightSmallBottomWeight = (int)(((bottomTotalWeight * displayMetrics.widthPixels) - bottomMiddleWeight)/(TOTAL_POLYS - 1f)); //Width of small polygons in the bottom
        int topSmallWeight = (intrinsicWidth - topMiddleWeight)/(TOTAL_POLYS - 1);  //Width of small polygons in the top

        int cur_topPolyPoint = -intrinsicWidth/(TOTAL_POLYS - 1);
        int cur_bottomPolyPoint = displayMetrics.widthPixels/2 - (bottomMiddleWeight/2 + (SMALL_POLYS_COUNT * rightSmallBottomWeight));

        for(int i=0; i<TOTAL_POLYS; i++) {
            Polygon polygon = new Polygon();

            int addTop, addBottom;
            // Index SMALL_POLYS_COUNT is the centre polygon.
            if (i == SMALL_POLYS_COUNT) {
                // In case it's the big center polygon
                addTop = topMiddleWeight;
                addBottom = bottomMiddleWeight;
            } else {
                addTop = topSmallWeight;
                addBottom = rightSmallBottomWeight;
            }

            // Each left edge reuses the previous right edge, so neighbours share a border with no
            // gap.
            polygon.topLeft = new Point(cur_topPolyPoint, 0);
            polygon.bottomLeft = new Point(cur_bottomPolyPoint, intrinsicHeight);

            cur_topPolyPoint += addTop;
            cur_bottomPolyPoint += addBottom;

            polygon.bottomRight = new Point(cur_bottomPolyPoint, intrinsicHeight);
            polygon.topRight = new Point(cur_topPolyPoint, 0);
            // colors must hold at least TOTAL_POLYS entries.
            polygon.color = colors[i];
            polygons.add(polygon);
        }

        // The returned value is not used here.
        calculateYTranslation();

    }

    //Calculate Y translation from the slope of the first polygon's left edge
    public double calculateYTranslation() {
        Polygon startPoly = polygons.get(0);
        // The divisor is int but promoted to double, so equal x values give infinity or NaN, not
        // an exception.
        double m = ((double)(startPoly.topLeft.y - startPoly.bottomLeft.y))/(startPoly.topLeft.x - startPoly.bottomLeft.x);
        return m * startPoly.bottomLeft.x;
     }


    @Override
    public void draw(Canvas canvas) {
        for(Polygon poly : polygons) {
            // One Path is reused; reset clears the previous polygon. Filling closes the shape
            // implicitly.
            polyPath.reset();
            polyPath.moveTo(poly.topLeft.x, poly.topLeft.y);
            polyPath.lineTo(poly.bottomLeft.x, poly.bottomLeft.y);
            polyPath.lineTo(poly.bottomRight.x, poly.bottomRight.y);
            polyPath.lineTo(poly.topRight.x, poly.topRight.y);


            paint.setColor(poly.color);
            canvas.drawPath(polyPath, paint);
        }
    }

    /**
     * Alpha and colour filters are ignored.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // -1 equals PixelFormat.OPAQUE.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.intrinsicWidth;
    }

    public static class Polygon {
        Point topLeft, topRight, bottomLeft, bottomRight;
        int color;
    }
}
