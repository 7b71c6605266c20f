/*
 * Saves an OkHttp response body to a file and reports the outcome through abstract hooks. The
 * target path is the request's String tag plus an extension taken from the content-type header.
 * Subclasses supply onSuccess, the HttpException overload and the IOException overload inherited
 * from Callback.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.os.Looper
import android.text.TextUtils
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.google.common.base.Preconditions
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import retrofit2.HttpException
import timber.log.Timber

abstract class FileDownloaderCallback : Callback {

    abstract fun onSuccess(call: Call, response: Response, path: String)

    abstract fun onFailure()

    abstract fun onFailure(call: Call, e: HttpException)

    @Suppress("BlockingMethodInNonBlockingContext")
    override fun onResponse(call: Call, response: Response) {
        // Writing the file blocks, so the main thread is rejected. A missing or empty tag fails
        // before any I/O.
        Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())
        Preconditions.checkArgument(!TextUtils.isEmpty(call.request().tag(String::class.java)),
                                    "Request must have a path defined as <String> tag.")

        val extension = Tables.Images.Format[response.headers()["content-type"]]
        // The fixed locale keeps the extension the same under any device locale. For example, tag
        // "/files/img1" with a format named JPEG gives "/files/img1.jpeg".
        val path = call.request().tag(String::class.java)!!.plus(".${extension.name.toLowerCase(Locale.ENGLISH)}")

        if (response.isSuccessful) {
            try {
                // A null body calls no callback at all. The file is overwritten, not appended, and
                // onSuccess runs only after the stream is closed.
                response.body()?.use { _body ->
                    FileOutputStream(path, false).use { stream -> stream.write(_body.bytes()) }
                    onSuccess(call, response, path)
                }
            } catch (error: IOException) {
                onFailure(call, error)
            }
        } else {
            Timber.w("Failed to download data (%s).", response.message())
            response.use {
                // Codes from 400 up become an HttpException that carries the body. Any other
                // unsuccessful code, such as a 3xx, is reported as an IOException.
                if (response.code() >= 400) {
                    onFailure(call, HttpException(retrofit2.Response.error<Any>(response.code(), response.body()!!)))
                } else {
                    onFailure(call, IOException("Unexpected response code ${response.code()}."))
                }
            }
        }
    }
}
