package com.elnovik.utilities;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdapterUtils {
    /**
     * Find the index of the interested item in the list.
     * @return index of the interestedIndex'th item in list with the given model class. -1 means not found.
     */
    public static int indexOfModelClass(List<RecyclerViewModel> list, Class<?> modelClass, int interestedIndex) {
        // idx starts at -1 and is raised before each test, so it always equals the current
        // position.
        int idx = -1;
        int count = 0;
        for (RecyclerViewModel model : list) {
            idx++;
            // Tests the wrapped model, not the wrapper. For models [A, B, A] and interestedIndex
            // 1, the result is 2.
            if (modelClass.isInstance(model.getModel())) {
                if (count == interestedIndex) {
                    return idx;
                }
                count++;
            }
        }
        return -1;
    }

    /**
     * Counts only entries whose wrapper is an instance of the class, subclasses included. A
     * negative interestedIndex never matches and gives -1.
     */
    public static int indexOfClass(List<RecyclerViewModel> list, Class<?> recyclerViewModelClass, int interestedIndex) {
        int idx = -1;
        int count = 0;
        for (RecyclerViewModel model : list) {
            idx++;
            if (recyclerViewModelClass.isInstance(model)) {
                if (count == interestedIndex) {
                    return idx;
                }
                count++;
            }
        }
        return -1;
    }

    /**
     * The first appearance of an object of the given class in the list
     */
    public static int indexOfClass(List<RecyclerViewModel> list, Class<?> recyclerViewModelClass) {
        return indexOfClass(list, recyclerViewModelClass, 0);
    }
}
