/*
 * Base for GitLab issue calls that emit a single issue iid as a Single. Subclasses supply the
 * request. subscribe stores the emitter and then enqueues the request asynchronously, and the
 * OkHttp callbacks complete the emitter.
 */
package com.dratetro

import com.google.gson.Gson

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

abstract class GitLabIssueManager : SingleOnSubscribe<Number>, Callback {
    lateinit var emitter: SingleEmitter<Number>

    // Request sent to GitLab when subscribed; the response carries the issue's iid
    abstract fun buildRequest(): Request

    override fun onFailure(call: Call, e: IOException) {
        emitter.tryOnError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // A successful body is parsed as one GitLabIssueResponse, and only its iid is emitted.
            emitter.onSuccess(Gson().fromJson(response.body()?.string(), GitLabIssueResponse::class.java).iid!!)
        } else {
            // A non-2xx status fails with the status code in the message and the response body
            // text as the cause's message.
            emitter.tryOnError(IOException("GitLab error ${response.code()}", Throwable(response.body()?.string())))
        }
    }

    override fun subscribe(emitter: SingleEmitter<Number>) {
        this.emitter = emitter
        OkHttpClient().newCall(buildRequest()).enqueue(this)
    }
}
