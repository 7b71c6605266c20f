// Stand-in for the Treessence logging library's filter types (not served), written from the callers in fr.bipi.tressence.base.
package fr.bipi.tressence.common.filters

/** Decides whether a log line passes. */
interface Filter {
    /** `true` when the line must not be logged. */
    fun skipLog(priority: Int, tag: String?, message: String, t: Throwable?): Boolean

    fun isLoggable(priority: Int, tag: String?): Boolean
}

/** Lets every line pass. */
class NoFilter : Filter {
    override fun skipLog(priority: Int, tag: String?, message: String, t: Throwable?) = false

    override fun isLoggable(priority: Int, tag: String?) = true

    companion object {
        @JvmField
        val INSTANCE = NoFilter()
    }
}

/** Lets lines of [minPriority] and above pass. */
class PriorityFilter(private val minPriority: Int) : Filter {
    override fun skipLog(priority: Int, tag: String?, message: String, t: Throwable?) = !isLoggable(priority, tag)

    override fun isLoggable(priority: Int, tag: String?) = priority >= minPriority
}
