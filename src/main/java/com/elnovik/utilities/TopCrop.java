/*
 * Glide bitmap transformation that scales an image to fill the requested size and crops the
 * overflow, keeping the top rows when the image is taller than the target and the horizontal
 * centre when it is wider. The output bitmap is taken from Glide's pool when one of that size and
 * config is available, and is newly allocated otherwise. The pixel config depends on a memory
 * flag, and getId includes that flag so the two variants are cached apart.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Like Glide's CenterCrop, but keeps the top of the image instead of its centre.
 * On low-memory devices the result is drawn in RGB_565.
 */
public class TopCrop extends BitmapTransformation {

    /**
     * False forces RGB_565 output, which has no alpha and uses half the bytes per pixel of
     * ARGB_8888.
     */
    private final boolean canDisplayLargeImages;

    public TopCrop(Context context) {
        this(context, UIUtils.isHighMemoryClass(context));
    }

    public TopCrop(Context context, boolean canDisplayLargeImages) {
        super(context);
        this.canDisplayLargeImages = canDisplayLargeImages;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Already the target size: the source is returned as is, with no copy.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }
        // The source's own config is used when known; getConfig can return null, hence the
        // ARGB_8888 fallback.
        Bitmap.Config config = !canDisplayLargeImages ? Bitmap.Config.RGB_565
                : toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(outWidth, outHeight, config);
        if (result == null) {
            result = Bitmap.createBitmap(outWidth, outHeight, config);
        }

        float scale;
        float dx = 0;
        // Cross-multiplying compares aspect ratios without division: 400x200 into 100x100 gives
        // 40000 > 20000, so the source is wider; scale = 100/200 = 0.5, scaled width 200, dx =
        // (100 - 200) * 0.5 = -50, cutting 50 px from each side.
        if (toTransform.getWidth() * outHeight > outWidth * toTransform.getHeight()) {
            scale = (float) outHeight / (float) toTransform.getHeight();
            dx = (outWidth - toTransform.getWidth() * scale) * 0.5f;
        } else {
            // Taller or equal aspect fits the width; with no vertical offset the top stays and the
            // bottom is cut, so 200x400 into 100x100 scales by 0.5 and drops the lower 100 px.
            scale = (float) outWidth / (float) toTransform.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Only a horizontal shift is ever applied; the vertical offset of 0 is what keeps the top
        // edge.
        matrix.postTranslate((int) (dx + 0.5f), 0);

        // Copies the source's alpha setting to the result before drawing.
        TransformationUtils.setAlpha(toTransform, result);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(TransformationUtils.PAINT_FLAGS));
        return result;
    }

    @Override
    public String getId() {
        return "TopCrop.com.elnovik.utilities" + canDisplayLargeImages;
    }
}
