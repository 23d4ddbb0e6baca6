package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellatro.lastmile.HipuApplication;

/**
 * Hands out the app's database hipu.db (HipuDbHelper), opened once and shared by the DAOs.
 */
public class DatabaseProvider {
    private static HipuDbHelper helper = null;

    private static synchronized HipuDbHelper helper() {
        if (helper == null) {
            helper = new HipuDbHelper(HipuApplication.getInstance());
        }
        return helper;
    }

    public static SQLiteDatabase getWritableDatabase() {
        return helper().getWritableDatabase();
    }

    public static SQLiteDatabase getReadableDatabase() {
        return helper().getReadableDatabase();
    }

    /** Whether the user liked the comment (table comment_up). */
    public static boolean isCommentLiked(Object docId, Object commentId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "select count(*) from comment_up where comment_id = ?",
                new String[] {String.valueOf(commentId)});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }
}
