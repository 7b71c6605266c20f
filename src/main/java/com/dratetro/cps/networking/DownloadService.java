/*
 * Runs on the IntentService's worker thread. For each intent it POSTs the request's JSON body to
 * the request's URL, parses the reply as a JSON object, and sends the extracted hotspot array to
 * the caller's Messenger. An IOException, JSONException or RemoteException ends handling silently,
 * so the caller gets no message instead of an error. An answer whose success flag is not true
 * still produces a message, carrying an empty array.
 */
package com.dratetro.cps.networking;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.LatLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a {@link Request} (extra "request") to the backend and hands the Wi-Fi hotspots of the
 * answer ("response" → "GetWiFiData": a list of {bssid, lat, lon, confidence}) to the messenger
 * (extra "messenger") as a Message with arg1 = -1, arg2 = the extra "messageType" and obj = the
 * Hotspot[]. An intent without a request has nothing to send.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Request request = intent.getParcelableExtra("request");
        Messenger messenger = intent.getParcelableExtra("messenger");
        // The request, its JSON and the messenger are all required, and a missing one ends
        // handling without any reply.
        if (request == null || request.getJson() == null || messenger == null) {
            return;
        }
        try {
            JSONObject answer = new JSONObject(post(request));
            Message message = Message.obtain();
            message.arg1 = -1;
            message.arg2 = intent.getIntExtra("messageType", 0);
            message.obj = readHotspots(answer);
            messenger.send(message);
        } catch (IOException | JSONException | RemoteException e) {
            // no answer: nothing is cached
        }
    }

    private static String post(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status outside 200-299 becomes an IOException, so error bodies are never parsed.
            // For example, 404 / 100 = 4, which is not 2.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                // The whole body is collected in 8 KB chunks and decoded as UTF-8 in one step, so
                // a multi-byte character split between two chunks still decodes correctly.
                return buffer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Hotspot[] readHotspots(JSONObject answer) throws JSONException {
        List<Hotspot> hotspots = new ArrayList<>();
        // A missing or false success flag, a missing response object or a missing GetWiFiData
        // array each give an empty array, with no exception.
        if (answer.optBoolean("success", false)) {
            JSONObject response = answer.optJSONObject("response");
            JSONArray list = response == null ? null : response.optJSONArray(Connection.DratetroApiUrl.GetWiFiData.name());
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    // bssid, lat and lon are required, and a missing one throws JSONException,
                    // which drops the whole answer. confidence defaults to 0.
                    JSONObject entry = list.getJSONObject(i);
                    hotspots.add(new Hotspot(entry.getString("bssid"),
                            new LatLong(entry.getDouble("lat"), entry.getDouble("lon")),
                            entry.optDouble("confidence", 0)));
                }
            }
        }
        // A zero-length typed array tells toArray the element type, and toArray allocates a result
        // of the right size.
        return hotspots.toArray(new Hotspot[0]);
    }
}
