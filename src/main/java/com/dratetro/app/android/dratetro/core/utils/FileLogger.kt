package com.dratetro.app.android.dratetro.core.utils

import android.content.Context
import java.io.File

/**
 * Write messages to a file
 * The file will be created if it doesn't exist
 *
 * @param context context used to locate the cache directory
 * @param fileName filename of the file to create/write messages to
 */
class FileLogger(context: Context, fileName: String = "app.log") {

    var logDirectory: File
    var logFile: File

    /**
     * The log directory sits under the external cache directory's parent, or inside the internal
     * cache directory when external storage is unavailable.
     */
    init {
        // create a File object for the parent directory
        logDirectory = File(context.externalCacheDir?.parent ?: context.cacheDir.absolutePath, "log")
        // create a File object for the output file
        logFile = File(logDirectory, fileName)
        // create log folder
        if (!logFile.exists()) {
            // The directory must exist first, or createNewFile throws IOException.
            logDirectory.mkdirs()
            logFile.createNewFile()
        }
    }

}
