/*
 * Retrofit endpoint that posts a request as a JSON body to unified.php and parses the reply as a
 * StrictResponse.
 */
package com.dratetro.app.android.dratetro.core.networking;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Keep stops code shrinking from removing this interface, which Retrofit only reaches by
 * reflection.
 */
@Keep
interface API {
	@POST("unified.php")
	@Headers({
					"Content-Type: application/json",
					"Accept-Charset: UTF-8",
					"User-Agent: Dratetro Android App core "
	})
	Call<UnifiedBackendRequest.StrictResponse> call(@Body UnifiedBackendRequest req);
}
