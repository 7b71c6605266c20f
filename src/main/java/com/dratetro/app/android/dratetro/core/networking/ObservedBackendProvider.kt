package com.dratetro.app.android.dratetro.core.networking

import android.content.Context
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Sends a unified backend request when subscribed and reports the outcome to the emitter:
 * completion on success, an error otherwise.
 */
abstract class ObservedBackendProvider<T>(internal val context: Context) : ObservableOnSubscribe<T>, Callback<UnifiedBackendRequest.StrictResponse> {

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    lateinit var observer: ObservableEmitter<T>

    /**
     * Calls given [block] with the correspondent unchecked value from the backend response.
     *
     * @receiver The backend response.
     * @param function The target function the response value is wanted from.
     * @param `block` The function to call with the (cast) response value.
     */
    inline fun <reified T : List<BackendFunctionResult>> UnifiedBackendRequest.StrictResponse.apply(
        function: UnifiedBackendRequest.Builder.Function,
        block: (T).() -> Unit
    ) {
        get(function).let { if (it is T) block(it) }
    }

    /**
     * Called when the request could not be executed or its response could not be processed.
     */
    override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
        Timber.w(t, "Error while querying ('%s') backend for \"%s\"", call.request().url(), description)
        // tryOnError does not throw if the emitter is already disposed.
        observer.tryOnError(t)
    }

    override fun onResponse(call: Call<UnifiedBackendRequest.StrictResponse>,
                            response: Response<UnifiedBackendRequest.StrictResponse>) {
        // Throws IllegalArgumentException when called on the main thread.
        require(Looper.getMainLooper().thread != Thread.currentThread())
        when {
            !response.isSuccessful -> {
                val errorBody = response.errorBody()
                Timber.e("Backend responded negatively (HTTP %d) – '%s'", response.code(), errorBody?.string())
                // HTTP-level failures carry the status code as Errors.ApiError. API-level failures
                // below use Backend.ApiError instead.
                observer.tryOnError(Errors.ApiError(response.code(), response.message()))
            }
            response.body()?.isSuccessful == true -> {
                onSuccess(response)
                // onSuccess runs before completion, so anything it emits reaches the observer
                // first.
                observer.onComplete()
            }
            else -> {
                val body = response.body() ?: run {
                    Timber.w("Backend responded without a usable body (HTTP %d)", response.code())
                    observer.tryOnError(IllegalStateException("Backend response body is missing"))
                    return
                }

                Timber.w("Backend responded negatively (API %d – %s)", body.code, body.message)
                // Goes through the overridable onFailure, so a subclass may handle an API-level
                // failure differently from the default error signal.
                onFailure(body)
            }
        }
    }

    /**
     * Performs the actual download of the specified data.
     */
    override fun subscribe(emitter: ObservableEmitter<T>) {
        require(Looper.getMainLooper().thread != Thread.currentThread())
        Timber.v("Querying backend.")
        // Stored before the request is sent, because every callback reports through it.
        observer = emitter
        addBackendFunctions(UnifiedBackendRequest.Builder()).call(context, this)
    }

    /**
     * Adds the supplied list of backend functions to given builder.
     */
    protected abstract fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder

    /**
     * A description of the queried data, used for logging purposes.
     */
    protected abstract val description: String

    /**
     * Called when the backend returned unchecked values.
     */
    protected abstract fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>)

    /**
     * Signals a [Backend.ApiError] corresponding to the negative response of the unified request to the observer.
     */
    open fun onFailure(negativeResponse: UnifiedBackendRequest.StrictResponse): Boolean {
        return observer.tryOnError(Backend.ApiError(negativeResponse.code, negativeResponse.message))
    }
}
