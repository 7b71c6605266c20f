// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (its native library is built for Android only): a plain android.database.Cursor.
package net.sqlcipher;

/** The cursor type SQLCipher's queries return; an {@link android.database.Cursor}. */
public interface Cursor extends android.database.Cursor {
}
