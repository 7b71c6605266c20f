package com.dratetro.app.android.dratetro.core.persistence.database;

import android.database.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class SqlUtils {
    private static final Logger logger= LoggerFactory.getLogger(SqlUtils.class);

    /**
     *
     * @param db Database where table should exist
     * @param tablename Name of the table
     * @return <code>TRUE</code> if a table with the given name exists, <code>FALSE</code> otherwise
     */
    public static boolean verifyTableExists(SQLiteDatabase db, String tablename) {
        boolean ans =  false;
        Cursor c = null;
        try {
            // Only an exact name match among tables yields a row, and the name is a bind argument,
            // so it needs no quoting.
            c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{tablename});
            if (c.moveToFirst()) {
                ans = c.getInt(0)==1;
            }
        } catch (Exception e) {
            // Any error is logged and reported as false instead of being thrown.
            logger.error("Error while verifying database contains table", e);
        } finally {
            if (c!=null) {
                c.close();
            }
        }
        return ans;
    }

    /**
     *
     * @param db Database where table data should exist
     * @param tablename Name of the table
     * @return <code>TRUE</code> if a table with the given name exists and contains data, <code>FALSE</code> otherwise
     */
    public static boolean verifyTableNotEmpty(SQLiteDatabase db, String tablename) {

        boolean ans = false;
        // quote the table name as an identifier so it cannot inject SQL
        Cursor c= db.rawQuery("SELECT COUNT(*) FROM \"" + tablename.replace("\"", "\"\"") + "\"", null);
        // COUNT(*) always returns exactly one row, so the result is true only when the table holds
        // at least one row.
        if (c.moveToFirst()) {
            ans= c.getLong(0)>0;
        }
        c.close();
        return ans;
    }
}
