package com.dratetro.app.android.dratetro.core.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.util.Consumer
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * A Picasso target which simplifies in that
 *   - it doesn't do anything in onPrepareLoad
 *   - onBitmapLoaded and onBitmapFailed delegate to passed-in consumers
 */
class SimplePicassoTarget @JvmOverloads constructor(private val successCallback: Consumer<Bitmap>,
                          private val errorCallback: Consumer<Drawable>? = null): Target {
    /**
     * Without errorCallback, a failure reaches successCallback with a null bitmap, so that
     * consumer must accept null.
     */
    override fun onBitmapFailed(drawable: Drawable) {
        errorCallback?.accept(drawable) ?: successCallback.accept(null)
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
        "Successfully loaded bitmap from $from"
        successCallback.accept(bitmap)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

}
