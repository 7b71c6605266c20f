/*
 * Two-level cache of Parcelable values: an in-memory LruCache backed by rows in the shared
 * lru_obl_cache table. Rows are scoped by an MD5 hash of the identifier. get checks memory first,
 * then the newest stored row for the key. put writes to memory and appends a new row. The table is
 * capped by deleting all but the newest rows by timestamp. The constructor throws SQLiteException
 * if the table cannot be confirmed.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcelable;
import android.util.Base64;
import android.util.LruCache;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.sqlcipher.database.SQLiteException;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SQLiteObliviousLruCache<K, V extends Parcelable> {

    // Caches built with the same identifier share the same rows in the table.
    private final String identifierHash;
    private final Integer capacity;
    private final LruCache<K, V> lruCache;
    private final CacheDatabaseHelper database;
    // A constructed instance always holds true here, since the constructor throws otherwise.
    private final boolean validCache;

    public SQLiteObliviousLruCache(Context ctx, String identifier, int capacity) {
        this.identifierHash = Utils.md5Hash(identifier);
        this.capacity = capacity;

        // Without a sizeOf override, LruCache counts entries, so capacity is the maximum number of
        // values kept in memory.
        this.lruCache = new LruCache<>(capacity);
        // The database comes from the manager singleton, not from ctx.
        this.database = DratetroManager.getInstance().getDataHub().getCacheDatabase();

        this.validCache = this.ensureTableExists();
        if (!this.validCache) {
            throw new SQLiteException("Can not create the required SQLite structures.");
        }
    }

    private void trimToCapacity() {
        // Keeps only the newest capacity rows for this identifier.
        trimStoredEntries(capacity);
    }

    // The counterpart of deserialize: a Java-serialized object as Base64 without padding or line
    // breaks.
    private String serialize(Object object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // ObjectOutputStream needs the value to be Serializable as well as Parcelable, or it
        // throws NotSerializableException.
        oos.writeObject(object);
        oos.close();

        return Base64.encodeToString(baos.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private Object deserialize(String data) throws IOException, ClassNotFoundException {
        // The flags must match those in serialize, or decoding fails.
        byte[] base64bytes = Base64.decode(data, Base64.NO_PADDING | Base64.NO_WRAP);
        ByteArrayInputStream bais = new ByteArrayInputStream(base64bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);

        Object o = ois.readObject();
        ois.close();

        return o;
    }

    private V loadFromDatabase(K key) throws IOException, ClassNotFoundException {
        // Keys are stored by toString, so two keys with equal text share rows. ORDER BY id DESC
        // returns the row written last.
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT value FROM lru_obl_cache WHERE identifier = ? AND key = ? ORDER BY id DESC;",
                new String[] { this.identifierHash, key.toString() }
        );

        // A key that was never stored gives null, as a miss in memory does.
        String data = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("value")) : null;
        cursor.close();
        if (data == null) {
            return null;
        }
        //noinspection unchecked
        return (V) deserialize(data);
    }

    // Always inserts a new row and never replaces one. Older rows for the same key stay until
    // trimming, so the row count grows with each put rather than with each distinct key.
    private V saveToDatabase(K key , V value) throws IOException, ClassNotFoundException {
        database.getWritableDatabase().execSQL(
                "INSERT INTO lru_obl_cache (identifier, key, value, timestamp)" +
                "VALUES (?, ?, ?, strftime('%Y-%m-%d %H:%M:%f', 'now'));",
                new String[] {
                        this.identifierHash,
                        key.toString(),
                        serialize(value),
                }
        );

        return value;
    }

    private int countStoredEntries() {
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT COUNT(id) AS size FROM lru_obl_cache WHERE identifier = ?;",
                new String[] { this.identifierHash }
        );
        cursor.moveToFirst();
        // The count covers every row, including repeated writes of the same key, so size() can
        // exceed the number of distinct keys.
        int size = cursor.getInt(cursor.getColumnIndex("size"));
        cursor.close();
        return size;
    }

    private void trimStoredEntries(Integer targetSize) {
        // For example, with 5 rows for this identifier and targetSize 3, the 2 rows with the
        // oldest timestamps are deleted. The timestamps carry millisecond precision through %f.
        database.getWritableDatabase().execSQL(
                "DELETE FROM lru_obl_cache WHERE identifier = ? AND id NOT IN (SELECT id FROM lru_obl_cache WHERE identifier = ? ORDER BY timestamp DESC LIMIT ?);",
                new String[] {
                        this.identifierHash,
                        this.identifierHash,
                        targetSize.toString(),
                });
    }

    public boolean hasValidCache() {
        return this.validCache;
    }

    // Success is taken from whether the table is listed in sqlite_master afterwards.
    private boolean ensureTableExists() {
        database.getWritableDatabase().execSQL(
                "CREATE TABLE IF NOT EXISTS lru_obl_cache ( id INTEGER PRIMARY KEY AUTOINCREMENT, identifier , key, value, timestamp )"
        );
        Cursor cursor = database.getWritableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'lru_obl_cache'",
                null
        );
        // moveToFirst is true only when sqlite_master lists the table.
        boolean tableExists = cursor.moveToFirst();

        cursor.close();

        return tableExists;
    }

    public void clear() {
        // Memory is emptied, but the table keeps its newest capacity rows, so get can still return
        // values after clear.
        this.lruCache.evictAll();
        this.trimToCapacity();
    }

    public V get(K key) throws IOException, ClassNotFoundException {
        V value = this.lruCache.get(key);
        if (value == null) {
            // A value found in the table is not copied back into memory, so repeated gets for it
            // keep querying the database.
            value = loadFromDatabase(key);
        }

        return value;
    }

    public V put(K key, V value) throws IOException, ClassNotFoundException {
        this.lruCache.put(key, value);
        saveToDatabase(key, value);

        return value;
    }

    public int size() {
        return countStoredEntries();
    }

    public void trimToSize(int maxSize) throws Exception {
        // LruCache.trimToSize is only available from API level 17.
        if (Build.VERSION.SDK_INT < 17) {
            throw new Exception("You need Android SDK 17 installed in order to run this");
        }

        lruCache.trimToSize(maxSize);
        // maxSize caps both the in-memory entries and the stored rows.
        trimStoredEntries(maxSize);
    }
}
