package com.dratetro.app.android.dratetro.core.cache;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.google.common.base.Preconditions;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DratetroLoader extends AsyncTaskLoader<LoaderResult> {

    private static final Logger logger = LoggerFactory.getLogger(DratetroLoader.class);

    private BroadcastReceiver receiver = null;
    private final BroadcastReceiver defaultReceiver = null;
    private LoaderResult lastResult = null;

    /**
     * The parametrisation arguments provided to the {@link DratetroLoader} constructor.
     */
    private final Bundle arguments;

    /**
     * Reference to the {@link CacheDatabaseHelper} object upon which queries should be executed.
     */
    protected final CacheDatabaseHelper databaseHelper;

    /**
     * {@link Bundle} key which is used to identify the backend request.
     */
    protected static final String KEY_BACKEND_REQUEST = "Backend Request";

    /**
     * {@link Bundle} key which is used to identify the {@link CacheLookupStrategy} to be used for cache lookup.
     * The integer which represents the corresponding {@link CacheLookupStrategy} is parsed by a call to {@link CacheLookupStrategy#get(int)}.
     */
    protected static final String KEY_CACHE_LOOKUP_STRATEGY = "CACHE LOOKUP STRATEGY";

    /**
     * {@link Bundle} key which is used to identify an extra SQL statement executed before the query.
     */
    protected static final String KEY_SQL_EXTRA_STATEMENT = "SQL Extra";

    /**
     * {@link Bundle} key which is used to identify the alternative SQL query arguments to be used.
     */
    protected static final String KEY_SQL_ALTERNATIVE_QUERY_ARGUMENTS = "SQL Alternative Arguments";

    /**
     * {@link Bundle} key which is used to identify the alternative SQL query without whereclause to be used.
     */
    protected static final String KEY_SQL_ALTERNATIVE_QUERY = "SQL Alternative";

    /**
     * {@link Bundle} key which is used to identify the SQL query without whereclause to be used.
     */
    protected static final String KEY_SQL_QUERY = "SQL";

    /**
     * {@link Bundle} key which is used to identify the SQL query arguments to be used.
     */
    protected static final String KEY_SQL_QUERY_ARGUMENTS = "SQL Arguments";

    /**
     * Name of the {@link Cursor} column which holds the image BLOB.
     */
    protected static final String IMAGE_COLUMN_NAME = "imageBlob";

    /**
     * Name of the {@link Cursor} column which holds the building identifier.
     */
    protected static final String BUILDING_ID_COLUMN_NAME = "buildingID";

    /**
     * This constructor creates a new {@link DratetroLoader} object and initializes all members to necessary parametrised values.
     * @param context a instance of the Dratetro {@link Context} object.
     * @param dbh an instance of the {@link CacheDatabaseHelper} object.
     * @param arguments a {@link Bundle} which is used as parametrisation variable container.
     */
    public DratetroLoader( final Context context, final CacheDatabaseHelper dbh, final Bundle arguments ) {

        super( context );
        this.databaseHelper = dbh;
        this.arguments = arguments;
    }

    /**
     * Queries the local cache database.
     * @return
     *         a new {@link Cursor} which contains the data which was retrieved from the cache database.
     *         If no cursor could be obtained an empty Cursor is returned
     */
    private Cursor queryCache() {
        Preconditions
                        .checkArgument( arguments.containsKey( KEY_SQL_QUERY ), "A SQL query must be provided in the bundle with the key '%s'", KEY_SQL_QUERY );
        Cursor c = null;
        final SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        try {
            if( arguments.containsKey( KEY_SQL_EXTRA_STATEMENT ) ) {
                // Execute the extra statement in its own transaction before the query.
                final String sql = arguments.getString( KEY_SQL_EXTRA_STATEMENT );
                // The extra statement runs in its own transaction. A failure is logged and rolled
                // back, and the main query still runs.
                db.beginTransaction();
                try {
                    db.execSQL( sql );
                    db.setTransactionSuccessful();
                } catch( final SQLiteException e ) {
                    logger.warn( "An error occurred while executing the extra SQL statement", e );
                } finally {
                    // endTransaction is only called while the database is open and this thread
                    // holds the transaction.
                    if( db.isOpen() && db.inTransaction() && db.isDbLockedByCurrentThread() ) {
                        db.endTransaction();
                    }
                }
            }
            final String sql = arguments.getString( KEY_SQL_QUERY );
            final String[] args = arguments.getStringArray( KEY_SQL_QUERY_ARGUMENTS );
            try {
                c = db.rawQuery( sql, args );
               }
               catch ( SQLiteException e ){
                 logger.trace("First query failed.");
               }
            // The alternative query runs only when its key is present and the first query failed
            // or returned no rows. If it throws, c keeps the first, empty cursor.
            if( arguments.containsKey( KEY_SQL_ALTERNATIVE_QUERY ) && ( c == null || c.getCount() == 0 ) )
                            {
                final String altSql = arguments.getString( KEY_SQL_ALTERNATIVE_QUERY );
                final String[] altArgs = arguments.getStringArray( KEY_SQL_ALTERNATIVE_QUERY_ARGUMENTS );
                logger.trace( "Executing alternative SQL statement '{}' with arguments '{}'.", altSql, altArgs );
                final Cursor altCursor = db.rawQuery( altSql, altArgs );
                if( c != null ) {
                    c.close();
                }
                c = altCursor;
            }
        } catch( final SQLiteException e ) {
            logger.info( "Error while querying database", e );
        }
        if ( c == null ){
          // Failure never yields null: an empty cursor with fixed columns is returned. These
          // include ondevice, which mergeCursorsOnKey inspects.
          return new MatrixCursor( new String[]{"_id", "name", "address", "distance", "ondevice", "roottag" });
        }
        return c;
    }

    /**
     * Placeholder for a download request for data corresponding to the specified cursor; currently only logs.
     * @param c
     *            Cursor which contains data to identify data that is fetched from backend.
     */
    private void issueDownloadRequest( final Cursor c ) {
        logger.trace( "Issuing other download request" );
    }

    /**
     * Getter method to fetch the {@link #arguments} Bundle to the caller.
     * @return the {@link #arguments} member object representing a {@link Bundle} instance.
     */
    public final Bundle getBundle() {
        return this.arguments;
    }

    @Override
    protected void onReset() {
        logger.info("DratetroLoader was reseted.");
        // Stop any loading underway
        this.onStopLoading();

        // Free any cached data
        final LoaderResult localLastResult = this.lastResult;
        if( null != localLastResult ) {
            this.releaseResult( localLastResult );
            this.lastResult = null;
        }

        // If there was a broadcast receiver registered, remove it.
        if( null != this.receiver ) {
            Broadcast.unregisterReceiver( this.getContext(), this.receiver );
            this.receiver = null;
        }
    }

    @Override
    protected void onStartLoading() {
        final LoaderResult localLastResult = this.lastResult;
        if( null != localLastResult ) {
            this.deliverResult( localLastResult );
        }

        // The cached result is delivered first. A reload follows only when content changed or
        // nothing was loaded yet; takeContentChanged also clears the flag.
        if( (this.takeContentChanged() || (null == this.lastResult)) ) {
            this.forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
        // Since onReset calls this method, a reset also unregisters the DataHub callback stored
        // under "callbackID".
        if( (null != this.arguments) && this.arguments.containsKey( "callbackID" ) ) {
            final int callbackID = this.arguments.getInt( "callbackID" );
            DataHub.getDataHub( this.getContext() ).unregisterCallback( callbackID );
            logger.info( "DataHubCallback was unregistered with ID {}.", callbackID );
        }
    }

    @Override
    public void deliverResult( final LoaderResult data ) {
        logger.trace( "Delivering result" );
        final LoaderResult oldResult = this.lastResult;
        // The new result is stored before delivery, so a later onStartLoading can redeliver it.
        // The old one is released only if it is a different object, so the result just delivered
        // is never released.
        this.lastResult = data;

        if( this.isStarted() ) {
            super.deliverResult( data );
        } else if( isReset() ) {
            this.releaseResult( data );
        }

        if( (null != oldResult) && (oldResult != data) ) {
            this.releaseResult( oldResult );
        }
    }

    @Override
    public LoaderResult loadInBackground() {
        // Missing strategy or SQL keys fail with IllegalArgumentException on the loader thread.
        Preconditions.checkArgument( this.arguments.containsKey( KEY_CACHE_LOOKUP_STRATEGY ), "A cache lookup strategy (index) must be defined in the bundle." );
        final Cursor cachedCursor;
        // The cache lookup strategy determines whether only the cache
        // should be queried, if a query should be sent in any case or
        // only if some conditions are fullfilled.
        final CacheLookupStrategy cacheLookupStrategy = CacheLookupStrategy.get( this.arguments.getInt( KEY_CACHE_LOOKUP_STRATEGY ) );
        logger.debug( "Loading data (strategy {})", cacheLookupStrategy );
        switch( cacheLookupStrategy ) {
            case CACHE_ONLY:
                cachedCursor = this.queryCache();
                break;
            case CACHE_MERGE_API:
                logger.trace( "Merging local and remote results" );
                cachedCursor = this.queryCache();
                this.issueDownloadRequest( cachedCursor );
                break;
            case CACHE_OPTIONAL_API:
                logger.trace( "Querying local database" );
                cachedCursor = this.queryCache();
                // queryCache never returns null, so only an empty cursor triggers the download
                // request here.
                if( (null == cachedCursor) || (cachedCursor.getCount() <= 0) ) {
                    logger.trace( "Cache result is empty, falling back to download request." );
                    this.issueDownloadRequest( cachedCursor );
                }
                break;
            // This strategy neither queries the cache nor downloads; the result holds a null
            // cursor.
            case FILESYSTEM_OPTIONAL_API:
                logger.trace( "Querying local filesystem" );
                logger.trace( "Building image not found locally, falling back to download request." );
                cachedCursor = null;
                break;
            default:
                logger.warn( "Unknown cache lookup strategy <{}> defined, doing nothing", cacheLookupStrategy );
                cachedCursor = null;
                break;
        }

        return new LoaderResult( null, cachedCursor );
    }

    @Override
    public void onCanceled( final LoaderResult data ) {
        logger.debug( "Canceling load" );
        super.onCanceled( data );
        this.releaseResult( data );
    }

    /**
     * Releases the resources associated with the given data: its cursor is closed.
     * The data need not be in the started state at this time.
     *
     * @param data data object previously created by loadInBackground
     */
    private void releaseResult( final LoaderResult data ) {
        if( (null != data) && (null != data.getData()) && !data.getData().isClosed() ) {
            data.getData().close();
        }
    }

    public enum CacheLookupStrategy {
        /**
         * Return only non-<i>null</i> objects or cached objects, the
         * backend must never be queried.
         */
        CACHE_ONLY,

        /**
         * Return non-<i>null</i> objects if the cache was queried, if the cache
         * container is empty, query the backend.
         */
        CACHE_OPTIONAL_API,

        /**
         * Return a container of non-<i>null</i> objects in the cache and those
         * from the backend.
         */
        CACHE_MERGE_API,

        /**
         * Return a container of non-<i>null</i> objects in the cache and
         * download content from the backend which is not cached.
         */
        FILESYSTEM_OPTIONAL_API;

        /**
         * The strategy travels in the bundle as its ordinal, so reordering the constants changes
         * the meaning of stored values. An index outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static CacheLookupStrategy get( final int ordinal ) {
            logger.trace( "Getting cache lookup strategy for index {}", ordinal );
            return values()[ordinal];
        }
    }

    /**
     * Notification interface which allows instances from other classes to register to {@code DratetroLoader} objects.
     */
    public static interface BackendResponseNotification {

        /**
         * Notification which should be issued after executing a backend request.
         */
        public void onBackendResponse();

    }

    private static final class TagScannedBroadcastReceiver extends BroadcastReceiver {

        private DratetroLoader loader;

        @Override
        public void onReceive( final Context context, final Intent intent ) {
          logger.trace("Received broadcast, updating Loader");
          // The loader id is read from the bundle under "dratetro.loader.id". Only the rooms and
          // categories loaders read the BuildingChanged extra, which defaults to true.
          final DataHub.Loaders id = DataHub.Loaders.get( loader.getBundle().getInt( "dratetro.loader.id" ) );
          switch( id ) {
            case ROOMSLOADER:
            case CATEGORYLOADER:
              intent.getBooleanExtra( "BuildingChanged", true );
              break;
            default:
              break;
          }
        }

    }

}
