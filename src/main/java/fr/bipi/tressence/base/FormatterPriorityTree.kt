package fr.bipi.tressence.base

import fr.bipi.tressence.common.filters.Filter
import fr.bipi.tressence.common.filters.NoFilter
import fr.bipi.tressence.common.formatter.Formatter
import fr.bipi.tressence.common.formatter.NoTagFormatter

/**
 * A [PriorityTree] combined with a [Formatter]. It also implements [withFormatter] which allows to set a different [Formatter]
 * @property formatter Formatter to use for the messages
 * @param priority [Int] the least priority to log
 * @param filter [Filter] to use for the messages
 * @param formatter [Formatter] to use for the messages
 */
open class FormatterPriorityTree @JvmOverloads constructor(
    priority: Int,
    filter: Filter = NoFilter.INSTANCE,
    formatter: Formatter = NoTagFormatter.INSTANCE
) : PriorityTree(priority, filter) {

    /**
     * Only withFormatter can replace the formatter after construction.
     */
    var formatter: Formatter = formatter
        private set

    protected fun format(priority: Int, tag: String?, message: String): String {
        return formatter.format(priority, tag, message)
    }

    /**
     * DebugTree receives the formatted message. The tag and throwable are passed on unchanged.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, format(priority, tag, message), t)
    }

    /**
     * Synchronized on this tree instance. It returns this so calls can be chained.
     */
    @Synchronized
    @Deprecated("Method for retro compatibility")
    fun withFormatter(newFormatter: Formatter): FormatterPriorityTree {
        this.formatter = newFormatter
        return this
    }
}
