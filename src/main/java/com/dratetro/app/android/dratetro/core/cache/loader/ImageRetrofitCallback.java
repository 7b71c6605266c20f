/*
 * Downloads one image for a tag, stores it under the guide's CUSTOMS cache directory, records it
 * in the cache_tag_icon table, and then reports the outcome to the subclass through onFileWritten
 * or onFileFailure. An SVG body is written as the raw bytes of the response string. Any other
 * content type is first Base64-decoded and then gunzipped before it is written. Every failure path
 * ends in onFileFailure: a transport error, an unsuccessful reply, a missing content type, or an
 * exception while writing. After an exception the file is deleted. The canceled flag is only
 * stored and read here, so callers must set and check it themselves.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.model.JsonResponse;
import com.dratetro.app.android.dratetro.core.interfaces.UUIDProvider;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;

import net.sqlcipher.database.SQLiteDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ImageRetrofitCallback implements Callback<JsonResponse<String>>, CancelableCallback {
    private final Context context;
    /**
     * Picks the cache directory and is also the key passed to the UUID provider to name the file.
     */
    private final Long guideID;
    private final UUIDProvider uuidProvider;
    /**
     * Becomes the _id of the cache_tag_icon row that links this tag to the written file.
     */
    private final String tagID;

    private boolean canceled = false;

    protected ImageRetrofitCallback(Context context, Long guideID,
                                    String tagID, UUIDProvider uuidProvider) {
        this.context = context;
        this.guideID = guideID;
        this.tagID = tagID;
        this.uuidProvider = uuidProvider;
    }

    @NonNull
    private File getCustomsFile() {
        File imagesDir = CacheUtils.getCacheDirectories(guideID, context).get(DataHub.DirectoryName.CUSTOMS);

        return new File(imagesDir, uuidProvider.getUUID(guideID));
    }

    public String getTagID() {
        return tagID;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void onFailure(@NonNull Call<JsonResponse<String>> call, @NonNull Throwable t) {
        // Transport failures are passed on to onFileFailure.
        onFileFailure(call, t, this);
    }

    @Override
    public void onResponse(@NonNull Call<JsonResponse<String>> call, @NonNull Response<JsonResponse<String>> response) {
        // This fails when the HTTP status is not 2xx or when the body's own success flag is false.
        // Unlike the other failure paths, it passes null rather than this as the callback
        // argument.
        if (!response.isSuccessful() || !response.body().isSuccess()) {
            onFileFailure(call, new Throwable("Unsuccessful backend response"), null);
            return;
        }

        File customFile = getCustomsFile();
        String contentType = response.headers().get("content-type");

        try (FileOutputStream outputStream = new FileOutputStream(customFile)) {
            String filePath = customFile.getAbsolutePath();
            PoiLoader.PoiImageType imageType;

            if (TextUtils.isEmpty(contentType)) {
                onFileFailure(call, new Throwable("No backend response"), this);
                return;
            }

            byte[] base64 = response.body().getResponse().getBytes();

            // The header must match exactly, so a value with parameters such as "image/svg+xml;
            // charset=utf-8" falls into the Base64 and gzip branch.
            if ("image/svg+xml".equals(contentType)) {
                imageType = PoiLoader.PoiImageType.SVG;

                outputStream.write(base64);
            } else {
                if ("image/png".equals(contentType)) {
                    imageType = PoiLoader.PoiImageType.PNG;
                } else {
                    // Any content type other than exactly "image/svg+xml" or "image/png" is
                    // recorded as JPG.
                    imageType = PoiLoader.PoiImageType.JPG;
                }

                // The response string is Base64 text of gzip-compressed image bytes. It is decoded
                // in memory and decompressed straight into the output file.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT));

                GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);

                ByteStreams.copy(gzipInputStream, outputStream);

                gzipInputStream.close();
                byteArrayInputStream.close();
            }

            SQLiteDatabase writableDatabase = DataHub.getDataHub(context).getCacheDatabase().getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("_id", tagID);
            values.put("path", filePath);
            // The enum constant name is stored, for example "PNG", so readers can turn it back
            // with PoiImageType.valueOf.
            values.put("type", imageType.name());

            writableDatabase.insert("cache_tag_icon", null, values);

            // This runs inside the try block, so an exception thrown by the subclass here is
            // caught below: the file is deleted and onFileFailure follows.
            onFileWritten(context, imageType, filePath, this);
        } catch (Exception exception) {
            // Removes the partly written or unrecorded file so no incomplete image stays in the
            // cache directory.
            customFile.delete();
            onFileFailure(call, exception, this);
        }
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * cancelableCallback is this instance, or null when the backend reply was unsuccessful.
     */
    protected abstract void onFileFailure(@NonNull Call<JsonResponse<String>> call,
                                          @NonNull Throwable throwable, ImageRetrofitCallback cancelableCallback);

    /**
     * filePath is the absolute path of the file that was just written and recorded.
     */
    protected abstract void onFileWritten(Context context, PoiLoader.PoiImageType imageType, String filePath,
                                          ImageRetrofitCallback cancelableCallback);
}
