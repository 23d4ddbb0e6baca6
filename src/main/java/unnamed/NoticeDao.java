/*
 * Stores notices in the notices table under a unique noticeID, together with fields taken from the
 * notice JSON. insert checks exists first and skips ids already present. It pulls type, date and
 * userid out of the JSON, stores the full JSON text and starts status at 0. parseDate turns the
 * JSON date text into epoch milliseconds so that the date column is numeric. clearAll wipes the
 * table and resets the last_notice_id pref, and queryRecent returns the newest 300 rows for the
 * caller to close.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class NoticeDao {
    public static void clearAll() {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db != null) {
            try {
                db.execSQL("delete from notices");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            // As in MessageDao, the stored last id is reset only when the database opened.
            Prefs.putString("last_notice_id", (String) null);
        }
    }

    public static boolean exists(String noticeID) {
        boolean rc = false;
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from notices where noticeID= ?", new String[]{noticeID});
            if (cursor != null && cursor.getCount() > 0) {
                rc = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rc;
    }

    public static boolean insert(String noticeID, JSONObject notice) {
        boolean rc = false;
        if (exists(noticeID)) {
            return rc;
        }

        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db == null) {
            return rc;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("noticeID", noticeID);
            // getInt and getString throw JSONException when type, date or userid is missing. The
            // catch below then skips the insert and the method returns false.
            values.put("type", notice.getInt("type"));
            values.put("date", parseDate(notice.getString("date")));
            values.put("userID", notice.getString("userid"));
            // Every notice starts with status 0, whatever the JSON holds.
            values.put("status", 0);
            // The full JSON text is kept, so fields not copied into columns can still be read
            // later.
            values.put("notice", notice.toString());
            db.insert("notices", null, values);
            rc = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Reads text in the form year-month-day, a space, then 24-hour time, interpreted as
     * Asia/Shanghai time, and returns epoch milliseconds. Empty or unparseable text falls back to
     * the current time, so the date column is never left empty. SimpleDateFormat.parse stops after
     * the pattern, so extra trailing characters are ignored.
     */
    private static long parseDate(String datetime) {
        Date date;
        if (TextUtils.isEmpty(datetime)) {
            date = new Date(System.currentTimeMillis());
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            try {
                date = dateFormat.parse(datetime);
            } catch (Exception e) {
                date = new Date(System.currentTimeMillis());
            }
        }

        return date.getTime();
    }

    public static String getLastNoticeId() {
        return Prefs.getString("last_notice_id");
    }

    public static Cursor queryRecent() {
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase();
        if (db != null) {
            try {
                // Newest 300 notices by insertion order (_id descending). The result is null if
                // the database is unavailable or the query fails.
                cursor = db.rawQuery("select * from notices ORDER BY _id DESC limit 0, 300", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }
}
