// Stand-in for the Treessence logging library's formatter types (not served under this package), written from the callers in fr.draretor.tressence.base.
package fr.draretor.tressence.common.formatter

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
