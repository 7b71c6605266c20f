package com.dratetro.cps.networking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Messenger;

import com.dratetro.cps.Configuration;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.helper.LatLong;

import java.io.File;

/**
 * Starts DownloadService requests for Wi-Fi data; each request carries the caller's reply handler
 * and Core's handler.
 */
public class NetworkConnector {

	static final String logTag = CacheDBAdapter.class.getSimpleName();
	private Context context;

	public NetworkConnector(final Context ctx) {
		this.context = ctx;
	}

	/**
	 * Builds the intent that starts the service which processes the HTTP request.
	 * 
	 * @param httpRequest
	 *            JSON request to send to the server
	 * @param messageType
	 *            message type which was sent to the server
	 * @param replyMessenger
	 *            the Handler which handles the result of the service call
	 * @param requestQueuerMessenger
	 *            the handler which queues requests
	 * @param cacheFileUri
	 *            the file to save our results to
	 * @return the intent for the download service
	 */
	private Intent buildServiceIntent(Request httpRequest, Configuration.MessageType messageType,
			Messenger replyMessenger, Messenger requestQueuerMessenger, Uri cacheFileUri) {
		// The cache file URI becomes the intent's data, so the service receives the target file
		// together with the request.
		Intent newIntent = new Intent(Intent.ACTION_GET_CONTENT, cacheFileUri, context,
				DownloadService.class);
		newIntent.putExtra("request", httpRequest);
		newIntent.putExtra("messenger", requestQueuerMessenger);
		newIntent.putExtra("reply2messenger", replyMessenger);
		// The type travels as its ordinal, so both sides depend on the enum's declaration order.
		newIntent.putExtra("messageType", messageType.ordinal());
		return newIntent;
	}

	/**
	 * Gets the wi-fi data by a position.
	 * 
	 * @param handler
	 *            handler that will receive our response
	 * @param position
	 *            the position of the demanded data
	 * @param device
	 *            the device the data is requested for; also names the cache file
	 */
	public void getWifiData(Handler handler, LatLong position, String device) {

		// A null or incorrect position starts no service, and the handler then never receives a
		// reply.
		if (position == null || !position.isCorrect()) {
			return;
		}

		Uri cacheFileUri = Uri.parse("file://" + Configuration.JsonCacheDirPath + File.separator
				+ device + ".cps" + ".json");
		Messenger replyMessenger = new Messenger(handler);
		Messenger mainHandlerMessenger = new Messenger(Core.handler);

		// The empty token makes Request prepend a login call to the request.
		Request httpRequest = Request.createWiFiDataDownload("", position, device);

		Intent intent = buildServiceIntent(httpRequest, Configuration.MessageType.GetWifiData,
				replyMessenger, mainHandlerMessenger, cacheFileUri);
		context.startService(intent);
	}

	/**
	 * Gets the wi-fi data by id.
	 * 
	 * @param handler
	 *            handler that will receive our response
	 * @param id
	 *            the id of the demanded data
	 * @param device
	 *            the device the data is requested for; also names the cache file
	 */
	public void getWifiData(Handler handler, String id, String device) {

		// Only a null id is rejected; an empty id or a null device is still sent.
		if (id == null) {
			return;
		}

		Uri cacheFileUri = Uri.parse("file://" + Configuration.JsonCacheDirPath + File.separator
				+ device + ".cps" + ".json");
		Messenger replyMessenger = new Messenger(handler);
		Messenger mainHandlerMessenger = new Messenger(Core.handler);

		Request httpRequest = Request.createWiFiDataDownload("", id, device);

		Intent intent = buildServiceIntent(httpRequest, Configuration.MessageType.GetWifiData,
				replyMessenger, mainHandlerMessenger, cacheFileUri);
		context.startService(intent);
	}

	public void sendWifiData(Handler handler, LatLong position, String device) {

	}
}
