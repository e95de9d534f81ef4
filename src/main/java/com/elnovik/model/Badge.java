/*
 * Models one achievement badge for a user: its type, an optional subsystem, the point totals that
 * bound the owned level, the owned level and a dusty flag. The badge type picks which point
 * counter of a UserProfile is read, and progress and remaining points are measured against the two
 * thresholds. canShowPoints and getSubsystem decide visibility by comparing against the current
 * locale's subsystem. Instances cross Android components as a Parcelable, so the Parcel
 * constructor must read fields in the same order writeToParcel writes them.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.locale.LocaleManager;

public class Badge implements Parcelable {

    public static String TYPE_READER = "reader";
    public static String TYPE_COMMENTER = "commenter";
    public static String TYPE_EDITOR = "editor";
    public static String TYPE_SUPERFAN = "superfan";

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BRONZE = 1;
    public static final int LEVEL_SILVER = 2;
    public static final int LEVEL_GOLD = 3;
    public String badgeType;
    public String subsystem;
    public int totalPointsForNextLevel;
    public int totalPointForOwnedLevel;
    public int ownedLevel;
    public boolean dusty;

    /**
     * Fraction of the way from the owned level's threshold to the next one, e.g. owned 100, next
     * 200, current 150 gives (150-100)/(200-100) = 0.5; the cast to float makes the division
     * fractional.
     */
    public float getProgress(UserProfile user) {
       return  (float)(getCurrentPoints(user) - totalPointForOwnedLevel)/(totalPointsForNextLevel - totalPointForOwnedLevel);
    }

    /**
     * Reader maps to readingPoints, commenter to commentingPoints, and every other type, including
     * editor and superfan, to editingPoints; badgeType must be non-null.
     */
    public int getCurrentPoints(UserProfile user) {
        return badgeType.equals(TYPE_READER) ? user.readingPoints : badgeType.equals(TYPE_COMMENTER) ? user.commentingPoints : user.editingPoints;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with dusty stored as one byte.
     */
    protected Badge(Parcel in) {
        badgeType = in.readString();
        subsystem = in.readString();
        totalPointsForNextLevel = in.readInt();
        totalPointForOwnedLevel = in.readInt();
        ownedLevel = in.readInt();
        dusty = in.readByte() != 0;
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(badgeType);
        dest.writeString(subsystem);
        dest.writeInt(totalPointsForNextLevel);
        dest.writeInt(totalPointForOwnedLevel);
        dest.writeInt(ownedLevel);
        dest.writeByte((byte) (dusty ? 1 : 0));
    }

    /**
     * E.g. next threshold 200 and 150 current points leave 50; the result turns negative once
     * points pass the threshold.
     */
    public int getTotalPointsLeft(UserProfile user) {
        return totalPointsForNextLevel - getCurrentPoints(user);
    }

    /**
     * Points are hidden when there is no next threshold, the badge is dusty or already gold; a
     * non-reader badge with no subsystem shows them everywhere, any other badge only when the
     * locale's subsystem matches getSubsystem().
     */
    public boolean canShowPoints() {
        if (totalPointsForNextLevel != 0 && !dusty) {
            if (ownedLevel == Badge.LEVEL_GOLD)
                return false;
            if (TextUtils.isEmpty(subsystem) && !TYPE_READER.equals(badgeType))
                return true;
            else
                return LocaleManager.getInstance().getCurrentLocale().getSubsystem().equals(getSubsystem());
        } else {
            return false;
        }
    }

    /**
     * Reader and superfan badges with an empty subsystem report "root", so they match a locale
     * whose subsystem is "root"; other types return the raw field, possibly null.
     */
    public String getSubsystem() {
        if (TYPE_READER.equals(badgeType) || TYPE_SUPERFAN.equals(badgeType)) {
            if (TextUtils.isEmpty(subsystem))
                return "root";
            else
                return subsystem;
        } else {
            return subsystem;
        }
    }

    public boolean isSuperFan() {
        return TYPE_SUPERFAN.equals(badgeType);
    }

    public int getWeight() {
        // Superfan levels weigh ten times more, e.g. a silver superfan gives 10*2 = 20 and a gold
        // reader 1*3 = 3; LEVEL_NONE gives 0 in both branches because it multiplies by 0.
        return (isSuperFan() ? (ownedLevel == LEVEL_NONE ? -10 : 10) : 1) * ownedLevel;
    }

    public Badge(){}
}
