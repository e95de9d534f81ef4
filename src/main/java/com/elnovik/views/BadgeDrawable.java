/*
 * Builds the layer array for a badge: the drawable chosen by badgeResourceId, optionally inside a
 * progress ring, plus an app icon for owned reader badges. The array then goes to the
 * LayerDrawable constructor. Indexes 0 and 1 are always filled, with a transparent placeholder
 * when no ring is drawn, so the badge itself keeps index 1. Resource lookups fall back to the
 * empty-badge drawable whenever no level is owned or no matching drawable exists.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A badge image in layers: [0] the progress ring towards the next level (or nothing), [1] the badge itself,
 * [2] the small app icon of a reader badge.
 */
public class BadgeDrawable extends LayerDrawable {

    public BadgeDrawable(Drawable[] layers) {
        super(layers);
    }

    /**
     * @param size the side (px) the whole badge should fit, 0 for the badge image's own size
     */
    public static Drawable[] layersFromBadge(Context context, Badge badge, UserProfile profile, int size, boolean canShowProgress) {
        List<Drawable> layers = new ArrayList<>();
        Drawable badgeImage = ContextCompat.getDrawable(context, badgeResourceId(context, badge));

        if (canShowProgress && profile != null) {
            CircularProgressDrawable progress = new CircularProgressDrawable(context, badge.getProgress(profile));
            int ring = progress.strokeWidth + progress.innerPadding;
            // With a requested size, the ring is taken off both sides so the whole badge fits that
            // size: size 100 with a ring of 8 leaves an 84px image. With size 0 the larger
            // intrinsic side is used, so the square ring encloses the whole image.
            int side = size > 0 ? size - 2 * ring : Math.max(badgeImage.getIntrinsicWidth(), badgeImage.getIntrinsicHeight());
            progress.setWrappedImageDimensions(side, side);
            layers.add(progress);
            // The inset on every side leaves room for the progress stroke and its padding around
            // the badge.
            layers.add(new InsetDrawable(badgeImage, ring));
        } else {
            layers.add(new ColorDrawable(Color.TRANSPARENT));
            layers.add(badgeImage);
        }

        // Only a reader badge with an owned level gets the third layer, and only when the profile
        // manager returns a non-zero resource id.
        if (badge != null && Badge.TYPE_READER.equals(badge.badgeType) && badge.ownedLevel > 0) {
            int appIcon = UserProfileManager.getInstance(context).getAppIconResourceId(badge.getSubsystem());
            if (appIcon != 0) {
                layers.add(ContextCompat.getDrawable(context, appIcon));
            }
        }
        return layers.toArray(new Drawable[0]);
    }

    private static int badgeResourceId(Context context, Badge badge) {
        // && binds tighter than ||, so the empty badge is used when there is no badge, or when no
        // level is owned on a badge that is not a super-fan badge.
        if (badge == null || badge.ownedLevel == Badge.LEVEL_NONE && !badge.isSuperFan()) {
            return R.drawable.ic_empty_badge;
        }
        int id = 0;
        if (badge.isSuperFan()) {
            id = UserProfileManager.getInstance(context).getSuperfanDrawableResourceId(badge);
        } else if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
            id = badge.ownedLevel == Badge.LEVEL_GOLD ? R.drawable.ic_comment_debater_gold
                    : badge.ownedLevel == Badge.LEVEL_SILVER ? R.drawable.ic_comment_debater_silver
                    : R.drawable.ic_comment_debater_bronze;
        } else if (Badge.TYPE_READER.equals(badge.badgeType)) {
            id = getDedicatedCommentScholarResourceId(context, badge);
            if (id == 0) {
                id = badge.ownedLevel == Badge.LEVEL_GOLD ? R.drawable.ic_comment_scholar_gold
                        : badge.ownedLevel == Badge.LEVEL_SILVER ? R.drawable.ic_comment_scholar_silver
                        : R.drawable.ic_comment_scholar_bronze;
            }
        } else {
            // Other types are found by name: type t at level 2 looks up t_badge_2. getIdentifier
            // gives 0 when no such drawable exists, and the return below maps that to the empty
            // badge.
            id = context.getResources().getIdentifier(badge.badgeType + "_badge_" + badge.ownedLevel,
                    "drawable", context.getPackageName());
        }
        return id != 0 ? id : R.drawable.ic_empty_badge;
    }

    /**
     * @return the drawable of the app's own scholar (reader) badge for comments, 0 when the app has none
     */
    public static int getDedicatedCommentScholarResourceId(Context context, Badge badge) {
        // The whole name is lower-cased and spaces become underscores, so a subsystem "My Area"
        // looks up ic_comment_my_area_scholar.
        String identifier = String.format("ic_comment_%1$s_scholar", badge.getSubsystem());
        return context.getResources().getIdentifier(identifier.toLowerCase().replaceAll(" ", "_"),
                "drawable", context.getPackageName());
    }
}
