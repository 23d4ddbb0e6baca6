/*
 * Creates and versions the main hipu.db database through SQLiteOpenHelper. onCreate builds every
 * table and its unique index in one pass inside a single try block. Whenever the stored version
 * differs from VERSION, in either direction, onUpgrade drops every table and calls onCreate again.
 * All stored data is therefore discarded, not migrated. DAOs such as FeedbackMessageDao,
 * MessageDao and NoticeDao rely on the column names and unique keys declared here.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HipuDbHelper extends SQLiteOpenHelper {

    private static final String TAG = HipuDbHelper.class.getSimpleName();
    /**
     * The framework compares this number with the version recorded in the database file. Any
     * difference triggers the drop-and-rebuild in onUpgrade or onDowngrade the next time the
     * database opens.
     */
    private static final int VERSION = 36;
    private static final String DB_NAME = "hipu.db";

    public HipuDbHelper(Context context) {
        // A bare file name puts hipu.db in the app's default database directory. The null factory
        // gives standard cursors.
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All statements share one try block. If any statement fails, the remaining tables and
        // indexes are skipped and the error is only logged. Because the exception does not escape,
        // the open still completes and the partial schema is kept under this version.
        try {
            db.execSQL("CREATE TABLE doc_meta (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "docid TEXT," + "title TEXT," + "category TEXT," + "comment_count INTEGER," + "url TEXT," + "date TEXT," + "source TEXT," + "like_count INTEGER," + "is_like INTEGER," + "is_favorite INTEGER," + "image TEXT," + "summary TEXT )");

            db.execSQL("CREATE TABLE doc_content (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "docid TEXT," + "related_news TEXT," + "recommend_channels TEXT," + "extend1 INTEGER," + "extend2 TEXT," + "extend3 TEXT," + "content blob," + "url TEXT," + "mediaType INTEGER," + "web_content blob)");

            db.execSQL("CREATE TABLE recommend_docs (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "docid TEXT," + "comment_count INTEGER," + "title TEXT," + "date TEXT," + "source TEXT," + "like_count INTEGER," + "is_like INTEGER," + "image TEXT," + "createTime TEXT," + "mediaType INTEGER," + "url TEXT," + "dtype INTEGER )");

            db.execSQL("CREATE TABLE pending_operation (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "operation TEXT," + "request_url TEXT," + "post_params TEXT," + "date INTEGER," + "retry INTEGER," + "extension1 TEXT," + "extension2 INTEGER )");

            db.execSQL("CREATE TABLE splash_screens (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "id INTEGER," + "aid INTEGER," + "start_time INTEGER," + "end_time INTEGER," + "duration INTEGER," + "frequency INTEGER," + "interval INTEGER," + "max INTEGER," + "image_url TEXT," + "image TEXT," + "click_url TEXT," + "report INTEGER," + "type INTEGER," + "is_valid INTEGER," + "display_count INTEGER," + "adsfrom TEXT," + "channel_id TEXT," + "channel_name TEXT," + "channel_type TEXT," + "docid TEXT," + "eid TEXT," + "tid TEXT," + "ex TEXT )");

            db.execSQL("CREATE TABLE advertisement (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "aid INTEGER," + "eid TEXT," + "tid TEXT," + "net TEXT," + "event TEXT," + "time INTEGER," + "template INTEGER," + "packageName TEXT," + "download_id INTEGER," + "report_event INTEGER," + "adsfrom TEXT," + "ex TEXT )");


            // The inline "not null unique" on docid makes SQLite build its own index. history_docs
            // therefore needs no entry in the CREATE UNIQUE INDEX list below, and neither does
            // topic_vote on the next statement.
            db.execSQL("CREATE TABLE history_docs (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "docid TEXT not null unique," + "comment_count INTEGER," + "title TEXT," + "date TEXT," + "source TEXT," + "like_count INTEGER," + "is_like INTEGER," + "image TEXT," + "createTime TEXT," + "mediaType INTEGER," + "url TEXT," + "dtype INTEGER )");

            db.execSQL("CREATE TABLE joke_favorite (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "docid TEXT," + "comment_count INTEGER," + "title TEXT," + "date TEXT," + "source TEXT," + "like_count INTEGER," + "is_like INTEGER," + "image TEXT," + "createTime TEXT," + "mediaType INTEGER," + "url TEXT," + "dtype INTEGER," + "summary TEXT )");

            db.execSQL("CREATE TABLE topic_vote (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "docid TEXT not null unique," + "vote_value INTEGER," + "vote_count INTEGER )");

            // messageId is both declared unique here and indexed again below by message_index.
            // Either one alone already rejects a duplicate id.
            db.execSQL("CREATE TABLE messages (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "messageId TEXT not null unique," + "message TEXT," + "status INTEGER," + "ext1 TEXT," + "ext2 TEXT )");

            db.execSQL("CREATE TABLE notices (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "noticeID TEXT not null unique," + "notice TEXT," + "type INTEGER," + "date INTEGER," + "userID TEXT," + "status INTEGER," + "ext1 TEXT," + "ext2 TEXT )");

            db.execSQL("CREATE TABLE prefetch_docs (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "docid TEXT," + "comment_count INTEGER," + "title TEXT," + "date TEXT," + "source TEXT," + "like_count INTEGER," + "is_like INTEGER," + "image TEXT," + "mediaType INTEGER," + "url TEXT," + "dtype INTEGER," + "image_urls TEXT," + "has_content INTEGER," + "has_image INTEGER," + "is_read INTEGER)");

            // One row per comment_id, so a comment can be recorded only once. doc_id is not
            // unique, so one doc can have many rows.
            db.execSQL("CREATE TABLE comment_up (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "doc_id TEXT," + "comment_id TEXT not null unique)");

            // thumb_up holds at most one row per doc_id.
            db.execSQL("CREATE TABLE thumb_up (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "doc_id TEXT not null unique," + "thumb INTEGER)");

            //用户反馈的聊天记录
            db.execSQL("CREATE TABLE feedback_message (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "type INTEGER," +
                    "date TEXT," +
                    "userid TEXT," +
                    "profile TEXT," +
                    "nickname TEXT," +
                    "image TEXT," +
                    "text TEXT," +
                    "msgid TEXT not null unique " +
                    ")");

            // Each unique index makes its key column reject duplicates. A plain insert of a
            // repeated key fails, and replace overwrites the existing row for that key.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS doc_meta_data_index  ON doc_meta( docid )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS doc_content_index  ON doc_content( docid )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS recommend_docs_index  ON recommend_docs( docid )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS pending_opt_index  ON pending_operation( _id )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS splash_index  ON splash_screens( id )");
            // SQLite unique indexes allow several NULL values. Advertisement rows without a
            // download_id can coexist, but two rows with the same download_id cannot.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS advertisement_index  ON advertisement( download_id )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS joke_favorite_docs_index  ON joke_favorite( docid )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS message_index  ON messages( messageId )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS noitce_index  ON notices( noticeID )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS prefetch_docs_index  ON prefetch_docs( docid )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS comment_up_index  ON comment_up( comment_id )");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS article_thumb_index  ON thumb_up( doc_id )");

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger2.log(TAG, "create table failed.");
        }
    }

    /**
     * Without this override, SQLiteOpenHelper throws when the file's version is newer than
     * VERSION. Here a downgrade is handled the same way as an upgrade: everything is wiped and
     * rebuilt.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 出现数据表变更会丢失所有数据
        StatsReporter.setValue(0L, 1);
        StatsReporter.setValue(0L, 10);
        // None of these tables declares foreign keys, so the drop order does not matter. Dropping
        // a table also drops its indexes.
        db.execSQL("DROP TABLE IF EXISTS doc_meta");
        db.execSQL("DROP TABLE IF EXISTS doc_content");
        db.execSQL("DROP TABLE IF EXISTS recommend_docs");
        db.execSQL("DROP TABLE IF EXISTS pending_operation");
        db.execSQL("DROP TABLE IF EXISTS splash_screens");
        db.execSQL("DROP TABLE IF EXISTS advertisement");
        db.execSQL("DROP TABLE IF EXISTS history_docs");
        db.execSQL("DROP TABLE IF EXISTS joke_favorite");
        db.execSQL("DROP TABLE IF EXISTS topic_vote");
        db.execSQL("DROP TABLE IF EXISTS prefetch_docs");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS notices");
        db.execSQL("DROP TABLE IF EXISTS comment_up");
        db.execSQL("DROP TABLE IF EXISTS thumb_up");
        db.execSQL("DROP TABLE IF EXISTS feedback_message");
        // onCreate uses CREATE TABLE without IF NOT EXISTS. Every table it creates must therefore
        // appear in the drop list above. Otherwise the first leftover table makes onCreate fail,
        // and it stops before the tables and indexes that follow.
        onCreate(db);
    }
}
