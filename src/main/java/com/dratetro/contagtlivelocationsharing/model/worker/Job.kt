/*
 * A single-method contract for a unit of work started through execute.
 */
package com.dratetro.contagtlivelocationsharing.model.worker

interface Job {
    fun execute()
}
