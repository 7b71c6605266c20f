/*
 * Fetches GitLab issues labelled ACRA, optionally filtered by a search term, and emits them as an
 * array through an RxJava Maybe. subscribe builds a fresh GET request on each call, stores the
 * emitter and enqueues the request. OkHttp's onResponse or onFailure later completes the emitter.
 */
package com.dratetro

import androidx.annotation.VisibleForTesting

import com.google.gson.Gson

import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@VisibleForTesting
class GitLabIssueProvider(private val gitLabUrl: String, private val term: String? = null) : MaybeOnSubscribe<Array<GitLabIssueResponse>>, Callback {
    lateinit var observer: MaybeEmitter<Array<GitLabIssueResponse>>

    override fun onFailure(call: Call, e: IOException) {
        observer.tryOnError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is parsed as an issue array only for a successful status code.
        try {
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
            val issues: Array<GitLabIssueResponse>? = Gson().fromJson(response.body()?.string(), Array<GitLabIssueResponse>::class.java)
            // Gson returns null for a null or empty body, and that null becomes an error instead
            // of a success. Any exception raised in this block, including parse errors, goes to
            // tryOnError.
            observer.onSuccess(issues ?: throw IOException("Empty GitLab search response"))
        } catch (e: Exception) {
            observer.tryOnError(e)
        }
    }

    override fun subscribe(emitter: MaybeEmitter<Array<GitLabIssueResponse>>) {
        observer = emitter

        OkHttpClient()
            .newCall(
                Request.Builder()
                    .url("${gitLabUrl}projects/165/issues?labels=ACRA" + (term?.let { "&search=" + URLEncoder.encode(it, "UTF-8") } ?: ""))
                    .addHeader("PRIVATE-TOKEN", "<GITLAB_PRIVATE_TOKEN>")
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build()
            )
            .enqueue(this)
    }
}
