package fr.bipi.tressence.base

import fr.bipi.tressence.common.filters.Filter
import fr.bipi.tressence.common.filters.NoFilter
import fr.bipi.tressence.common.filters.PriorityFilter
import timber.log.Timber

/**
 * Base class for a priority Timber Tree
 * @property priorityFilter [PriorityFilter] Filter to use for priority
 * @property filter [Filter] to use for the messages
 * @param priority [Int] the least priority to log
 * @param filter [Filter] to use for the messages
 * @see Timber
 */
open class PriorityTree @JvmOverloads constructor(
    priority: Int,
    filter: Filter = NoFilter.INSTANCE
) : Timber.DebugTree() {
    /**
     * Fixed at construction. Unlike filter, it has no setter.
     */
    val priorityFilter: PriorityFilter = PriorityFilter(priority)

    var filter: Filter = filter
        private set

    /**
     * The priority-only check uses an empty tag, so both filters still apply.
     */
    override fun isLoggable(priority: Int): Boolean {
        return isLoggable("", priority)
    }

    /**
     * Indicate if the current log should be skipped
     * @return `true` if the current log should be skipped
     */
    protected fun skipLog(priority: Int, tag: String?, message: String, t: Throwable?) = filter.skipLog(priority, tag, message, t)

    /**
     * Synchronized on this tree instance. It returns this so calls can be chained.
     */
    @Synchronized
    @Deprecated("Method for retro compatibility")
    fun withFilter(newFilter: Filter): PriorityTree {
        this.filter = newFilter
        return this
    }

    /**
     * A log passes only if both priorityFilter and filter accept it. filter is not consulted when
     * priorityFilter rejects.
     */
    public override fun isLoggable(tag: String?, priority: Int) = priorityFilter.isLoggable(priority, tag) && filter.isLoggable(priority, tag)
}
