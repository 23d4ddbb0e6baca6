package unnamed;

import android.content.Context;

import com.wellatro.lastmile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times as the app shows them. Server times are "yyyy-MM-dd HH:mm:ss" (China time) or
 * milliseconds; times of day are "HH:mm".
 */
public class DateUtil {
    /** The time of day now, "HH:mm:ss". */
    public static String now() {
        return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public static int getHour(String timeOfDay) {
        return Integer.parseInt(timeOfDay.split(":")[0].trim());
    }

    public static int getMinute(String timeOfDay) {
        return Integer.parseInt(timeOfDay.split(":")[1].trim());
    }

    /** Whether both times fall on the same calendar day. */
    public static boolean isSameTimeWindow(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "刚刚" within a minute, minutes or hours ago within a day, else the time in the given
     * format. A time that does not parse is returned as it is.
     */
    public static String formatTime(Object time, Context context, SimpleDateFormat format) {
        Date date = null;
        if (time instanceof Number) {
            date = new Date(((Number) time).longValue());
        } else if (time != null) {
            String text = time.toString().trim();
            if (text.matches("\\d{10,}")) {
                date = new Date(Long.parseLong(text));
            } else {
                try {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    parser.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                    date = parser.parse(text);
                } catch (java.text.ParseException e) {
                    date = null;
                }
            }
        }
        if (date == null) {
            return time == null ? "" : time.toString();
        }
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return context.getString(R.string.time_just_now);
        } else if (minutes < 60) {
            return context.getString(R.string.time_minutes_ago, minutes);
        } else if (minutes < 24 * 60) {
            return context.getString(R.string.time_hours_ago, minutes / 60);
        }
        return format.format(date);
    }
}
