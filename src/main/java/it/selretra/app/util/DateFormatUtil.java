/*
 * Formats timestamps as text, either with a fixed pattern through a new SimpleDateFormat on each
 * call, or as a relative phrase built from string resources. formatTimeAgo first scales its input
 * up into a millisecond-sized value, then picks a phrase by how far that value lies behind the
 * current time.
 */
package it.selretra.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import it.selretra.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public final class DateFormatUtil {

    private static long currentTimeMillis() {
        Date date = new Date();
        return date.getTime();
    }

    public static String formatDate(String pattern, long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(new Date(date));
    }

    public static String formatTimeAgo(Context context, long mills) {
        // 秒
        long timeMills = mills;
        // Multiplies by 1000 at least once, repeating while the current time is still 1000 or more
        // times the value; a time in seconds such as 1,700,000,000 becomes 1,700,000,000,000 after
        // one step.
        do {
            timeMills *= 1000;
        } while ((timeMills != 0) && (currentTimeMillis() / timeMills >= 1000));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

        // 毫秒  
        long delta_time = (currentTimeMillis() - timeMills);
        String ret = null;
        Resources resources = context.getResources();
        // A future time gives a negative delta and lands in this just-now branch.
        if (delta_time < 1 * 60 * 1000) { // 1分钟内
            ret = resources.getString(R.string.time_just_now);
        } else if (delta_time < 60 * 60 * 1000) { // 一小时内
            long minute = delta_time / (60 * 1000);
            ret = String.format(resources.getString(R.string.time_mins_ago, minute));
        } else if (delta_time < 24 * 60 * 60 * 1000) { // 小于一天
            long hour = delta_time / (60 * 60 * 1000);
            ret = String.format(resources.getString(R.string.time_hours_ago, hour));
        } else if (delta_time < 2 * 24 * 60 * 60 * 1000) { // 大于1天小于2天
            ret = String.format(resources.getString(R.string.time_yesterday,
                    simpleDateFormat.format(timeMills)));
        } else if ((delta_time > 24 * 60 * 60 * 1000) && (delta_time < 7 * 24 * 60 * 60 * 1000)) { // 大于1天，小于1星期
            long day = delta_time / (24 * 60 * 60 * 1000);
            ret = String.format(resources.getString(R.string.time_days_ago, day));
        } else {
            // Seven days or more falls back to an absolute date and time.
            ret = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(timeMills);
        }

        return ret;
    }

    /**
     * Formats the given time as yyyy-MM-dd.
     */

    public static String formatIsoDate(long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }
}
