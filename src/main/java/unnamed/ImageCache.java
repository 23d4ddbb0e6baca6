/*
 * Caches image bytes in image.db under an image_hash key, and keeps a memory set of hashes already
 * known to be stored. It opens one writable and one readable database handle on demand and holds
 * them in static fields. A read/write lock lets getImage and hasImage run together, while
 * saveImage, deleteImage, deleteExpired and clearAll each run alone. A disk I/O error closes both
 * handles so that the next call reopens them through ImageDbHelper. readFile tries the stored copy
 * first and then the same name as a file under the cache root.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * Filled on first use by the getters below and set back to null by closeDatabases, after which
     * the next getter opens a new handle.
     */
    static SQLiteDatabase writableDb = null;
    static SQLiteDatabase readableDb = null;
    /**
     * The read lock is shared by any number of lookups. The write lock waits until all of them
     * finish and then excludes everyone, so no lookup sees a half-finished delete or replace.
     */
    static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    // 已经存在的的哈希值缓存
    public static HashSet<String> existingHashes = new HashSet<>(2000);

    public static void clearAll() {
        // The memory set is emptied under the write lock, so that no hasImage can add a hash back
        // before the rows are gone, and hasImage goes back to the database for its answer.
        lock.writeLock().lock();
        synchronized (existingHashes) {
            existingHashes.clear();
        }
        SQLiteDatabase db = getWritableDatabase();
        // If the database cannot be opened, only the memory set has been cleared, and the lock
        // must still be released before returning.
        if (db == null) {
            lock.writeLock().unlock();
            return;
        }
        try {
            db.execSQL("delete from image");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        lock.writeLock().unlock();
    }

    /**
     * Each call while the field is null builds a fresh ImageDbHelper. If opening fails, the
     * exception is dropped, null is returned, and the next call tries again.
     */
    public static SQLiteDatabase getReadableDatabase() {
        if (readableDb == null) {
            ImageDbHelper helper = new ImageDbHelper(HipuApplication.getInstance().getBaseContext());
            try {
                readableDb = helper.getReadableDatabase();
            } catch (SQLiteException ignored) {
            }
        }
        return readableDb;
    }

    /**
     * Same lazy open as getReadableDatabase, but for the writable handle.
     */
    public static SQLiteDatabase getWritableDatabase() {
        if (writableDb == null) {
            ImageDbHelper helper = new ImageDbHelper(HipuApplication.getInstance().getBaseContext());
            try {
                writableDb = helper.getWritableDatabase();
            } catch (SQLiteException ignored) {
            }
        }
        return writableDb;
    }

    /**
     * 删除给定时间之前的图片
     *
     * @param cacheExpiryDays 图片数据最大缓存时间（天）
     */
    public static void deleteExpired(int cacheExpiryDays) {
        // Clamps the age to at least one day, so 0 or -5 both become 1.
        if (cacheExpiryDays < 1) {
            cacheExpiryDays = 1;
        }
        // Days are converted to milliseconds before being subtracted from now. For example, 7
        // gives 7*24*3600 = 604800 in int, times 1000L = 604800000 ms. Any row whose date, set by
        // saveImage at write time, is older than that is deleted.
        long startTime = System.currentTimeMillis() - cacheExpiryDays * 24 * 3600 * 1000L;
        String sql = "delete from image where date < " + startTime + ";";
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }

        lock.writeLock().lock();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
        // The deleted hashes are unknown here, so the whole set is dropped. hasImage refills it
        // from the database on later lookups.
        synchronized (existingHashes) {
            existingHashes.clear();
        }
        lock.writeLock().unlock();
    }

    public static void deleteImage(String imageHash) {
        if (TextUtils.isEmpty(imageHash)) {
            return;
        }

        // The hash is removed from the memory set even when the database cannot be opened or the
        // delete fails.
        lock.writeLock().lock();
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            try {
                db.delete("image", "image_hash = ?", new String[]{imageHash});
            } catch (Exception e) {
            }
        }
        synchronized (existingHashes) {
            existingHashes.remove(imageHash);
        }
        lock.writeLock().unlock();
    }

    public static void closeDatabases() {
        if (writableDb != null) {
            writableDb.close();
            writableDb = null;
        }

        if (readableDb != null) {
            readableDb.close();
            readableDb = null;
        }
    }

    /**
     * Returns the stored blob for the hash. It returns null for an empty hash, a missing row, an
     * unopened database or any query error.
     */
    public static byte[] getImage(String imageHash) {
        byte[] rc = null;
        if (TextUtils.isEmpty(imageHash)) {
            return null;
        }

        lock.readLock().lock();
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            String[] columns = {"data"};
            String selection = "image_hash= ?";
            String[] selectionArgs = {imageHash};
            Cursor cursor = null;
            try {
                cursor = db.query("image", columns, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    rc = cursor.getBlob(0);
                }
            } catch (Exception e) {
                // A disk I/O error closes both handles so that the next call reopens them. Other
                // errors are swallowed and simply yield null.
                if (e instanceof SQLiteDiskIOException) {
                    closeDatabases();
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        lock.readLock().unlock();
        return rc;
    }

    /**
     * The bytes of the image kept under fileName, a name below CacheDirs.getCacheRoot() as
     * FileDownloadTask stores it: the stored copy, else the file itself. Null when neither exists.
     */
    public static byte[] readFile(String fileName) {
        byte[] data = getImage(fileName);
        File file = new File(CacheDirs.getCacheRoot(), fileName);
        if (data == null && file.isFile()) {
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    // The whole file is read into one array sized from its length.
                    data = new byte[(int) file.length()];
                    in.readFully(data);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A read error yields null, never a partly filled array.
                data = null;
            }
        }
        return data;
    }

    /**
     * A null imageData is ignored, but imageHash is not checked. Through the unique image_hash
     * index, replace overwrites any earlier row for the hash and stamps a new date, which restarts
     * its expiry for deleteExpired. The memory set is not updated here; only hasImage adds to it.
     */
    public static void saveImage(String imageHash, byte[] imageData) {
        if (imageData == null) {
            return;
        }

        lock.writeLock().lock();
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            lock.writeLock().unlock();
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("image_hash", imageHash);
        cv.put("size", imageData.length);
        cv.put("data", imageData);
        cv.put("date", System.currentTimeMillis());
        try {
            db.replace("image", null, cv);
        } catch (Exception e) {
            if (e instanceof SQLiteDiskIOException) {
                closeDatabases();
            }
        }

        lock.writeLock().unlock();
    }

    public static boolean hasImage(String imageHash) {
        boolean rc = false;
        synchronized (existingHashes) {
            // The set is checked before the empty-hash test and without the read lock, so a hash
            // seen earlier answers true with no query.
            if (existingHashes.contains(imageHash)) {
                return true;
            }
        }

        if (TextUtils.isEmpty(imageHash)) {
            return false;
        }

        lock.readLock().lock();
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                // count(*) returns exactly one row, so moveToFirst succeeds whenever the query
                // itself succeeds.
                cursor = db.rawQuery("select count(*) from image where image_hash = ?", new String[]{imageHash});
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        rc = true;
                    } else {
                        rc = false;
                    }
                }
            } catch (Exception e) {
                if (e instanceof SQLiteDiskIOException) {
                    closeDatabases();
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Only positive results are remembered. Entries leave the set through clearAll,
        // deleteImage, deleteExpired or the size cap below.
        if (rc) {
            synchronized (existingHashes) {
                // Caps memory use. When the set already holds more than 1900 hashes, it is emptied
                // before the new one goes in. For example, adding to a set of 1901 leaves a set of
                // 1.
                if (existingHashes.size() > 1900) {
                    existingHashes.clear();
                }
                existingHashes.add(imageHash);
            }
        }
        lock.readLock().unlock();

        return rc;
    }
}
