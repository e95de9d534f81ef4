package com.elnovik.utilities;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Depth-first search of the view tree under root for the first view of the given class.
     */
    public static <T extends View> T firstChildOfType(View root, Class<T> type) {
        if (root == null) {
            return null;
        }
        // The root itself is checked first, so a root of the given type is returned without
        // searching its children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in order, and each subtree is searched fully before the
                // next one.
                T child = firstChildOfType(group.getChildAt(i), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
