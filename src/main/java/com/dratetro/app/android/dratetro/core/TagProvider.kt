package com.dratetro.app.android.dratetro.core

import android.content.Context

import androidx.annotation.Keep

import com.dratetro.app.ConTag
import com.dratetro.app.Location
import com.dratetro.app.TagProcessor
import com.dratetro.app.TagResolver
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.contagtlivelocationsharing.model.responses.RequestSharedLocationResponse

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import kotlinx.serialization.InternalSerializationApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Turns QR code uris into usable tags.
 */
@InternalSerializationApi
@Keep
class TagProvider(private val resolvedCallback: OnTagResolved,
                  private val shareConfig: ShareProvider.CreationParameter? = null) : TagResolver {

    /**
     * Logs in with the configured API user and password. On failure or an unsuccessful body,
     * `block` is never called; only a network failure reports a null tag.
     */
    private fun apiLogin(activity: Context, block: (String) -> Unit) {
        val manager = DratetroManager.getInstance()!!

        UnifiedBackendRequest.Builder()
                .add(UnifiedBackendRequest.LoginFunction(manager.settingsProvider.configApiUser, manager.settingsProvider.configApiPassword))
                .call(activity, object : Callback<UnifiedBackendRequest.StrictResponse> {
                    override fun onResponse(call: Call<UnifiedBackendRequest.StrictResponse>, response: Response<UnifiedBackendRequest.StrictResponse>) {
                        // The body must be present and report success before the login results are
                        // read.
                        if (response.isSuccessful && response.body() != null && response.body()!!.isSuccessful()) {
                            (response.body()!![UnifiedBackendRequest.Builder.Function.LOGIN] as List<UnifiedBackendRequest.LoginFunction.Result>).forEach {
                                // The token is stored on the manager before the callback runs.
                                manager.setUserToken(it.userToken)
                                // `block` runs once per returned login result, so several results
                                // start several resolves.
                                block(it.userToken)
                            }
                        }
                    }

                    // A network failure is reported as a null tag.
                    override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
                        resolvedCallback.onTagResolved(null)
                    }
                })
    }

    /**
     * Takes an uri string and turns it into a tag. The work is being done by a [TagProcessor], that
     * redirects [Share] qr codes to this [TagResolver].
     * @param url The string that describes the uri.
     * @return A resolved, or unresolved, [ConTag].
     */
    @Keep
    fun processTagUri(url: String): ConTag {
        return TagProcessor.getTag(url, this)
    }

    /**
     * Resolving function in case of a [Share] that is handed over from the internal [TagProcessor].
     * This method creates its own [SingleObserver] that handles the [RequestSharedLocationResponse]
     * and turns it into a [ResolvedShare] in its [SingleObserver.onSuccess] block. This holds the
     * location that the share points to.
     *
     * @param tag The [Share] that needs to be further resolved.
     */
    override fun resolve(tag: ConTag.Share) {
        // Without a `shareConfig`, nothing is resolved and `onTagResolved` is never called.
        shareConfig?.let {
            if (it.token == null) {
                // Without a token, the code logs in first and resolves with a copy carrying the
                // new token. `shareConfig` itself keeps its null token, so each resolve logs in
                // again.
                apiLogin(shareConfig.context) { token ->
                    resolve(shareConfig.copy(token = token), tag)
                }
            } else {
                resolve(shareConfig, tag)
            }
        }

    }

    /**
     * Does the actual resolving of the [Share] tag value.
     * @param creationParameter Creation parameter for the [ShareProvider].
     * @param tag Share tag that contains the resolvable key.
     */
    private fun resolve(creationParameter: ShareProvider.CreationParameter, tag: ConTag.Share) {
        ShareProvider.getInstance(creationParameter).resolveSharedLocationOnce(object : SingleObserver<RequestSharedLocationResponse> {
            override fun onSuccess(response: RequestSharedLocationResponse) {
                // A missing floor becomes 0. A missing `root_tag` is reported as a null tag.
                val rootTag = response.location.root_tag
                if (rootTag == null) {
                    resolvedCallback.onTagResolved(null)
                    return
                }
                val share = ConTag.ResolvedShare(tag.key, ConTag.Standard(rootTag), Location(response.location.lat, response.location.lon, response.location.floor ?: 0))
                resolvedCallback.onTagResolved(share)
            }

            override fun onSubscribe(d: Disposable) {}

            override fun onError(e: Throwable) {
                // Any error is reported as a null tag.
                resolvedCallback.onTagResolved(null)
            }
        }, tag.key)
    }
}
