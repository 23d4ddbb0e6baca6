/*
 * Stores feedback chat messages in the feedback_message table, reached through DatabaseProvider,
 * and reads them back as FeedbackMessage objects. Both write paths use replace, so a message whose
 * msgid (a unique column) is already stored replaces the old row instead of adding a second one.
 * insertAll writes a whole list in one transaction, while insert writes a single row directly.
 * queryAll returns a cursor ordered by the date column; parseCursor turns its current row into an
 * entity, and getLatest combines the two by reading the last row and closing the cursor.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.List;

/**
 * 用户反馈的消息（列表）
 */
public class FeedbackMessageDao {

    /**
     * parseCursor reads by position, so this order fixes the indexes: 0 type, 1 date, 2 image, 3
     * text, 4 nickname, 5 profile, 6 msgid, 7 userid. _id at 8 is selected but not read.
     * Reordering or inserting a column here shifts every getter below.
     */
    private static final String[] COLUMNS = {"type", "date", "image", "text", "nickname", "profile", "msgid", "userid", "_id"};

    /**
     * 从游标的当前行读取数据并解析为满足条件的实体
     *
     * @param cursor 游标
     * @return FeedbackMessage
     */
    public static FeedbackMessage parseCursor(Cursor cursor) {
        FeedbackMessage feedbackMessage = null;
        // Returns null unless the cursor is open and sits on a row. A cursor fresh from queryAll
        // is before the first row, so callers must move it (as getLatest does with moveToLast)
        // before calling.
        if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
            feedbackMessage = new FeedbackMessage();
            feedbackMessage.type = cursor.getInt(0);
            feedbackMessage.date = cursor.getString(1);
            feedbackMessage.image = cursor.getString(2);
            feedbackMessage.text = cursor.getString(3);
            feedbackMessage.nickname = cursor.getString(4);
            feedbackMessage.profile = cursor.getString(5);
            feedbackMessage.msgId = cursor.getString(6);
            feedbackMessage.userId = cursor.getString(7);
        }
        return feedbackMessage;
    }

    public static void clearAll() {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db != null) {
            try {
                // Removes every row but keeps the table. A failure is printed and swallowed, so
                // the caller cannot tell whether the rows are gone.
                db.execSQL("delete from feedback_message");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将给定的消息插入数据库中
     */
    public static void insertAll(List<FeedbackMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
            if (db != null) {
                try {
                    // One transaction for the whole list: rows commit together at endTransaction,
                    // and far fewer disk syncs happen than with one commit per row.
                    db.beginTransaction();
                    try {
                        for (FeedbackMessage message : messages) {
                            ContentValues cv = new ContentValues();
                            cv.put("type", message.type);
                            cv.put("date", message.date);
                            cv.put("image", message.image);
                            cv.put("profile", message.profile);
                            cv.put("text", message.text);
                            cv.put("msgid", message.msgId);
                            cv.put("nickname", message.nickname);
                            cv.put("userid", message.userId);
                            // _id is never put, so on a msgid conflict replace deletes the old row
                            // and inserts a new one with a fresh _id.
                            db.replace("feedback_message", null, cv);
                        }
                        // Reached only if every row was written. If an exception leaves the loop,
                        // endTransaction rolls back all rows of this call, and the catch below
                        // prints the exception.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将给定的消息插入数据库中
     *
     * @param message 待插入消息
     */
    public static void insert(FeedbackMessage message) {
        if (message != null) {
            SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
            if (db != null) {
                ContentValues cv = new ContentValues();
                cv.put("type", message.type);
                cv.put("date", message.date);
                cv.put("image", message.image);
                cv.put("profile", message.profile);
                cv.put("text", message.text);
                cv.put("msgid", message.msgId);
                cv.put("nickname", message.nickname);
                cv.put("userid", message.userId);
                // Unlike insertAll, this has no transaction and no try block around the write.
                db.replace("feedback_message", null, cv);
            }
        }
    }

    /**
     * 按照时间先后顺序查询出所有消息
     */
    public static Cursor queryAll() {
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase();
        if (db == null) {
            return null;
        } else {
            // Sorts by the date text, so rows come out in string order. That order matches time
            // order only when the stored date strings sort that way. The caller owns the cursor
            // and must close it.
            return db.query("feedback_message", COLUMNS, null, null, null, null, "date");
        }
    }

    /**
     * 获取最新消息
     */
    public static FeedbackMessage getLatest() {
        FeedbackMessage fm = null;
        Cursor cursor = FeedbackMessageDao.queryAll();
        if (cursor != null) {
            // moveToLast picks the row with the greatest date string. On an empty table it returns
            // false and the method returns null.
            if (cursor.moveToLast()) {
                fm = FeedbackMessageDao.parseCursor(cursor);
            }
            cursor.close();
        }
        return fm;
    }
}
