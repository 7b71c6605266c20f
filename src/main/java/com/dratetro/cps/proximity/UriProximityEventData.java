/*
 * Carries a web event's name, data and image URI, and always reports the WEB type.
 */
package com.dratetro.cps.proximity;

import androidx.annotation.NonNull;

import com.dratetro.cps.interfaces.ProximityEventData;

/**
 * A simple {@link ProximityEventData} for keeping the data.
 */
public class UriProximityEventData implements ProximityEventData<String, String> {

	private final String name;
	private final String data;
	private final String imageUri;

	/********************************************************************
	 * Constructors + Initialisers
	 *******************************************************************/
	public UriProximityEventData(String URI, String data, String imageUri){
		// The URI argument becomes the name, not the data.
		this.name = URI;
		this.data = data;
		this.imageUri = imageUri;
	}
	
	@Override
	public String getImageUri(){
		return imageUri;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	@NonNull
	public ProximityEventData.Type getType() {
		return ProximityEventData.Type.WEB;
	}

	@Override
	public String getData() {
		return this.data;
	}

	@Override
	public String getFallbackData() {
		// Returns the image URI, so this method and getImageUri give the same value.
		return this.imageUri;
	}
}
