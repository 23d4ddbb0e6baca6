/*
 * Defines image.db, a single image table with a unique index on image_hash that ImageCache reads
 * and writes. The file is placed at the path returned by CacheDirs.getPath. Any change of version,
 * up or down, drops the table and rebuilds it, discarding every cached image.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDbHelper extends SQLiteOpenHelper {

    private static final String TAG = ImageDbHelper.class.getSimpleName();
    private static final int VERSION = 2;
    private static final String DB_NAME = "image.db";

    public ImageDbHelper(Context context) {
        // The database file goes at the path CacheDirs.getPath returns for this name, not in the
        // default database directory.
        super(context, CacheDirs.getPath(DB_NAME), null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            db.execSQL("CREATE TABLE image (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "image_hash TEXT," + "size INTEGER," + "date INTEGER," + "data blob )");

            // The unique index lets ImageCache.saveImage use replace to overwrite an image's row,
            // and it makes lookups by hash use the index.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS image_table_index  ON image( image_hash )");

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Logger2.log(TAG, "create table failed.");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS image");
        onCreate(db);
    }
}
