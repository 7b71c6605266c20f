package com.dratetro.cps.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

	private static final String logTag = NetworkReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = "Received broadcast: " + intent.toString();

		// Any broadcast received while Connection.hasDratetro holds starts DownloadService with no
		// data or extras.
		if (Connection.hasDratetro(context)) {
			Intent newIntent = new Intent(Intent.ACTION_GET_CONTENT, null, context,
					DownloadService.class);

			context.startService(newIntent);
		}
	}
}
