/*
 * Sizes an image or video view from the display width, which is read once and cached in a static
 * field. The height follows from the content type and the orientation.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ImageViewAspectRatioUtil {
    public static final int NO_IMAGE = 1;
    public static final int SMALL_IMAGE = 2;
    public static final int LARGE_IMAGE = 3;
	public static final int VIDEO = 4;
	private static int screenWidth = -1;

    /**
     * Height is width times 9/16 for large images and 3/4 for video, in integer arithmetic, so
     * width 1080 gives 607 and 810. No-image, small-image and any unlisted type get height 0.
     * Landscape then keeps 70%, so 607 becomes 424. The view must already have layout params,
     * which are changed in place, given a match-parent width and returned.
     */
    public static ViewGroup.LayoutParams updateLayoutParams (int imageType ,View view) {
        Context mContext = view.getContext();
        int width = getDisplayWidth(mContext);
        int height = 0;

        switch (imageType) {
            case NO_IMAGE :
                break;
            case SMALL_IMAGE :
                break;
            case LARGE_IMAGE :
                height = (int) Math.ceil(width * 9/16);
                break;
			case VIDEO:
				height = (int) Math.ceil(width * 3/4);
				break;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        Configuration configuration = view.getContext().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (height * 0.7);
        }
        layoutParams.height = height;
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

        return layoutParams;

    }

	/**
	 * The width comes from the default display and stays cached across calls, whatever context is
	 * passed later.
	 */
	public static int getDisplayWidth(Context mContext) {
		// screenWidth caches the display width
		if (screenWidth == -1) {
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}

		return screenWidth;
	}

	public static void resetScreenWidth () {
		// clears the cached width so it is measured again, e.g. after an orientation change
		screenWidth = -1;
	}
}
