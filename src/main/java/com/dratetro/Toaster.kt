package com.dratetro

import android.content.Context
import android.widget.Toast

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

/**
 * Completable source that shows message as a long toast and completes; subscribe it on the main
 * thread.
 */
class Toaster(private val context: Context, private val message: String) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        emitter.onComplete()
    }
}
