package com.dratetro.app.android.dratetro.core.cache;

import android.os.Bundle;
import android.text.TextUtils;

import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory for creating Bundles which contain all the information regarding what kind of data the DratetroLoader
 * object should return, from what specific Id (if applicable) and under what cache strategy. <br>
 * Each Bundle is specific to each type of DratetroLoader.
 *
 */
public final class DratetroLoaderDataBundleFactory {

	// used as a key to the callback Id contained in every Bundle
	protected static final String CALLBACK_ID = "callbackID";
	/* ----- BUNDLE KEYS FOR LOADER OF TYPE SEARCH ----- */
	protected static final String DRATETRO_SEARCH_CURRENT_POSITION = "dratetro.search.currentposition.";
	// used as a key for the search distance
	protected static final String DRATETRO_SEARCH_DISTANCE = "dratetro.search.distance";
	/* ----- BUNDLE KEYS FOR BOTH LOADERS RETRIEVING TAGS ---- */
	// used as a key for the specific tag id being retrieved
	public static final String DRATETRO_TAG_ID = "dratetro.tag.id";
	/**
	 * used as a key for the floor the search is limited to
	 */
	protected static final String DRATETRO_SEARCH_FLOOR = "dratetro.search.floor";
	// used as a key for the position searched
	protected static final String DRATETRO_SEARCH_POSITION = "dratetro.search.position";
	// used as a key for the keywords/ terms used in the search
	protected static final String DRATETRO_SEARCH_KEYS = "dratetro.search.keys";
	/**
	 * used as a key for the type of search, stored as an int
	 */
	protected static final String DRATETRO_SEARCH_TYPE = "dratetro.search.type";
	protected static final String DRATETRO_SEARCH_WITH_TAG = "dratetro.search.withTag";
	/* ----- BUNDLE KEYS FOR LOADER OF TYPE COMPLETE_BUILDING ----- */
	// used as a key for the Loader Type
	protected static final String LOADER_TYPE = "dratetro.loader.id";
	// used as a key for the kind of data the loader is expected to retrieve
	protected static final String LOADER_EXPECTEDDATATYPE = "dratetro.loader.data";
	/* ----- BUNDLE KEYS FOR LOADER OF TYPE STORED_TAGS ----- */
	// used as a key for the Building the tags should be retrieved from
	protected static final String LOADERBUNDLE_KEY_BUILDINGID = "buildingID";
	// used as a key to a limit for a query on a local cache
	protected static final String SQL_LIMIT_FIELD = "sql_limit";

	/**
	 * Creates a {@link Bundle} that is used to retrieve a list of {@link BuildingTO} objects.
	 *
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param callbackId
	 *            the id of the callback that will receive the result.
	 * @return the {@link Bundle} with the key and values set.
	 */
	protected static Bundle createBuildingsDataBundle(final int loaderId, final int callbackId) {
		// Every bundle stores the lookup strategy as the ordinal of
		// DratetroLoader.CacheLookupStrategy under the literal key "CACHE LOOKUP STRATEGY".
		// Reordering that enum changes what existing bundles mean, and the loader must read the
		// same key spelled the same way.
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_MERGE_API.ordinal());
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} using the CACHE_MERGE_API lookup strategy.
	 *
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param callbackId
	 *            the id of the callback that will receive the result.
	 * @return the {@link Bundle} with the key and values set.
	 */
	protected static Bundle createCacheMergeBundle(final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_MERGE_API.ordinal());
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} using the CACHE_ONLY lookup strategy.
	 *
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param callbackId
	 *            the id of the callback that will receive the result.
	 * @return the {@link Bundle} with the key and values set.
	 */
	protected static Bundle createCacheOnlyBundle(final int loaderId, final int callbackId) {
		// Use this when the loader must answer from the local cache alone.
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} using the CACHE_OPTIONAL_API lookup strategy.
	 * 
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param callbackId
	 *            the id of the callback that will receive the result.
	 * @return the {@link Bundle} with the key and values set.
	 */
	protected static Bundle createCacheOptionalApiBundle(final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_OPTIONAL_API.ordinal());
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} that is used to retrieve a {@link DestinationTO}.
	 * 
	 * @param tagId
	 *            id of the tag to get the destination from.
	 * @param loaderID
	 *            the type of loader being used to retrieve the information.
	 * @param callbackId
	 *            the id of the callback that will receive the result.
	 * @return the Bundle with the key and values set.
	 */
	protected static Bundle createDestinationDataBundle(final String tagId, final int loaderID, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderID);
		bundle.putInt(CALLBACK_ID, callbackId);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		// A null or empty tag id leaves DRATETRO_TAG_ID out of the bundle, so getTagID returns null
		// for it.
		if (!TextUtils.isEmpty(tagId)) {
			bundle.putString(DRATETRO_TAG_ID, tagId);
		}
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} for a search around the given position within the given distance on the given floor.
	 * 
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param currentPosition
	 *            the position to search around
	 * @param searchDistanceMeters
	 *            the distance to search around the position
	 * @param currentFloor
	 *            the floor to search on
	 * @return the Bundle with the key and values set.
	 */
	public static Bundle createLocationSearchBundle(final int loaderId, final LatLong currentPosition,
			final double searchDistanceMeters, final int currentFloor) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		// This bundle carries no callback id, unlike the protected factories.
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		// The layout is the same as in createSearchDataBundle: latitude at index 0 and longitude
		// at index 1, read back through getSearchPosition. A null currentPosition throws a
		// NullPointerException when its fields are read.
		final String[] position = new String[2];
		position[0] = String.valueOf(currentPosition.latitude);
		position[1] = String.valueOf(currentPosition.longitude);
		bundle.putStringArray(DratetroLoaderDataBundleFactory.DRATETRO_SEARCH_POSITION, position);
		bundle.putDouble(DratetroLoaderDataBundleFactory.DRATETRO_SEARCH_DISTANCE, searchDistanceMeters);
		bundle.putInt(DratetroLoaderDataBundleFactory.DRATETRO_SEARCH_FLOOR, currentFloor);
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} for a search; the search terms are stored concatenated into a single String.
	 * 
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param currentPosition
	 *            the position to search around
	 * @param currentFloor
	 *            the floor to search on
	 * @param searchType
	 *            the type of the search
	 * @param searchWithTag
	 *            the tag to search with
	 * @param searchTerms
	 *            the terms to search for
	 * @return the Bundle with the key and values set.
	 */
	public static Bundle createSearchDataBundle(final int loaderId, final LatLong currentPosition,
			final int currentFloor, final int searchType, final String searchWithTag, final String... searchTerms) {
		// Only a null varargs array is rejected here. An empty array is accepted and stores an
		// empty string under DRATETRO_SEARCH_KEYS.
		Preconditions.checkNotNull(searchTerms);
		final Bundle bundle = new Bundle();
		final List<String> searchTermsList = new ArrayList<String>();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(DRATETRO_SEARCH_TYPE, searchType);
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		bundle.putString(DratetroLoaderDataBundleFactory.DRATETRO_SEARCH_WITH_TAG, searchWithTag);
		// The position is stored as two decimal strings: index 0 is latitude and index 1 is
		// longitude. A null currentPosition throws a NullPointerException here.
		final String[] position = new String[2];
		position[0] = String.valueOf(currentPosition.latitude);
		position[1] = String.valueOf(currentPosition.longitude);
		bundle.putStringArray(DratetroLoaderDataBundleFactory.DRATETRO_SEARCH_POSITION, position);
		final StringBuilder combinedSearchTerms = new StringBuilder();
		for (final String nextTerm : searchTerms) {
			if (combinedSearchTerms.length() > 0) {
				combinedSearchTerms.append(' ');
			}
			combinedSearchTerms.append(nextTerm);
		}
		bundle.putString(DratetroLoaderDataBundleFactory.DRATETRO_SEARCH_KEYS, combinedSearchTerms.toString());
		bundle.putInt(DratetroLoaderDataBundleFactory.DRATETRO_SEARCH_FLOOR, currentFloor);
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} that is used to retrieve all the {@link TagTO}'s stored in the cache.
	 * 
	 * @param buildingId
	 *            id of the building to get the tags from
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param callbackId
	 *            the id of the callback that will receive the result.
	 * @param limit
	 *            the limit for the query on the local cache, or null for none
	 * @return the Bundle with the key and values set.
	 */
	protected static Bundle createStoredTagsDataBundle(final Long buildingId, final int loaderId, final int callbackId,
			final Integer limit) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		// With no limit the key is left out. Bundle.getInt then returns 0 for it, so a reader must
		// use containsKey to tell "no limit" from a limit of 0.
		if (limit != null) {
			bundle.putInt(SQL_LIMIT_FIELD, limit.intValue());
		}
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		bundle.putInt(DratetroLoaderDataBundleFactory.LOADER_TYPE, loaderId);
		bundle.putInt(DratetroLoaderDataBundleFactory.CALLBACK_ID, callbackId);
		// The building id is stored only when it is non-null. Checking first also avoids unboxing
		// a null Long, which would throw a NullPointerException.
		if (buildingId != null) {
			bundle.putLong(DratetroLoaderDataBundleFactory.LOADERBUNDLE_KEY_BUILDINGID, buildingId);
		}
		return bundle;
	}

	/**
	 * Creates a {@link Bundle} that is used to retrieve a {@link TagTO}.
	 *
	 * @param tagId
	 *            id of the tag to get the details from
	 * @param loaderId
	 *            the type of loader being used to retrieve the information.
	 * @param callbackId
	 *            the id of the callback that will receive the result.
	 * @return the Bundle with the key and values set.
	 */
	protected static Bundle createTagDataBundle(final String tagId, final int loaderId, final int callbackId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LOADER_TYPE, loaderId);
		bundle.putInt(CALLBACK_ID, callbackId);
		// The expected data type is stored as an enum ordinal, so it depends on the declaration
		// order of DataHub.ExpectedData.
		bundle.putInt(LOADER_EXPECTEDDATATYPE, DataHub.ExpectedData.COMPLETE_BUILDING.ordinal());
		bundle.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_ONLY.ordinal());
		// As in createDestinationDataBundle, an empty or null tag id is never stored. Only a tag
		// id with at least one character reaches the bundle.
		if (!TextUtils.isEmpty(tagId)) {
			bundle.putString(DRATETRO_TAG_ID, tagId);
		}
		return bundle;
	}

	/**
	 * Gets the current position from the given bundle.
	 *
	 * @param dataBundle
	 *            dataBundle to get the current position from
	 * @return a String array containing the latitude and longitude
	 */
	protected static String[] getCurrentPosition(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		return dataBundle.getStringArray(DRATETRO_SEARCH_CURRENT_POSITION);
	}

	/**
	 * Gets the distance to search around the given position.
	 *
	 * @param dataBundle
	 *            dataBundle to get the distance from
	 * @return the distance to search around the given position
	 */
	public static double getSearchDistance(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		// Bundle.getDouble returns 0.0 when the key is missing, so a bundle without a distance
		// reads as a distance of 0.
		return dataBundle.getDouble(DRATETRO_SEARCH_DISTANCE);
	}

	/**
	 * Gets the searchFloor.
	 *
	 * @param dataBundle
	 *            dataBundle to get the searchFloor from
	 * @return the searchFloor
	 */
	public static int getSearchFloor(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		// A missing floor reads as 0, the same as a real floor 0. Callers that need the difference
		// must check containsKey first.
		return dataBundle.getInt(DRATETRO_SEARCH_FLOOR);
	}

	/**
	 * Gets the position searched around from the given bundle.
	 *
	 * @param dataBundle
	 *            dataBundle to get the search position from
	 * @return a String array containing the latitude and longitude
	 */
	public static String[] getSearchPosition(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		// Returns null when the bundle was not built by one of the search factories above.
		// Otherwise it returns the two-element latitude/longitude array.
		return dataBundle.getStringArray(DRATETRO_SEARCH_POSITION);
	}

	/**
	 * Gets the search terms of the search as an array.
	 *
	 * @param dataBundle
	 *            dataBundle to get the search terms from
	 * @return the search terms of the search
	 */
	public static String[] getSearchTerms(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		return dataBundle.getStringArray(DRATETRO_SEARCH_KEYS);
	}

	/**
	 * Gets the search terms of the search.
	 *
	 * @param dataBundle
	 *            dataBundle to get the terms for
	 * @return the search terms of the search
	 */
	public static String getSearchTermsNonArray(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		// Reads the single concatenated string written by createSearchDataBundle. It returns null
		// if the key is absent.
		return dataBundle.getString(DRATETRO_SEARCH_KEYS);
	}

	/**
	 * Gets the search type.
	 *
	 * @param dataBundle
	 *            dataBundle to get the search type from
	 * @return the search type
	 */
	public static int getSearchType(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		// A missing search type reads as 0, as Bundle.getInt returns 0 for an absent key.
		return dataBundle.getInt(DRATETRO_SEARCH_TYPE);
	}

	/**
	 * Gets the search withTag.
	 *
	 * @param dataBundle
	 *            dataBundle to get the search with Tag from
	 * @return the search withTag
	 */
	public static String getSearchWithTag(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		// Returns whatever createSearchDataBundle stored, which may be null when the caller passed
		// no tag.
		return dataBundle.getString(DRATETRO_SEARCH_WITH_TAG);
	}

	/**
	 * Gets the id of the tag from the Bundle.
	 *
	 * @param dataBundle
	 *            dataBundle to get the tag ID from
	 * @return the id of the tag
	 */
	protected static String getTagID(final Bundle dataBundle) {
		Preconditions.checkNotNull(dataBundle);
		// Returns null when no tag id was stored, which is the case for an empty or null tagId
		// passed to the factories.
		return dataBundle.getString(DRATETRO_TAG_ID);
	}
}
