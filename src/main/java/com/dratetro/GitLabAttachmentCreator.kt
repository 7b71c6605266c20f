/*
 * Uploads a local file to GitLab as a multipart form and emits the parsed upload response as an
 * RxJava Single. The request is built once in the constructor. Each subscribe stores the emitter
 * and enqueues the call on a new OkHttpClient, and OkHttp's onResponse or onFailure callback later
 * completes that emitter.
 */
package com.dratetro

import androidx.annotation.VisibleForTesting

import com.google.gson.Gson

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

@VisibleForTesting
class GitLabAttachmentCreator(gitLabUrl: String, file: File, name: String = file.name) : SingleOnSubscribe<GitLabAttachmentResponse>, Callback {
    /**
     * Holds the emitter from the most recent subscribe. It is assigned before the call is enqueued
     * so the asynchronous callbacks can read it.
     */
    private lateinit var emitter: SingleEmitter<GitLabAttachmentResponse>
    private val request = Request.Builder()
        .url("${gitLabUrl}projects/165/uploads")
        .addHeader("PRIVATE-TOKEN", "<GITLAB_PRIVATE_TOKEN>")
        .addHeader("Content-Type", "application/json")
        .post(
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(null, file))
                .build()
        )
        .build()

    override fun onFailure(call: Call, e: IOException) {
        emitter.tryOnError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            emitter.onSuccess(Gson().fromJson(response.body()?.string(), GitLabAttachmentResponse::class.java))
        } else {
            emitter.tryOnError(IOException("GitLab error ${response.code()}", Throwable(response.body()?.string())))
        }
    }

    override fun subscribe(emitter: SingleEmitter<GitLabAttachmentResponse>) {
        this.emitter = emitter

        OkHttpClient()
            .newCall(request)
            .enqueue(this)
    }
}
