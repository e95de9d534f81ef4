/*
 * Starts from the item's thumbnail with an unknown size of -1 by -1 and scans the item's extra
 * image names. It keeps the image with the biggest width times height among those whose size could
 * be read. With no names, the thumbnail comes back unchanged.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.List;

/**
 * Picks the biggest of an item's images (sizes are read from the image names "hash_w_h.ext").
 */
public class LargestImageFromCluster {

    public ImageDetails getLargestImageFromItem(RelatedItems item) {
        ImageDetails largest = new ImageDetails(item.getThumbnailUrl(), -1, -1);
        List<String> imageNames = item.getMoreImageNames();
        if (imageNames != null) {
            for (String imageName : imageNames) {
                int[] dims = ImageLoader.getImageResolution(imageName);
                // The first readable size always replaces the thumbnail; after that, only a
                // strictly larger area wins, so on a tie the earlier image stays. For 100x50
                // followed by 80x80, 80x80 wins with 6400 over 5000.
                if (dims[0] != -1 && dims[1] != -1
                        && (largest.width == -1 || dims[0] * dims[1] > largest.width * largest.height)) {
                    largest = new ImageDetails(ImageLoader.getImageUrl(imageName), dims[0], dims[1]);
                }
            }
        }
        return largest;
    }

    public static class ImageDetails {
        private final String imageUrl;
        private final int width;
        private final int height;

        public ImageDetails(String imageUrl, int width, int height) {
            this.imageUrl = imageUrl;
            this.width = width;
            this.height = height;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
