/*
 * Handles the HTTP response for one category icon of one building. On success the image is stored
 * under the building's CUSTOMS cache directory. SVG bytes are written as received, while other
 * images are decoded, scaled to widthPx by heightPx and saved as PNG. A cache_poi_icon row with
 * type and path then replaces any earlier row for that category and building. A failed request
 * adds an ERROR row only if none exists. Success and error are both reported to the
 * ImageReceivedCallback together with this callback.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CategoryImageRetrofitCallback implements Callback<ResponseBody>, CancelableCallback {
    private final Context context;
    private final int widthPx;
    private final int heightPx;
    /**
     * Only stored and returned through the CancelableCallback methods; the response handlers here
     * do not read it.
     */
    private boolean canceled;
    private final Long buildingID;
    private final Integer category;
    private final ImageReceivedCallback imageCallback;

    public CategoryImageRetrofitCallback(Context context, Long buildingID,
                                         Integer category, int widthPx,
                                         int heightPx, ImageReceivedCallback callback) {
        this.canceled = false;
        this.context = context;
        this.buildingID = buildingID;
        this.category = category;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.imageCallback = callback;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        // Setting updated to NULL explicitly overrides the column default. CONFLICT_IGNORE leaves
        // any existing row for this category and building untouched.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = DataHub.getDataHub(context).getCacheDatabase().getWritableDatabase();

        values.putNull("image");
        values.putNull("updated");
        values.put("category_id", category);
        values.put("building_id", buildingID);
        values.put("type", PoiLoader.PoiImageType.ERROR.name());
        db.insertWithOnConflict("cache_poi_icon", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        imageCallback.onImage(PoiLoader.PoiImageType.ERROR, null, this);
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        // A non-success status reports ERROR without touching the database or the file system.
        if (!response.isSuccessful()) {
            imageCallback.onImage(PoiLoader.PoiImageType.ERROR, null, this);
            return;
        }
        String path;

        File cacheDirectory = CacheUtils.getCacheDirectories(buildingID, context)
                .get(DataHub.DirectoryName.CUSTOMS);

        // Named by the MD5 hash of buildingID, an underscore and category: building 12 and
        // category 5 hash "12_5". A new download for the same pair therefore overwrites the same
        // file.
        File file = new File(cacheDirectory, Utils.md5Hash(buildingID + "_" + category));
        String imageType = response.headers().get("content-type");

        // Opening the stream creates or truncates the file; try-with-resources closes it on every
        // path, including the early return.
        try (FileOutputStream poiIconStream = new FileOutputStream(file)) {
            SQLiteDatabase db = DataHub.getDataHub(context).getCacheDatabase().getWritableDatabase();
            ContentValues values = new ContentValues();
            Bitmap bitmap;

            path = file.getAbsolutePath();

            values.put("building_id", buildingID);
            values.put("image", path);
            values.put("category_id", category);

            PoiLoader.PoiImageType imageSpec = null;
            // The content type is compared exactly, so a value with parameters appended falls
            // through to the JPG branch. With an empty type nothing is written, and ERROR is
            // reported.
            if (!TextUtils.isEmpty(imageType)) {
                if ("image/svg+xml".equals(imageType)) {
                    imageSpec = PoiLoader.PoiImageType.SVG;
                    // bytes() reads the whole body into memory before writing it.
                    poiIconStream.write(response.body().bytes());
                } else {
                    if ("image/png".equals(imageType)) {
                        imageSpec = PoiLoader.PoiImageType.PNG;
                    } else {
                        // The stored type follows the content type, but the file written below is
                        // PNG either way, since the bitmap is re-encoded.
                        imageSpec = PoiLoader.PoiImageType.JPG;
                    }
                    InputStream inputStream = response.body().byteStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap == null) {
                        // An undecodable body becomes an IOException, so the catch reports ERROR
                        // and no row is written.
                        throw new IOException("Image could not be decoded");
                    }
                    bitmap = ImageUtils.scaleBitmap(bitmap, widthPx, heightPx);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, poiIconStream);
                }
                values.put("type", imageSpec.name());
            } else {
                imageCallback.onImage(PoiLoader.PoiImageType.ERROR, null, this);
                return;
            }

            // With the UNIQUE pair, CONFLICT_REPLACE swaps in the new row. Its updated column gets
            // the CURRENT_TIMESTAMP default because values does not set it.
            db.execSQL("CREATE TABLE IF NOT EXISTS cache_poi_icon ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "building_id INTEGER REFERENCES building(id) ON UPDATE CASCADE, "
                    + "category_id INTEGER REFERENCES categories(category_id) ON UPDATE CASCADE, "
                    + "type TEXT NOT NULL, "
                    + "updated DEFAULT CURRENT_TIMESTAMP, "
                    + "image TEXT, "
                    + "UNIQUE (category_id, building_id));");
            db.insertWithOnConflict("cache_poi_icon", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            imageCallback.onImage(imageSpec, path, this);
        } catch (IOException e) {
            // Write and decode failures end here and are reported as ERROR with a null path.
            imageCallback.onImage(PoiLoader.PoiImageType.ERROR, null, this);
        }
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * path is null whenever the type is ERROR; the originating callback is passed along, exposing
     * its canceled flag.
     */
    public interface ImageReceivedCallback {
        void onImage(PoiLoader.PoiImageType imageType, String path, CancelableCallback originalCallback);
    }
}
