package com.dratetro.app.android.dratetro.core

import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.cps.helper.LatLong

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

import timber.log.Timber

/**
 * Service that provides weather information for either a Guide or a Location.
 */
@Keep
class WeatherProvider(private val context: Context) {
    /**
     * Fetches weather data for a Guide.
     * @param observer Receives the [Backend.Weather] states. These states
     * define the weather condition at a particular given time.
     * @param guideID ID of the Guide.
     */
    fun loadGuideWeather(observer: Observer<Backend.Weather>, guideID: Int) {
        Timber.i("Loading weather for Guide $guideID.")
        // The request runs on the IO scheduler, and the observer receives results on a computation
        // thread, not on the caller's thread.
        Observable.create(WeatherBackendProvider(context, guideId = guideID)).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(observer)
    }


    /**
     * Fetches weather data for a combination of latitude and longitude.
     * @param observer Receives the [Backend.Weather] states. These states
     * define the weather condition at a particular given time.
     * @param location The pair of latitude and longitude describing the requested location.
     */
    fun loadLocationWeather(observer: Observer<Backend.Weather>, location: LatLong) {
        Timber.i("Loading weather for $location.")
        Observable.create(WeatherBackendProvider(context, location = location)).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(observer)
    }


    /**
     * Implementation of the [ObservedBackendProvider] that handles the actual communication with
     * the backend.
     */
    @VisibleForTesting
    class WeatherBackendProvider(context: Context, private val guideId: Int? = null, private val location: LatLong? = null) : ObservedBackendProvider<Backend.Weather>(context) {
        override val description = "weather data"

        /**
         * Adds the individual functions for the given communication types (Guide ID /
         * Location) to the [UnifiedBackendRequest.Builder].
         */
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
            // Each non-null parameter adds its own function. With both set, one request carries
            // both. With neither set, the builder is returned unchanged.
            guideId?.let { builder.add(UnifiedBackendRequest.GuideWeatherFunction(it)) }
            location?.let { builder.add(UnifiedBackendRequest.LocationWeatherFunction(it.latitude, it.longitude)) }

            return builder
        }

        /**
         * Passes every [Backend.Weather] returned for the guide and location weather functions
         * on to the observer.
         */
        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            // Both weather results are read whichever were requested. A result that is absent or
            // not a list is skipped through `as?`, and a null body emits nothing.
            listOf(UnifiedBackendRequest.Builder.Function.WEATHER_FOR_GUIDE, UnifiedBackendRequest.Builder.Function.WEATHER_AT_LOCATION).forEach { function ->
                (response.body()?.get(function) as? List<Backend.Weather>)?.forEach {
                    observer.onNext(it)
                }
            }
        }
    }
}
