package com.dratetro.app.android.dratetro.core.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64InputStream;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.error.FileSystemException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.OkHttpClient;

/**
 * Tool class which provides utility methods for caching purposes.
 *
 */
public final class CacheUtils {

    /**
     * Copies until end of stream in 8 KiB chunks. Neither stream is closed here; closing belongs
     * to the caller.
     */
    private static void copyStream( final InputStream bais,
                             final OutputStream os ) throws IOException {
        final byte[] buffer = new byte[1024 * 8];
        int length = bais.read( buffer );
        while( length != -1 ) {
            os.write( buffer, 0, length );
            length = bais.read( buffer );
        }
    }

    /**
     * Creates a deep copy of a cursor object. If the cursor contains Blob
     * entries make sure the Cursor object isn't too large.
     *
     * @param c
     *            the cursor which should be cloned used for its contents.
     * @return the new cursor object with the identical content.
     * @throws IllegalArgumentException
     *             if the column types of the cursor could not be determined.
     */
    public static MatrixCursor cloneCursor( final Cursor c ) {
        // A null cursor or one without rows yields null, not an empty MatrixCursor. Callers must
        // check for null.
        if( (c == null) || !c.moveToFirst() ) {
            return null;
        }
        final MatrixCursor mc = new MatrixCursor( c.getColumnNames() );
        do {
            final Object[] columnValues = new Object[c.getColumnCount()];
            for( int i = 0; i < c.getColumnCount(); i++ ) {
                // Integer and float columns are read with getLong and getFloat, so the clone holds
                // Long and Float objects. The source cursor is left past its last row.
                switch( c.getType( i ) ) {
                    case Cursor.FIELD_TYPE_BLOB:
                        columnValues[i] = c.getBlob( i );
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        columnValues[i] = c.getFloat( i );
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        columnValues[i] = c.getLong( i );
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        columnValues[i] = null;
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        columnValues[i] = c.getString( i );
                        break;
                    default:
                        throw new IllegalArgumentException( "Unknown column type" );
                }
            }
            mc.addRow( columnValues );
        } while( c.moveToNext() );
        return mc;
    }

    /**
     * Checks whether a certain database contains a table with the given tablename.
     * @param db a {@link SQLiteDatabase} object describing the database to be searched.
     * @param tablename the tablename to look for.
     * @return {@code True} if the table is part of the {@code SQLiteDatabase}, {@code false} otherwise.
     */
    public static boolean doesTableExists(SQLiteDatabase db, String tablename) {
        // Indexes and triggers carry their table's name in tbl_name as well, so several rows can
        // match; only whether any row exists matters. The comparison is exact, so the name must
        // match in case.
        Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[] {
                        tablename });
        boolean ret = c.moveToFirst();
        c.close();
        return ret;
    }

    /**
     * Creates the building specific cachedirectory if necessary and all sub-directories as well.
     *
     * @param buildingID
     *            the unique identifier of the building for which the directory should be returned.
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @return a mapping between the {@link DataHub.DirectoryName} and the respective {@link File} object.
     */
    public static Map<DataHub.DirectoryName, File> getCacheDirectories( final long buildingID,
                                                                final Context context ) {
        final Map<DataHub.DirectoryName, File> dirs = new HashMap<DataHub.DirectoryName, File>();
        File dir;
        final File buildingdir = getCacheDirectory( buildingID, context );
        for ( final DataHub.DirectoryName key : DataHub.DirectoryName.values() ) {
            dir = new File( buildingdir, Utils.md5Hash( key.toString() ) );
            dir.mkdirs();
            // mkdirs returns false when the directory already exists, so the result is checked
            // with isDirectory instead. A directory that could not be created is left out of the
            // map, and get() on that key then returns null.
            if( dir.isDirectory() ) {
                dirs.put( key, dir );
            } else {
                final String errorMessage = "Failed to create directory " + dir.getPath();
            }
        }
        return dirs;
    }

    /**
     * Returns the <em>Building</em> specific cache directory.
     *
     * @param buildingID
     *            the unique identifier of the building for which the directory should be returned.
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @return the {@link File} object which represents the cache directory.
     */
    public static File getCacheDirectory( final long buildingID,
                                   final Context context ) {
        return new File( getCacheRootDirectory( context ), Utils.md5Hash( buildingID ) );
    }

    /**
     * Creates and returns the root directory, if not already existant, which holds all cached building-specific directories.
     *
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @return the {@link File} object which represents the root cache directory.
     */
    public static File getCacheRootDirectory( final Context context ) {
        // External cache is used only when storage is mounted and the directory is available;
        // otherwise internal cache is used. The root can therefore change between calls when
        // storage is mounted or removed.
        return (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) && (null != context.getExternalCacheDir())) ? context.getExternalCacheDir()
                                                                                                                               : context.getCacheDir();
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the campaign image filename for a campaign entity.
     *
     * @param campaignID
     *            the campaign identifier.
     * @return the String representing the campaign image filename.
     */
    public static String getCampaignImageFileName( final int campaignID ) {
        return Utils.md5Hash( "campaign_" + campaignID );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the category image filename for a category handle.
     *
     * @param categoryHandle
     *            the category handle.
     * @return the String representing the category image filename.
     */
    public static String getCategoryImageFileName( String categoryHandle ) {
        // Every '#' becomes '-' before the name is derived. For example, "a#b" gives the same file
        // name as "a-b".
        while( categoryHandle.contains( "#" ) ) {
            categoryHandle = categoryHandle.replace( "#", "-" );
        }
        return Utils.md5Hash( "category_" + categoryHandle );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the customer image filename for a tag.
     *
     * @param tagID
     *            the tag identifier.
     * @return the String representing the customer image filename.
     */
    public static String getCustomerImageFileName( final String tagID ) {
        return Utils.md5Hash( "customer_" + tagID );
    }

    /**
     * Creates and returns a {@link File} object which points to the <em>
     * Building</em> specific DDL file.
     *
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the DDL file should be fetched.
     * @return the {@link File} object which represents the DDL file.
     */
    public static File getDDLFile( final Context context,
                                   final long buildingID ) throws IOException {
        // If the DDL directory could not be created, dir is null here.
        final File dir = getCacheDirectories( buildingID, context ).get( DataHub.DirectoryName.DDL );
        final File css = new File( dir.getAbsolutePath() + File.separator + getDDLFileName( buildingID ) );
        // An existing file without read or write permission is not recreated; null is returned
        // instead. A missing file is created empty.
        if( css.exists() && css.canRead() && css.canWrite() ) {
            return css;
        }
        // Attempt to create the file handle if it does not exist in the cache
        // directory
        if( !css.exists() ) {
            css.createNewFile();
            if( css.canRead() && css.canWrite() ) {
                return css;
            }
        }
        return null;
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the DDL filename for a specific <em>Building</em>.
     *
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the DDL file can be retreived.
     * @return the String representing the DDL filename.
     */
    public static String getDDLFileName( final long buildingID ) {
        // For example, building 42 hashes "42.ddl".
        return Utils.md5Hash( ((Long)buildingID).toString() + ".ddl" );
    }

    /**
     * Creates and returns a {@link File} object which points to a cache directory
     * where temporarily data which is fetched over <em>HTTP</em> can be stored, like images for example.
     *
     * @param c
     *            an instance of the Dratetro {@link Context} object.
     * @return the {@link File} object which represents the http-cache directory.
     */
    public static File getHttpCacheDirectory( final Context c ) {
        final File rootdir = getCacheRootDirectory( c );
        // This directory sits beside the building directories under the same root and is not
        // created here.
        return new File( rootdir, Utils.md5Hash( "HTTP" ) );
    }

    /**
     * Builds and returns a default instance of the {@link OkHttpClient} class which should be used for the {@link DratetroLoader}.
     *
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @return the http client for the dratetro loaders.
     */
    public static @NonNull OkHttpClient getHttpClient( final Context context ) throws NoSuchAlgorithmException,
                                                                             KeyStoreException,
                                                                             KeyManagementException {
        return newClientBuilder(context).build();
    }


    /**
     * Builds and returns a default instance of the {@link OkHttpClient} class which should be used for the {@link DratetroLoader}.
     *
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @param connectionTimeout
     *            connection esteblishment timeout.
     * @param timeUnit
     *            time unit.
     * @return the http client for the dratetro loaders.
     */
    public static @NonNull OkHttpClient getHttpClient( final Context context,
                                                    final long connectionTimeout,
                                                    final TimeUnit timeUnit ) throws NoSuchAlgorithmException,
                                                                              KeyStoreException,
                                                                              KeyManagementException {
        final OkHttpClient.Builder builder = newClientBuilder(context);
        // The read timeout is twice the connect timeout, for example 10 s connect and 20 s read.
        // The 30 s callTimeout from newClientBuilder stays in force, so the whole call still ends
        // after 30 s.
        builder.connectTimeout(connectionTimeout, timeUnit).readTimeout(connectionTimeout * 2, timeUnit);
        return builder.build();
    }

    private static @NonNull OkHttpClient.Builder newClientBuilder(Context context) throws NoSuchAlgorithmException,
            KeyStoreException,
            KeyManagementException {
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // Redirects are not followed and failed connections are not retried, so every request
        // reaches exactly the host it names, once. callTimeout bounds the whole call, including
        // connect, write and read.
        httpClientBuilder.followRedirects(false);
        httpClientBuilder.followSslRedirects(false);
        httpClientBuilder.retryOnConnectionFailure(false);
        httpClientBuilder.callTimeout( 30, TimeUnit.SECONDS );
        httpClientBuilder.readTimeout( 30, TimeUnit.SECONDS );
        httpClientBuilder.writeTimeout( 30, TimeUnit.SECONDS );
        // Set half a minute connection timeout
        httpClientBuilder.connectTimeout( 30, TimeUnit.SECONDS );
        return httpClientBuilder;
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the <em>width</em> specific
     * logo image filename for a building.
     *
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the logo image should be cached.
     * @param width
     *            the logo image width.
     * @return a String representing the <strong>MD5</strong>-hashed filename.
     */
    public static String getLogoFileName( final long buildingID,
                                          final int width ) {
        // For example, building 42 at width 320 hashes "42_building.320.logo".
        return Utils.md5Hash( ((Long)buildingID).toString() + "_building." + width + ".logo" );
    }

    /**
     * Creates the cache directories, if necessary, for a building and returns the path
     * of the <em>width</em> specific logo image file within them.
     *
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the logo image should be cached.
     * @param width
     *            the logo image width.
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @return a String representing the path to the logo-image file.
     */
    public static String getLogoFilePath( final long buildingID,
                                          final int width,
                                          final Context context ) {
        // Every call creates the building's cache directories if they are missing.
        return getCacheDirectories( buildingID, context ).get( DataHub.DirectoryName.CUSTOMS ).getAbsolutePath() + File.separator + getLogoFileName( buildingID, width );
    }

    /**
     * Creates and returns a {@link File} object which points to the <em>
     * Building</em> specific CSS file.
     *
     * @param context
     *            an instance of the Dratetro {@link Context} object.
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the map-CSS file should be fetched.
     * @return the {@link File} object which represents the map-CSS file.
     */
    public static File getMapCSSFile( final Context context,
                                      final long buildingID ) throws IOException {
        final File dir = getCacheDirectories( buildingID, context ).get( DataHub.DirectoryName.MAPS );
        final File css = new File( dir.getAbsolutePath() + File.separator + getMapCSSFileName( buildingID ) );
        if( css.exists() && css.canRead() && css.canWrite() ) {
            return css;
        }
        // Attempt to create the file handle if it does not exist in the cache
        // directory
        if( !css.exists() ) {
            css.createNewFile();
            if( css.canRead() && css.canWrite() ) {
                return css;
            }
        }
        return null;
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the map-CSS filename for a specific <em>Building</em>.
     *
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the map CSS file can be retreived.
     * @return the String representing the map-CSS filename.
     */
    public static String getMapCSSFileName( final long buildingID ) {
        return Utils.md5Hash( ((Long)buildingID).toString() + ".css" );
    }

    /**
     * Gets the {@link File} object which represents a cached floor map image for a certain <em>Building</em>.
     *
     * @param c
     *            an instance of the Dratetro {@link Context} object.
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the floor map is represented by the returned {@literal File} object.
     * @param floor
     *            the floor which is represented by the <em>Building</em> in question.
     * @return the {@literal File} object which represents the map image.
     */
    public static File getMapFile( final Context c,
                                   final long buildingID,
                                   final int floor ) {
        final File bd = getCacheDirectories( buildingID, c ).get( DataHub.DirectoryName.MAPS );
        return new File( bd, getMapFileName( buildingID, floor ) );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the map image filename for a specific <em>Building</em>.
     *
     * @param buildingID
     *            the identifier of the <em>Building</em> for which the map image can be retrieved.
     * @param floor
     *            the floor which is represented by the <em>Building</em> in question.
     * @return the String representing the map image filename.
     */
    public static String getMapFileName( final long buildingID, final int floor ) {
        // For example, building 7 and floor -1 hash "7_-1.map".
        return Utils.md5Hash( buildingID + "_" + floor + ".map" );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the multi-route image filename for a route.
     *
     * @param routeID
     *            the identifier of the route for which the multi-route image can be retrieved.
     * @return the String representing the multi-route image filename.
     */
    public static String getMultiDestinationRouteImageFileName( final int routeID ) {
        return Utils.md5Hash( "multiroute_" + routeID );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the panorama image filename for a room.
     *
     * @param roomID
     *            the identifier of the room for which the panorama image can be retrieved.
     * @return the String representing the panorama image filename.
     */
    public static String getPanoramaImageFileName( final long roomID ) {
        return Utils.md5Hash( "panorama_" + roomID );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the thumbnail panorama image filename for a room.
     *
     * @param roomID
     *            the identifier of the room for which the panorama image can be retrieved.
     * @return the String representing the panorama thumbnail image filename.
     */
    public static String getPanoramaThumbImageFileName( final long roomID ) {
        return Utils.md5Hash( "panorama_thumb_" + roomID );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the quick search entry image filename for a certain searchterm.
     *
     * @param pTerm
     *            the searchterm for which the quick search image can be retrieved.
     * @return the String representing the quick search entry image filename.
     */
    public static String getQuickSearchImageFileName( final String pTerm ) {
        return Utils.md5Hash( "quicksearch_" + pTerm );
    }

    /**
     * Returns a <strong>MD5</strong>-hashed String which represents the room image filename for a room.
     *
     * @param roomID
     *            the identifier of the room for which the room image can be retrieved.
     * @return the String representing the room image filename.
     */
    public static String getRoomImageFileName( final long roomID ) {
        return Utils.md5Hash( "room_" + roomID );
    }

    /**
     * Writes a {@link InputStream} object to a byte array.
     *
     * @param is
     *            the input stream that should be parsed.
     * @return a byte array which contains the full input steam data.
     * @throws OutOfMemoryError
     *             if the {@link InputStream} is larger than the vm heap.
     * @throws IOException
     *             unspecified {@literal IOException}.
     */
    public static byte[] inputStreamToByteArray( final InputStream is ) throws IOException {
        // A null stream gives null, not an empty array. The stream is read to its end but not
        // closed.
        if( null == is ) {
            return null;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CacheUtils.copyStream( is, baos );
        final byte[] returnValue = baos.toByteArray();
        return returnValue;
    }

    /**
     * Merges the Content of two tables via given merge key.
     *
     * @throws IllegalArgumentException if Columns are not matching.
     */
    public static Cursor mergeCursorsOnKey( Cursor original, Cursor addition, String mergeKey ) throws IllegalArgumentException {
        // A null cursor returns the other one unchanged, but a null key is rejected first, even
        // when a cursor is null.
        if( mergeKey == null ) {
            throw new IllegalArgumentException( "MergeKey must not be null!" );
        }
        if( addition == null ) {
            return original;
        }
        if( original == null ) {
            return addition;
        }
        if( (addition.getColumnIndex( mergeKey ) == -1) || (original.getColumnIndex( mergeKey ) == -1) ) {
            throw new IllegalArgumentException( "Given mergekey is not contained in at least one of the given cursors!" );
        }
        //Every column of the addition cursor must be present in the original cursor
        for( String columnName : addition.getColumnNames() ) {
            if( original.getColumnIndex( columnName ) == -1 ) {
                throw new IllegalArgumentException( "Column names of given cursors are not matching!" );
            }
        }
        // Empty cursors short-circuit here, so the swap and scan below always see at least one row
        // on each side. Neither cursor is closed; the caller keeps ownership of both.
        if( addition.getCount() == 0 ) {
            return original;
        } else if( original.getCount() == 0 ) {
            return addition;
        }
        // The key index is taken from the addition cursor before any swap and is then used on both
        // cursors. The merge key must therefore sit at the same column position in both.
        int mergeKeyIndex = addition.getColumnIndex( mergeKey );
        addition.moveToFirst();
        original.moveToFirst();

        // When the original's first row has ondevice equal to 0, the two cursors swap roles. The
        // other cursor's rows then form the base and win every key collision. Only the first row
        // is inspected.
        if( (original.getColumnIndex( "ondevice" ) != -1) && (original.getInt( original.getColumnIndex( "ondevice" ) ) == 0) ) {
            Cursor temp = original;
            original = addition;
            addition = temp;
        }

        // cloneCursor leaves the original past its last row, so it is moved back before the scan.
        MatrixCursor mc = cloneCursor( original );
        original.moveToFirst();
        // For every addition row, the original is scanned from its first row until the keys match,
        // so the cost is rows(original) times rows(addition). Example: original keys {1,2} and
        // addition keys {2,3} give rows 1 and 2 from the original, then 3 from the addition.
        do {
            boolean found;
            do {
                found = false;
                // A NULL merge key in the addition row falls through to the default branch and
                // throws.
                switch( addition.getType( mergeKeyIndex ) ) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        if( addition.getLong( mergeKeyIndex ) == original.getLong( mergeKeyIndex ) ) {
                            found = true;
                        }
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        if( addition.getFloat( mergeKeyIndex ) == original.getFloat( mergeKeyIndex ) ) {
                            found = true;
                        }
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        if( addition.getString( mergeKeyIndex ).equals( original.getString( mergeKeyIndex ) ) ) {
                            found = true;
                        }
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        if( Arrays.equals( addition.getBlob( mergeKeyIndex ), original.getBlob( mergeKeyIndex ) ) ) {
                            found = true;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException( "Unknown column type" );
                    }
            } while( !found && original.moveToNext() );
            // The original is rewound so the next addition row is compared from its first row
            // again.
            original.moveToFirst();
            if( !found ) {
                // Unmatched rows are appended by position into a cursor shaped like the original.
                // Both cursors need the same column order and count, not just the same names.
                final Object[] columnValues = new Object[addition.getColumnCount()];
                for( int i = 0; i < addition.getColumnCount(); i++ ) {
                    switch( addition.getType( i ) ) {
                        case Cursor.FIELD_TYPE_BLOB:
                            columnValues[i] = addition.getBlob( i );
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            columnValues[i] = addition.getFloat( i );
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            columnValues[i] = addition.getLong( i );
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            columnValues[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            columnValues[i] = addition.getString( i );
                            break;
                        default:
                            throw new IllegalArgumentException( "Unknown column type" );
                    }
                }
                mc.addRow( columnValues );
            }
        } while( addition.moveToNext() );
        return mc;
    }

    /**
     * Stores a Base64 encoded string in a file.
     *
     * @param targetFile
     *            the file in which the {@literal String} will be stored.
     * @param base64String
     *            the Base64 encoded String which will be stored into the {@link File}.
     * @return the {@link File} representing the stored {@literal String}.
     */
    public static File storeInFS( final File targetFile, final String base64String ) throws FileSystemException {
        // Convert input string into stream and cache this to the filesystem
        try {
            final byte[] bytes = base64String.getBytes( new com.dratetro.app.android.dratetro.base.Utils().getUtf8OrIso88591Encoding( base64String ) );
            // Apply an on-the-fly base64 decoding
            try( InputStream is = new Base64InputStream( new ByteArrayInputStream( bytes ), Base64.DEFAULT ) ) {
                // FileOutputStream truncates an existing file on open. A failed decode or write
                // therefore leaves the target empty or partial.
                try( DataOutputStream fos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( targetFile ) ) ) ) {
                    try {
                        CacheUtils.copyStream( is, fos );
                        fos.flush();
                    } catch( final IOException e ) {
                        throw new FileSystemException( FileSystemException.Reason.WRITING_FAILED, e );
                    }
                } catch( final FileNotFoundException e ) {
                    throw new FileSystemException( FileSystemException.Reason.FILE_ACCESS_FAILED, e );
                }
            }
            return targetFile;
        } catch( final IOException | NullPointerException e ) {
            throw new FileSystemException( e );
        }
    }

}
