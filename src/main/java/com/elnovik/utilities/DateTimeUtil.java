/*
 * Turns epoch-millisecond timestamps into localized relative-time text, dd/MM/yy dates and
 * duration text, and computes elapsed minutes, hours, days or milliseconds from the current clock.
 * The formatting methods read string resources through the ElnoVikApplication instance, so they
 * need that instance to exist. getBanTime and getFormattedTime both end in formatTime, which picks
 * one day, hour, minute or second unit.
 */
package com.elnovik.utilities;

import android.content.res.Resources;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DateTimeUtil {

    /**
     * Moves the remaining ban time into the past so that getFormattedTime measures it back. With
     * the ban ending in 2 h, starting_time is now − 2 h and the difference is 2 h. A ban already
     * over gives 0, shown in seconds.
     */
    public static String getBanTime(long ban_end_time) {
        long current_time = System.currentTimeMillis();
        long ban_duration_left_millis = Math.max(ban_end_time - current_time, 0);
        long starting_time = current_time - ban_duration_left_millis;

        return getFormattedTime(starting_time);
    }

    public static String getFormattedTime(long time) {
        long difference = Math.max(0, System.currentTimeMillis() - time);


        return formatTime(difference);
    }

    public static String formatTime(long difference) {
        boolean hebrew_version = ElnoVikApplication.isHebrewApp();
        Resources resources = ElnoVikApplication.getinstance().getResources();
        // The thresholds are strict and division truncates: exactly 60,000 ms falls to the seconds
        // branch ("60"), and 90 minutes (5,400,000 ms) becomes 1 hour.
        if (difference > Constants.DAY_MILLIS) {

            return String.format(resources.getString(R.string.dayAgo), String.valueOf(difference / Constants.DAY_MILLIS));
        } else if (difference > Constants.HOUR_MILLIS) {
            if (hebrew_version) {

                // For the Hebrew build, counts 1 and 2 use their own strings instead of the
                // numbered format.
                if (difference/Constants.HOUR_MILLIS == 1){
                    return resources.getString(R.string.hour);
                }
                else if (difference/Constants.HOUR_MILLIS == 2){
                    return resources.getString(R.string.two_hours);
                }

                else return String.format(resources.getString(R.string.hrAgo), String.valueOf(difference / Constants.HOUR_MILLIS));

            }
            else return String.format(resources.getString(R.string.hrAgo), String.valueOf(difference / Constants.HOUR_MILLIS));
        } else if (difference > Constants.MINUTE_MILLIS) {
            if (hebrew_version){


                    long minute_num = difference / Constants.MINUTE_MILLIS;
                    if (minute_num == 1) {
                        return resources.getString(R.string.minute);
                    } else {return String.format(resources.getString(R.string.minAgo), String.valueOf(difference / Constants.MINUTE_MILLIS));
                    }


            } else {return String.format(resources.getString(R.string.minAgo), String.valueOf(difference / Constants.MINUTE_MILLIS));
            }
        } else {
            return String.format(resources.getString(R.string.secAgo), String.valueOf(difference / Constants.SECOND_MILLIS));
        }
    }

    public static String getFormattedDate(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Uses the default locale and time zone; DateFormat.format accepts the Long as epoch
        // milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
        return format.format(timestamp);
    }

    //used to calculate minutes which have passed since a login was logged out
    public static double minsSince(long minutes) {
        long current_time = System.currentTimeMillis();
        // The parameter is an epoch-millisecond timestamp despite its name; the result is
        // fractional and negative for a future time.
        double difference = (current_time - minutes) / (double) Constants.MINUTE_MILLIS;
        return difference;
    }

    public static double daysSince(long days) {
        long current_time = System.currentTimeMillis();
        double difference = (current_time - days) / (double) Constants.DAY_MILLIS;
        return difference;
    }

    /**
     * @param millis milliseconds
     * @return millis difference
     */
    public static long millisSince(long millis) {
        long current_time = System.currentTimeMillis();
        return current_time - millis;
    }

    //used to calculate hours which have passed since the given time
    public static double hoursSince(long hours) {
        long current_time = System.currentTimeMillis();
        return (current_time - hours) / (double) Constants.HOUR_MILLIS;
    }


    public static String formatDuration(long millis) {
        Resources resources = ElnoVikApplication.getinstance().getResources();

        // Strips whole days, then hours, then minutes, and drops the seconds. 90,061,000 ms gives
        // 1 day, 1 hour and 1 minute; anything under a minute gives an empty string.
        final long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        final long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);

        StringBuilder builder = new StringBuilder(64);

        if (days > 0) {
            builder.append(resources.getString(R.string.dayAgo, String.valueOf(days)));
            builder.append(" ");
        }
        if (hours > 0) {
            builder.append(resources.getString(R.string.hrAgo, String.valueOf(hours)));
            builder.append(" ");
        }

        if (minutes > 0) {
            builder.append(resources.getString(R.string.minAgo, String.valueOf(minutes)));
        }

        return (builder.toString());
    }



}
