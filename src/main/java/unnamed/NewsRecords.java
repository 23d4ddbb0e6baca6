/*
 * Keeps news docs, votes, thumbs and splash ads in SQLite tables, using the writable database from
 * DatabaseProvider. A doc first goes into an in-memory map through save(Object), which also marks
 * its id unsaved. save() later writes each unsaved doc into doc_content as a Java-serialized blob.
 * get() checks the map before the table, so a doc that is saved but not yet stored is still found.
 * saveRecords bypasses the map, writing to doc_content at once and appending to prefetch_docs,
 * whose _id order loadRecords pages through.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * The app's records in hipu.db: docs kept for reading offline (doc_content, a serialized
 * NewsItem and its prefetched page; prefetch_docs, the cached list in order and what was read),
 * votes (topic_vote), thumbs (thumb_up) and the splash ads (splash_screens). Docs saved while
 * reading stay in memory until save().
 */
public class NewsRecords {
    private static final String TAG = NewsRecords.class.getSimpleName();

    /**
     * NO_THUMB means the doc has no thumb_up row; up is stored as 1 and down as -1.
     */
    public enum ThumbState {
        THUMB_UP, THUMB_DOWN, NO_THUMB
    }

    /**
     * docId to item. Every access holds the lock on this map, which also guards unsaved. Nothing
     * here ever removes an entry.
     */
    private static final HashMap<String, NewsItem> records = new HashMap<String, NewsItem>();
    /**
     * The ids put into records since the last save(). Because it is a set, a doc saved twice in
     * that time is stored once, in its latest version.
     */
    private static final HashSet<String> unsaved = new HashSet<String>();

    private static SQLiteDatabase db() {
        return DatabaseProvider.getWritableDatabase();
    }

    /** Keeps the doc for reading again; stored by the next save(). */
    public static void save(Object news) {
        // Any argument that is not a NewsItem throws ClassCastException here. Null passes the cast
        // and is then dropped.
        NewsItem item = (NewsItem) news;
        if (item == null || item.docId == null) {
            return;
        }
        synchronized (records) {
            records.put(item.docId, item);
            unsaved.add(item.docId);
        }
    }

    /** Stores the docs saved since the last call. */
    public static void save() {
        // The items are copied under the lock and stored outside it, so database writes never
        // block readers of records. A doc saved during the writes goes to the next save().
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        synchronized (records) {
            for (String docId : unsaved) {
                items.add(records.get(docId));
            }
            unsaved.clear();
        }
        for (NewsItem item : items) {
            store(item);
        }
    }

    /** The kept doc, or null. */
    public static NewsItem get(Object docId) {
        if (docId == null) {
            return null;
        }
        synchronized (records) {
            // String.valueOf lets callers pass numeric or string ids, because the map keys are
            // strings.
            NewsItem item = records.get(String.valueOf(docId));
            if (item != null) {
                return item;
            }
        }
        // On a miss the stored blob is read, but the result is not put into records, so each later
        // miss deserializes it again.
        Cursor cursor = db().rawQuery("select content from doc_content where docid = ?",
                new String[] {String.valueOf(docId)});
        try {
            // fromBytes gives null for a null or unreadable blob, so such a row reads as no doc.
            return cursor.moveToFirst() ? fromBytes(cursor.getBlob(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public static boolean contains(Object docId) {
        // This is a full get, which may deserialize a stored blob just to answer yes or no.
        return get(docId) != null;
    }

    /** Keeps the docs of a list for reading offline and appends them to the cached list. */
    public static void saveRecords(NewsItem[] items) {
        for (NewsItem item : items) {
            if (item == null || item.docId == null) {
                continue;
            }
            // The content is rewritten even when the doc is already in prefetch_docs.
            store(item);
            ContentValues values = new ContentValues();
            values.put("docid", item.docId);
            values.put("title", item.title);
            values.put("url", item.url);
            values.put("has_content", 1);
            values.put("is_read", 0);
            // On a constraint conflict the existing row stays, keeping its _id place in the list
            // and its is_read flag.
            db().insertWithOnConflict("prefetch_docs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** count docs of the cached list from position start on. */
    public static LinkedList<NewsItem> loadRecords(int start, int count) {
        LinkedList<NewsItem> result = new LinkedList<NewsItem>();
        // For example, start 20 and count 10 reads the 21st to 30th rows in _id order. Docs that
        // cannot be read are skipped, so fewer than count may come back.
        Cursor cursor = db().rawQuery("select docid from prefetch_docs order by _id limit ? offset ?",
                new String[] {String.valueOf(count), String.valueOf(start)});
        try {
            while (cursor.moveToNext()) {
                NewsItem item = get(cursor.getString(0));
                if (item != null) {
                    result.add(item);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static void markRead(Object docId) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db().update("prefetch_docs", values, "docid = ?", new String[] {String.valueOf(docId)});
    }

    /** The page prefetched for the doc, or null. */
    public static String getPrefetchedHtml(Object docId) {
        Cursor cursor = db().rawQuery("select web_content from doc_content where docid = ?",
                new String[] {String.valueOf(docId)});
        try {
            // A null web_content gives null; otherwise the blob is decoded as UTF-8.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return new String(cursor.getBlob(0), "UTF-8");
            }
            return null;
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        } finally {
            cursor.close();
        }
    }

    public static void saveVote(Object docId, int value, int count) {
        ContentValues values = new ContentValues();
        values.put("docid", String.valueOf(docId));
        values.put("vote_value", value);
        values.put("vote_count", count);
        // replace deletes any row the new one conflicts with and then inserts it, so a repeat vote
        // overwrites the old value and count.
        db().replace("topic_vote", null, values);
    }

    public static boolean isDocVoted(Object docId) {
        Cursor cursor = db().rawQuery("select count(*) from topic_vote where docid = ?",
                new String[] {String.valueOf(docId)});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public static void setThumbState(String docId, ThumbState state) {
        if (state == ThumbState.NO_THUMB) {
            // Deleting the row is how NO_THUMB is stored; getThumbState then finds no row and
            // returns NO_THUMB.
            db().delete("thumb_up", "doc_id = ?", new String[] {docId});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("doc_id", docId);
        values.put("thumb", state == ThumbState.THUMB_UP ? 1 : -1);
        db().replace("thumb_up", null, values);
    }

    public static ThumbState getThumbState(Object docId) {
        Cursor cursor = db().rawQuery("select thumb from thumb_up where doc_id = ?",
                new String[] {String.valueOf(docId)});
        try {
            if (!cursor.moveToFirst()) {
                return ThumbState.NO_THUMB;
            }
            // Any positive value is up, and any other value, such as -1, is down.
            return cursor.getInt(0) > 0 ? ThumbState.THUMB_UP : ThumbState.THUMB_DOWN;
        } finally {
            cursor.close();
        }
    }

    /** The stored splashes whose image is downloaded, in the order they came. */
    public static SplashConfig[] querySplashConfigs() {
        return querySplash("image is not null and image != ''");
    }

    /** The stored splashes whose image is not downloaded yet. */
    public static SplashConfig[] queryPendingSplashConfigs() {
        // This is the exact complement of querySplashConfigs, so an empty image path counts as not
        // downloaded.
        return querySplash("image is null or image = ''");
    }

    public static void insertSplashConfig(SplashConfig config) {
        db().replace("splash_screens", null, splashValues(config));
    }

    /** Stores the splash's changed fields (its image); true when its row was there. */
    public static boolean updateSplashConfig(SplashConfig config) {
        // update changes only an existing row. When the id is absent nothing is inserted and false
        // is returned.
        return db().update("splash_screens", splashValues(config), "id = ?",
                new String[] {config.id}) > 0;
    }

    public static void deleteAllSplashConfigs() {
        db().delete("splash_screens", null, null);
    }

    /** Fills the map with image URL -> downloaded file of the stored splashes. */
    public static void loadSplashImagePaths(HashMap<String, String> paths) {
        for (SplashConfig config : querySplashConfigs()) {
            // Splashes without a URL or file are skipped. When two splashes share a URL, the one
            // with the later _id wins.
            if (config.imageUrl != null && config.localImagePath != null) {
                paths.put(config.imageUrl, config.localImagePath);
            }
        }
    }

    private static SplashConfig[] querySplash(String where) {
        ArrayList<SplashConfig> configs = new ArrayList<SplashConfig>();
        Cursor cursor = db().query("splash_screens", null, where, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                SplashConfig config = new SplashConfig();
                config.id = str(cursor, "id");
                config.adId = cursor.getLong(cursor.getColumnIndex("aid"));
                config.timestamp = cursor.getLong(cursor.getColumnIndex("start_time"));
                config.imageUrl = str(cursor, "image_url");
                config.localImagePath = str(cursor, "image");
                config.maxShowCount = cursor.getInt(cursor.getColumnIndex("max"));
                config.showInterval = cursor.getLong(cursor.getColumnIndex("interval"));
                config.actionType = cursor.getInt(cursor.getColumnIndex("type"));
                config.url = str(cursor, "click_url");
                config.channelId = str(cursor, "channel_id");
                config.channelName = str(cursor, "channel_name");
                config.channelType = str(cursor, "channel_type");
                config.docId = str(cursor, "docid");
                config.source = str(cursor, "adsfrom");
                configs.add(config);
            }
        } finally {
            cursor.close();
        }
        return configs.toArray(new SplashConfig[configs.size()]);
    }

    private static String str(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // SQL NULL becomes Java null rather than an empty string.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static ContentValues splashValues(SplashConfig config) {
        ContentValues values = new ContentValues();
        values.put("id", config.id);
        values.put("aid", config.adId);
        values.put("start_time", config.timestamp);
        values.put("image_url", config.imageUrl);
        values.put("image", config.localImagePath);
        values.put("max", config.maxShowCount);
        values.put("interval", config.showInterval);
        values.put("type", config.actionType);
        values.put("click_url", config.url);
        values.put("channel_id", config.channelId);
        values.put("channel_name", config.channelName);
        values.put("channel_type", config.channelType);
        values.put("docid", config.docId);
        values.put("adsfrom", config.source);
        // is_valid is set to 1 on every insert and update. querySplash does not read it.
        values.put("is_valid", 1);
        return values;
    }

    private static void store(NewsItem item) {
        ContentValues values = new ContentValues();
        values.put("docid", item.docId);
        values.put("url", item.url);
        // toBytes returns null when serialization fails, and the row then stores a null content
        // that get reads as no doc.
        values.put("content", toBytes(item));
        // Trying update first and then insert when no row matched keeps one row per docid whatever
        // the table's constraints. It also refreshes url.
        if (db().update("doc_content", values, "docid = ?", new String[] {item.docId}) == 0) {
            db().insert("doc_content", null, values);
        }
    }

    private static byte[] toBytes(NewsItem item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // card is transient and is not written. If any object reachable from the item, such as
            // extra, is not serializable, this throws and the doc is logged and stored without
            // content.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(item);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            Logger2.warn(TAG, "cannot store doc " + item.docId + ": " + e);
            return null;
        }
    }

    private static NewsItem fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // A blob written by a NewsItem class with a different serialVersionUID or fields fails
            // here and reads as null.
            return (NewsItem) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            Logger2.warn(TAG, "stored doc unreadable: " + e);
            return null;
        }
    }
}
