package unnamed;

import android.content.Context;

import com.wellatro.lastmile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times of comments, shown against the server's clock: just now, minutes or hours ago, else the
 * day and time.
 */
public class TimeUtil {
    /** date is "yyyy-MM-dd HH:mm:ss"; now is the server's clock in ms (0: this device's). */
    public static String format(String date, Context context, long now) {
        if (date == null) {
            return "";
        }
        Date time;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            parser.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            time = parser.parse(date);
        } catch (ParseException e) {
            return date;
        }
        if (now <= 0) {
            now = System.currentTimeMillis();
        }
        long minutes = (now - time.getTime()) / 60000;
        if (minutes < 1) {
            return context.getString(R.string.time_just_now);
        } else if (minutes < 60) {
            return context.getString(R.string.time_minutes_ago, minutes);
        } else if (minutes < 24 * 60) {
            return context.getString(R.string.time_hours_ago, minutes / 60);
        }
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(time);
    }
}
