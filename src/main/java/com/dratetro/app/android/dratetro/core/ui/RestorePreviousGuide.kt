/*
 * Observes a guide load. On success it reports the supplied tag, if one was given. On failure it
 * marks the failed id invalid, then opens the restore id once. The retry's observer has no restore
 * id, so a second failure stops there.
 */
package com.dratetro.app.android.dratetro.core.ui

import android.content.Context
import android.net.Uri
import com.dratetro.app.ConTag
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.OnTagResolved
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import timber.log.Timber

/**
 * On failure, reports the failedTagId tag as invalid, then retries once with restoreTagId.
 */
internal class RestorePreviousGuide(
    private val context: Context,
    private val restoreTagId: String?,
    private val failedTagId: String,
    private val tagResolved: OnTagResolved,
    private val tag: ConTag? = null
) : SimpleObserver<Frontend.Guide>() {
    override fun onNext(value: Frontend.Guide) {
        tag?.let{ tagResolved.onTagResolved(it) }
    }
    override fun onError(e: Throwable) {
        tagResolved.onTagResolved(ConTag.Invalid(failedTagId))
        restoreTagId?.let {
            Timber.w(e, "Failed to open Guide for '%s', falling back to '%s'", failedTagId, restoreTagId)
            DratetroManager.getInstance().openGuide(
                Uri.parse(restoreTagId.takeIf { it.startsWith("http://cn.gt/") } ?: "http://cn.gt/$it"),
                RestorePreviousGuide(context, null, it, tagResolved),
                null
            )
        }
    }
}
