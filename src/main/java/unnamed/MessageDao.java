/*
 * Stores received messages in the messages table under a unique messageId. It also keeps a last
 * message id in Prefs under the key lass_message_id. insert checks exists first, so an id already
 * present returns false without writing. clearAll empties the table and resets that pref to null.
 * queryRecent hands back a cursor of the newest 300 rows, which the caller must close.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class MessageDao {
    public static void clearAll() {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db != null) {
            try {
                db.execSQL("delete from messages");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            // The pref is reset only when the database opened, so a failed open leaves both the
            // rows and the id untouched.
            Prefs.putString("lass_message_id", (String) null);
        }
    }

    public static boolean exists(String messageId) {
        boolean rc = false;
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase();
        if (db == null) {
            return rc;
        }

        Cursor cursor = null;
        try {
            // Only the row count is used. Any row with this messageId counts as existing.
            cursor = db.rawQuery("select * from messages where messageId= ?", new String[]{messageId});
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

    public static boolean insert(String messageId, String message) {
        boolean rc = false;
        // A known id ends the call before the database is opened for writing and returns false.
        if (exists(messageId)) {
            return rc;
        }

        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db == null) {
            return rc;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("messageId", messageId);
            values.put("message", message);
            db.insert("messages", null, values);
            rc = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    public static String getLastMessageId() {
        return Prefs.getString("lass_message_id");
    }

    public static Cursor queryRecent() {
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase();
        if (db != null) {
            try {
                // "limit 0, 300" means offset 0, at most 300 rows. Ordered by _id descending, this
                // returns the most recently inserted rows first. The result is null if the
                // database cannot be opened or the query throws.
                cursor = db.rawQuery("select * from messages ORDER BY _id DESC limit 0, 300", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }
}
