// Stand-in for the Treessence logging library's formatter types (not served), written from the callers in fr.bipi.tressence.base.
package fr.bipi.tressence.common.formatter

/** Turns a log line into the text that is written. */
interface Formatter {
    fun format(priority: Int, tag: String?, message: String): String
}

/** Writes the message alone. */
class NoTagFormatter : Formatter {
    override fun format(priority: Int, tag: String?, message: String) = message

    companion object {
        @JvmField
        val INSTANCE = NoTagFormatter()
    }
}
