/*
 * Request pairs a server URL with a JSON body and is Parcelable so it can travel as an Intent
 * extra. The static factories fill the body with numbered keys, "0", "1" and so on, one per API
 * method, while collecting those methods in the same order; ApiMethod.getUrl then turns the method
 * list into the URL. When no user token is given, addLoginCredentials puts a login step first, so
 * the WiFi parameters land under "1" instead of "0". A JSONException leaves json null but still
 * builds the URL from the methods added so far.
 */
package com.dratetro.cps.networking;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.cps.helper.LatLong;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Request extends DAO<Request> implements Parcelable {

	private static final String logTag = Request.class.getSimpleName();
	private final Uri url;
	private final JSONObject json;

	protected Request(Uri url, JSONObject json) {
		this.json = json;
		this.url = url;
	}

	@Override
	protected Request inflate(Cursor cursor) {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: the URL first, then the JSON
	 * string.
	 */
	private Request(Parcel in) {
		url = readUrl(in);
		json = readJson(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(url, 0);
		dest.writeString(json.toString());
	}

	/**
	 * @return the JSON read from the parcel, or null if it is malformed
	 */
	private JSONObject readJson(Parcel in) {
		final String jsonString = in.readString();
		try {
			return new JSONObject(jsonString);
		} catch (final JSONException e) {
			return null;
		}
	}

	private Uri readUrl(Parcel in) {
		return in.readParcelable(Uri.class.getClassLoader());
	}

	/**
	 * Required by Parcelable so that a Request put into an Intent can be recreated on the
	 * receiving side.
	 */
	public static final Creator<Request> CREATOR = new Creator<Request>() {
		@Override
		public Request createFromParcel(Parcel source) {
			return new Request(source);
		}

		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};

	/**
	 * @return the json
	 */
	public JSONObject getJson() {
		return json;
	}

	/**
	 * @return the url
	 */
	public Uri getUrl() {
		return url;
	}

	/**
	 * Example with a non-empty token: the token is stored, latitude, longitude and device go under
	 * "0", and the method list is just GetWiFiData.
	 */
	public static Request createWiFiDataDownload(String usertoken, LatLong position, String device) {
		Integer paramListModCount = 0;
		final List<ApiMethod> methodList = new LinkedList<ApiMethod>();
		JSONObject json = JSON.createBasicJSON();

		try {
			paramListModCount = addLoginCredentials(json, methodList, paramListModCount, usertoken);

			// Here we add WiFi download to our call
			final JSONObject params = new JSONObject();

			params.put(JSON.GetWiFiData.POSITION_LAT.toString(), position.latitude);
			params.put(JSON.GetWiFiData.POSITION_LON.toString(), position.longitude);
			params.put(JSON.GetWiFiData.DEVICE.toString(), device);
			// The current count names the slot, so the key matches this method's position in
			// methodList.
			json.put(paramListModCount.toString(), params);
			paramListModCount++;

			methodList.add(Connection.DratetroApiUrl.GetWiFiData.getMethod());
		} catch (final JSONException e) {
			json = null;
		}

		final Uri url = ApiMethod.getUrl(methodList.toArray(new ApiMethod[] {}));
		return new Request(url, json);
	}

	/**
	 * Produces the same parameter slot and method list as createWiFiDataDownload with a position.
	 */
	public static Request createWiFiDataUpload(String usertoken, String bssid, LatLong position,
			String device) {
		Integer paramListModCount = 0;
		final List<ApiMethod> methodList = new LinkedList<ApiMethod>();
		JSONObject json = JSON.createBasicJSON();

		try {
			paramListModCount = addLoginCredentials(json, methodList, paramListModCount, usertoken);

			// Here we add the WiFi data parameters to our call
			final JSONObject params = new JSONObject();

			params.put(JSON.GetWiFiData.POSITION_LAT.toString(), position.latitude);
			params.put(JSON.GetWiFiData.POSITION_LON.toString(), position.longitude);
			params.put(JSON.GetWiFiData.DEVICE.toString(), device);
			json.put(paramListModCount.toString(), params);
			paramListModCount++;

			methodList.add(Connection.DratetroApiUrl.GetWiFiData.getMethod());
		} catch (final JSONException e) {
			json = null;
		}

		final Uri url = ApiMethod.getUrl(methodList.toArray(new ApiMethod[] {}));
		return new Request(url, json);
	}

	/**
	 * Because Integer is immutable, the incremented count is returned and callers must reassign
	 * it. Example with an empty token: slot "0" gets the login JSON, the token key gets a
	 * reference string built from "$", the login method name, "." and the token key, the method
	 * list becomes [Login] and 1 is returned.
	 */
	private static Integer addLoginCredentials(JSONObject json, List<ApiMethod> methodList,
			Integer paramListModCount, String token) throws JSONException {
		if (TextUtils.isEmpty(token)) {
			json.put(paramListModCount.toString(), JSON.createLoginJSON());
			json.put(JSON.Login.TOKEN.toString(), "$" + Connection.DratetroApiUrl.Login.getMethod().getMethodName()
					+ "." + JSON.Login.TOKEN);
			methodList.add(Connection.DratetroApiUrl.Login.getMethod());
			paramListModCount++;
		} else {
			json.put(JSON.Login.TOKEN.toString(), token);
		}
		return paramListModCount;
	}

	/**
	 * Same layout as the position-based download, but the parameters carry the identifier instead
	 * of latitude and longitude.
	 */
	public static Request createWiFiDataDownload(String usertoken,
			String id, String device) {
		Integer paramListModCount = 0;
		final List<ApiMethod> methodList = new LinkedList<ApiMethod>();
		JSONObject json = JSON.createBasicJSON();

		try {
			paramListModCount = addLoginCredentials(json, methodList, paramListModCount, usertoken);

			// Here we add WiFi download to our call
			final JSONObject params = new JSONObject();

			params.put(JSON.GetWiFiData.IDENTIFIER.toString(), id);
			params.put(JSON.GetWiFiData.DEVICE.toString(), device);
			json.put(paramListModCount.toString(), params);
			paramListModCount++;

			methodList.add(Connection.DratetroApiUrl.GetWiFiData.getMethod()); // need to add
																				// method to
																				// url
		} catch (final JSONException e) {
			json = null;
		}

		final Uri url = ApiMethod.getUrl(methodList.toArray(new ApiMethod[] {}));
		return new Request(url, json);
	}
}
