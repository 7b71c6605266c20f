/*
 * Holds the media references for an audio event. At construction, the audio and additional URIs
 * are upgraded to the https scheme when they contain the checked content host. All other values
 * are stored as given and exposed through getters.
 */
package com.dratetro.cps.proximity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratetro.cps.interfaces.ProximityEventData;

/**
 * The Audio ProximityEventData
 */
public class AudioProximityEventData implements ProximityEventData<String, String> {

	/********************************************************************
	 * Variables
	 *******************************************************************/
	private final String data;
	private final String additionalUri;
	private final String fallbackData;
	private final String name;
    private final Uri synthesizeTextFile;
    private final String imageUri;

	/********************************************************************
	 * Constructors + Initialisers
	 *******************************************************************/
	public AudioProximityEventData(String audioUri, String additionalUri, String fallBackData, String name, @Nullable Uri textFile, String imageUri){
		// Prepends the scheme rather than replacing one, so a value beginning with // becomes a
		// full https URI. Null, empty or already-https values are kept as they are.
		this.data = isInsecureContentUri(audioUri) ? "https:" + audioUri : audioUri;
		this.additionalUri = isInsecureContentUri(additionalUri) ? "https:" + additionalUri : additionalUri;
		this.fallbackData = fallBackData;
		this.name = name;
		this.synthesizeTextFile = textFile;
		this.imageUri = imageUri;
	}

	/**
	 * True for content host URIs that do not start with https yet
	 */
	private boolean isInsecureContentUri(String uri) {
		// Null or empty strings return false before contains is reached, so they never throw here.
		// Only values without an https prefix are flagged.
		return !TextUtils.isEmpty(uri) && uri.contains("media.example") && !uri.startsWith("https");
	}

	/********************************************************************
	 * Methods
	 *******************************************************************/
	public String getAdditionalUri() {
		return additionalUri;
	}
	
	@Override
	public String getImageUri(){
		return imageUri;
	}
	
	@Override
	public String getName(){
		return name;
	}

	/**
	 * Null when no text file was passed to the constructor.
	 */
	@Nullable
    public Uri getSynthesizeTextFile() {
        return synthesizeTextFile;
    }

	@Override
	@NonNull
	public ProximityEventData.Type getType() {
		return ProximityEventData.Type.AUDIO;
	}
	
	@Override
	@Nullable
	public String getData() {
		return data;
	}

	@Nullable
	@Override
	public String getFallbackData() {
		return fallbackData;
	}
}
