package com.elnovik.viewadapters.v2;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.List;

public class ListMergeUtil {

    /**
     * Inserts each item of b into a at the matching entry of positions, in order.
     * @return a, after the insertions
     */
    public static <T> List<T> mergeWithPositions(List<T> a, List<T> b, int... positions) {
        // Each item of b needs exactly one target position.
        if (positions.length != b.size())
            throw new IllegalStateException("b size and positions length must be the same!");
        // Inserts run in order and each shifts the later entries of a, so positions[i] indexes the
        // list as already grown. Ascending positions are final indices: 2 then 4 puts the items at
        // 2 and 4 of the result. Each position must lie in 0..a.size() at that moment, else add
        // throws.
        for (int i = 0; i < b.size(); i++) {
            a.add(positions[i], b.get(i));
        }
        return a;
    }

    /**
     * @return The list which must be notified using: notifyItemInserted(position);
     * Merges a new list of items from b to a with a specified frequency and starting index
     * NOTE: An item from b is skipped if an ad is already located at its target position in a
     * @param a The first list
     * @param b The second list
     */
    public static List<Integer> mergeWithFrequency(List<Object> a, List<?> b, int startingPosition, int startingFrequencyIndex, int frequency) {
        // nothing to merge into when the starting position is past the end of the list
        if (startingPosition >= a.size()) return new ArrayList<>();

        // This check runs after the early return, so invalid arguments go unreported when
        // startingPosition is already past the end.
        if (frequency <= 0 || startingPosition < 0)
            throw new IllegalArgumentException("frequency and startingIndex must be positive");

        final List<Integer> indicesToNotify = new ArrayList<>();

        // 1st element will be at the exact start index
        // and the following ones at startingFrequencyIndex + (i - 1) * frequency
        for (int i = 0; i < b.size(); i++) {
            final int index;
            if (i == 0) {
                index = startingPosition;
            } else {
                // Example: startingPosition 3, startingFrequencyIndex 10, frequency 8 give indices
                // 3, 10, 18, 26, each taken in the list as grown by the earlier inserts.
                index = (i - 1) * frequency + startingFrequencyIndex;
            }
            // Check if we need to continue of insert new ad
            // Check if the index is within bounds
            // Check to make sure we can't add 2 ads next to each other
            if (index < a.size() && !(a.get(index) instanceof NativeAdItem)) {
                // A skipped item leaves no gap: the next item still goes to its own computed
                // index. An index equal to a.size() is skipped as well, so nothing is appended at
                // the end.
                a.add(index, b.get(i));
                indicesToNotify.add(index);
            }
        }
        return indicesToNotify;
    }

}
