package com.dratetro.contagtlivelocationsharing.model.worker

/**
 * A unit of work started by execute, which returns no result.
 */
internal interface Job {
    fun execute()
}
