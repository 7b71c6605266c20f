/*
 * Appends timestamped error lines to the file that FileLogger sets up.
 */
package com.dratetro.app.android.dratetro.core.utils

import android.content.Context
import org.threeten.bp.Instant
import java.io.IOException

class FileLog {
    companion object {
        lateinit var context: Context
        /**
         * Created on first use from context, so context must be assigned before error is first
         * called.
         */
        val logger by lazy { FileLogger(context) }

        @Throws(IOException::class)
        fun error(tag: String, message: String) {
            with(logger) {
                logFile.appendText("${Instant.now()} E/$tag: $message\n")
            }
        }
    }
}
