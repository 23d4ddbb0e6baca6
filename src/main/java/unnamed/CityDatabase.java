package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellatro.lastmile.HipuApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The cities a local channel can be set to, read once from the asset cities.txt (lines "#X" start
 * the group of initial X, the others are "name pinyin") into an in-memory table for the city
 * list and its search.
 */
public class CityDatabase {
    private static SQLiteDatabase db = null;

    /** Loads the list if it is not loaded yet; returns the rows matching keyword ("" for all). */
    public static synchronized Cursor load(String keyword) {
        if (db == null) {
            SQLiteDatabase mem = SQLiteDatabase.create(null);
            mem.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pinyin TEXT, header INTEGER)");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        HipuApplication.getInstance().getAssets().open("cities.txt"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    boolean header = line.startsWith("#");
                    String[] parts = (header ? line.substring(1) : line).split(" ");
                    values.put("name", parts[0]);
                    values.put("pinyin", parts.length > 1 ? parts[1] : null);
                    values.put("header", header ? 1 : 0);
                    mem.insert("city", null, values);
                }
                reader.close();
            } catch (IOException e) {
                Logger2.warn("CityDatabase", "cities.txt: " + e);
            }
            db = mem;
        }
        return queryByKeyword(keyword);
    }

    /** All rows with their group headers for an empty keyword, else the cities whose name or pinyin holds it. */
    public static Cursor queryByKeyword(String keyword) {
        if (db == null) {
            return load(keyword);
        }
        if (keyword == null || keyword.trim().length() == 0) {
            return db.rawQuery("SELECT * FROM city ORDER BY _id", null);
        }
        String like = "%" + keyword.trim().toLowerCase() + "%";
        return db.rawQuery("SELECT * FROM city WHERE header = 0 AND (name LIKE ? OR pinyin LIKE ?) ORDER BY _id",
                new String[] {like, like});
    }

    public static CityItem parseCursor(Cursor cursor) {
        if (cursor == null || cursor.isAfterLast() || cursor.isBeforeFirst()) {
            return null;
        }
        CityItem item = new CityItem();
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.header = cursor.getInt(cursor.getColumnIndex("header")) == 1;
        return item;
    }
}
