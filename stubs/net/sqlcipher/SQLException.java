// Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (its native library is built for Android only).
package net.sqlcipher;

/** An SQL error; an {@link android.database.SQLException}, so callers catching either see it. */
public class SQLException extends android.database.SQLException {
    public SQLException() {
        super();
    }

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
