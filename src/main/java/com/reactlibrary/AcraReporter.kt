package com.reactlibrary

/**
 * Implemented by the application: sends a report of the app's state (with its log) to GitLab when
 * JS asks for it (DratetroCoreModule.sendLog).
 */
interface AcraReporter {
    fun reportToGitLab()
}
