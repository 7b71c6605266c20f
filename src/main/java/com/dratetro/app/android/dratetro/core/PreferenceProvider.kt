/*
 * Reads, lists and writes app preferences through RxJava. The Preferences work runs on an io
 * thread, and results are delivered to the caller's observer on a computation thread. Looking up
 * an unknown key fails with IllegalArgumentException. PreferencesProvider assembles the full
 * settings list as ordered sections, with some entries shown only when a configured feature is
 * enabled. Each method subscribes immediately, so the work starts as soon as it is called.
 */
package com.dratetro.app.android.dratetro.core

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Provides access to [Preferences].
 */
@Keep
class PreferenceProvider(
    private val context: Context
) {
    @Keep
    @SuppressLint("CheckResult")
    fun loadPreference(observer: SingleObserver<Frontend.Preference>, key: String) {
        Timber.i("Loading preference for $key.")
        // Preferences.get returning null for the key becomes an IllegalArgumentException delivered
        // to onError instead of a success.
        Single.create<Frontend.Preference> { source ->
            val preferenceValue = Preferences.get(context, key)
            if (preferenceValue == null)
                source.onError(IllegalArgumentException("No such preference $key"))
            else
                source.onSuccess(Frontend.Preference(preferenceValue, context))
        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(observer)
    }

    @Keep
    @SuppressLint("CheckResult")
    fun loadPreferences(observer: SingleObserver<List<Frontend.PreferenceSection>>) {
        Timber.i("Loading all preferences.")
        // All sections are built in one pass and delivered as a single list.
        Single.create(PreferencesProvider(context))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(observer)
    }

    @Keep
    @SuppressLint("CheckResult")
    fun writePreferences(observer: CompletableObserver, key: String, value: Any?) {
        Timber.i("Writing $value to $key preference.")
        Completable.fromAction {
            // The elvis throws whenever the chain yields null, which covers an unknown key. The
            // thrown exception reaches the observer's onError through fromAction.
            Preferences.get(context, key)?.setValue(context, value) ?: throw IllegalArgumentException(
                "No such preference $key"
            )
        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(observer)
    }

    @VisibleForTesting
    class PreferencesProvider(
        private val context: Context
    ) : SingleOnSubscribe<List<Frontend.PreferenceSection>> {
        /**
         * Sections follow the insertion order of the map below: navigation, accessibility, data
         * consumption, then data protection.
         */
        override fun subscribe(observer: SingleEmitter<List<Frontend.PreferenceSection>>) {
            val allPreferences = ArrayList<Frontend.PreferenceSection>()

            val accessibilityTitle = context.getString(R.string.preference_section_accessibility)
            // listOfNotNull drops the easy-language entry when the configuration lacks
            // Feature.EASY_LANGUAGE, so that section then has two entries.
            val accessibilityEntries = listOfNotNull(
                Preferences.ACCESSIBILITY_LANGUAGE.takeIf { DratetroManager.getInstance().configuration.features.contains(Feature.EASY_LANGUAGE) },
                Preferences.ACCESSIBILITY_NOTIFICATIONS,
                Preferences.ACCESSIBILITY_ROUTING
            )

            val dataProtectionTitle = context.getString(R.string.preference_section_data_protection)
            val dataProtectionEntries = listOfNotNull(
                Preferences.STATISTICS_POSITION,
                Preferences.STATISTICS_USAGE,
                Preferences.STATISTICS_UUID,
                Preferences.STATISTICS_WIFI,
                Preferences.CRASH_REPORTING.takeIf {
                    // Crash reporting appears only when the configuration contains
                    // Feature.CRASH_REPORTING; otherwise the data-protection section has four
                    // entries.
                    DratetroManager.getInstance().configuration.features.contains(Feature.CRASH_REPORTING)
                }
            )
            
            // Keys are localized titles. If two titles resolve to the same string, the later list
            // replaces the earlier one and only one section remains.
            val preferencesMapping = mapOf(
                context.getString(R.string.preference_section_navigation) to listOf(
                    Preferences.POSITIONING_BLE,
                    Preferences.POSITIONING_GNSS,
                    Preferences.POSITIONING_STEP,
                    Preferences.CONTENT_NOTIFICATION,
                    Preferences.MAP_TILT
                ),
                accessibilityTitle to accessibilityEntries,
                context.getString(R.string.preference_section_data_consumption) to listOf(
                    Preferences.MAP_OSM,
                    Preferences.CONTENT_AUDIO_STREAM
                ),
                dataProtectionTitle to dataProtectionEntries
            )

            preferencesMapping.forEach { (sectionName, preferenceValues) ->
                val preferenceSection = Frontend.PreferenceSection(
                    name = sectionName,
                    data = preferenceValues.map {
                        Frontend.Preference(it, context)
                    }
                )
                allPreferences.add(preferenceSection)
            }

            // Never signals an error itself; an exception thrown while building, for example by a
            // resource lookup, reaches the observer through Single.create.
            observer.onSuccess(allPreferences)
        }
    }
}
