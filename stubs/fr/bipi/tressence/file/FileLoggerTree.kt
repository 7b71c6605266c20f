// Stand-in for the Treessence logging library's file tree (fr.bipi.tressence.file.FileLoggerTree, not served), with only what the app calls: a tree writing log lines to a file and getFileName.
package fr.bipi.tressence.file

import android.util.Log

import fr.bipi.tressence.base.FormatterPriorityTree
import fr.bipi.tressence.common.filters.Filter
import fr.bipi.tressence.common.filters.NoFilter
import fr.bipi.tressence.common.formatter.Formatter
import fr.bipi.tressence.common.formatter.NoTagFormatter

import java.io.File
import java.io.FileWriter

/**
 * Timber tree that appends each log line (as the formatter gives it) to the file [fileName] in
 * [directory], which is created when missing. It writes one file, with no rotation.
 */
class FileLoggerTree @JvmOverloads constructor(
    private val directory: String,
    private val fileName: String,
    priority: Int = Log.VERBOSE,
    filter: Filter = NoFilter.INSTANCE,
    formatter: Formatter = NoTagFormatter.INSTANCE
) : FormatterPriorityTree(priority, filter, formatter) {

    /** Path of log file number [i], number 0 being the one written now. */
    fun getFileName(i: Int): String = File(directory, if (i == 0) fileName else "$fileName.$i").path

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (skipLog(priority, tag, message, t)) return
        val file = File(getFileName(0))
        file.parentFile?.mkdirs()
        FileWriter(file, true).use { it.write(format(priority, tag, message) + "\n") }
    }
}
