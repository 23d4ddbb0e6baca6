package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * The user's favourites in the app's database: articles are doc_meta rows with is_favorite = 1
 * (a removed one keeps its row with 0),
 * jokes are rows of joke_favorite. The newest favourite comes first. listType 10 names the jokes,
 * any other value the articles.
 */
public class FavoriteDao {
    private static final String COLUMNS = "_id, docid, title, date, source, image, url, summary, comment_count, like_count";

    /** Saves a liked article, or joke (a joke item or a style 10 card), with what the list shows of it. */
    public static void add(NewsItem news) {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db == null || news == null || TextUtils.isEmpty(news.docId)) {
            return;
        }
        boolean joke = news.type == NewsItem.ItemType.JOKE || news.style == 10;
        ContentValues values = new ContentValues();
        values.put("docid", news.docId);
        values.put("title", news.title);
        values.put("date", news.date);
        values.put("source", news.source);
        values.put("image", news.imageUrl);
        values.put("url", news.url);
        values.put("summary", joke && news.summary == null ? news.content : news.summary);
        values.put("comment_count", news.commentCount);
        values.put("like_count", news.likeCount);
        if (joke) {
            values.put("createTime", String.valueOf(System.currentTimeMillis()));
            db.insertWithOnConflict("joke_favorite", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            values.put("is_favorite", 1);
            db.insertWithOnConflict("doc_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** Takes an unliked document out of the favourites, whichever list holds it. */
    public static void remove(String docId, String source) {
        delete(docId, 1);
        delete(docId, 10);
    }

    /** A document the user disliked leaves the favourites. */
    public static void markRemoved(String docId, int displayType) {
        remove(docId, null);
    }

    public static void delete(String docId, int listType) {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db == null || docId == null) {
            return;
        }
        if (listType == 10) {
            db.delete("joke_favorite", "docid = ?", new String[] { docId });
        } else {
            ContentValues values = new ContentValues();
            values.put("is_favorite", 0);
            db.update("doc_meta", values, "docid = ?", new String[] { docId });
        }
    }

    /** The favourites whose title or summary holds each space-separated word of keyword (all for none). */
    public static Cursor query(String keyword, int listType) {
        return query(keyword, listType, -1, -1);
    }

    private static Cursor query(String keyword, int listType, int offset, int count) {
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase();
        if (db == null) {
            return null;
        }
        String sql = "SELECT " + COLUMNS + " FROM "
                + (listType == 10 ? "joke_favorite WHERE 1 = 1" : "doc_meta WHERE is_favorite = 1");
        List<String> args = new LinkedList<String>();
        for (String word : TextUtils.isEmpty(keyword) ? new String[0] : keyword.trim().split(" +")) {
            sql += " AND (title LIKE ? OR summary LIKE ?)";
            args.add("%" + word + "%");
            args.add("%" + word + "%");
        }
        sql += " ORDER BY _id DESC";
        if (count > 0) {
            sql += " LIMIT ? OFFSET ?";
            args.add(String.valueOf(count));
            args.add(String.valueOf(offset));
        }
        return db.rawQuery(sql, args.toArray(new String[args.size()]));
    }

    /** One page of favourites as news items, for paging through them in the article screen. */
    public static LinkedList<NewsItem> loadNews(String keyword, int offset, int count, int listType) {
        LinkedList<NewsItem> list = new LinkedList<NewsItem>();
        Cursor c = query(keyword, listType, offset, count);
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                list.add(toNewsItem(c, listType));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The favourite at the cursor's row (of query) as a news item; a joke's text is its summary. */
    public static NewsItem toNewsItem(Cursor c, int listType) {
        NewsItem item = new NewsItem();
        item.docId = c.getString(1);
        item.title = c.getString(2);
        item.date = c.getString(3);
        item.source = c.getString(4);
        item.imageUrl = c.getString(5);
        item.url = c.getString(6);
        item.summary = c.getString(7);
        item.commentCount = c.getInt(8);
        item.likeCount = c.getInt(9);
        item.liked = true;
        item.type = NewsItem.ItemType.NEWS;
        if (listType == 10) {
            item.style = 10; // a joke, as CardFilter makes a joke card of it
            item.content = item.summary;
        }
        return item;
    }

    public static void clearJokeFavorites() {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db != null) {
            db.delete("joke_favorite", null, null);
        }
    }

    public static void clearNormalFavorites() {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("is_favorite", 0);
            db.update("doc_meta", values, "is_favorite = 1", null);
        }
    }

    /**
     * A favourite the server knows: saved with what NewsRecords knows of its document, else
     * marked (or kept by its document id alone).
     */
    public static void addFavorite(String docId, long createTime) {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase();
        if (db == null || docId == null) {
            return;
        }
        NewsItem news = NewsRecords.get(docId);
        if (news != null) {
            add(news);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("is_favorite", 1);
        if (db.update("doc_meta", values, "docid = ?", new String[] { docId }) == 0) {
            values.put("docid", docId);
            values.put("date", String.valueOf(createTime));
            db.insert("doc_meta", null, values);
        }
    }

    /** Sync items that name no document are kept under the server's favourite id. */
    public static void addFavorites(List<SyncItem> items) {
        for (SyncItem item : items) {
            addFavorite(item.favoriteId, item.createTime);
        }
    }
}
