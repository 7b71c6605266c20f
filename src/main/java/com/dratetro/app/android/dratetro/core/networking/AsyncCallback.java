package com.dratetro.app.android.dratetro.core.networking;

import android.os.Looper;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback that passes successful backend responses to onSuccess and all others to onFailure.
 * Responses delivered on the main thread are handled on a new background thread.
 *
 * You should execute:<pre><code>
 * new AsyncCallback() {
 *	@Override
 *	protected void onSuccess(UnifiedBackendRequest.StrictResponse body) {
 *		if (body.containsKey("getLocationsByCodes")) {
 *			BackendFunctionResultMultipleLocations result = body.get("getLocationsByCodes");
 *		}
 *	}
 *
 *	@Override
 *   protected void onFailure(Response<UnifiedBackendRequest.StrictResponse> response) {
 *		if (BuildConfig.DEBUG) {
 *			Toast.makeText(getActivity(), "onFailure!", Toast.LENGTH_SHORT).show();
 *		}
 *	}
 * }
 * </code></pre>
 */
public abstract class AsyncCallback implements Callback<UnifiedBackendRequest.StrictResponse> {
	/**
	 * Called only when both the HTTP response and the backend's own success flag are positive.
	 */
	protected abstract void onSuccess(UnifiedBackendRequest.StrictResponse body);
	protected abstract void onFailure(Response<UnifiedBackendRequest.StrictResponse> response);

	/**
	 * Re-enters onResponse; when called from the spawned thread it takes the background branch.
	 */
	private void dispatchResponse(Call<UnifiedBackendRequest.StrictResponse> call, Response<UnifiedBackendRequest.StrictResponse> response) {
		onResponse(call, response);
	}

	@Override
	public void onResponse(@NonNull Call<UnifiedBackendRequest.StrictResponse> call, @NonNull Response<UnifiedBackendRequest.StrictResponse> response) {
		// On the main thread the response is handed to a new thread, so onSuccess and onFailure
		// always run off the UI thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// TODO: Check whether executing on a certain thread is really necessary or whether onSuccessListeners are treated equally for blocking and non-blocking execution
			// The current callback behavior is NOT DEFINED, so we might need to ensure asynchronous behavior
			new Thread(() -> dispatchResponse(call, response)).start();
		} else {
			// we are in a background thread, so either do your stuff here manually or re-schedule to the UI thread first
			if (response.isSuccessful() && response.body().isSuccessful()) {
				// Runs on the calling background thread; UI work must be posted back to the main
				// thread.
				onSuccess(response.body());
			} else {
				// Receives the raw response, covering HTTP errors and backend replies with success
				// false.
				onFailure(response);
			}
		}
	}
}
