/*
 * Opens the cache database on construction and at once writes a fixed set of four hotspots through
 * CacheDBAdapter.addHotSpot, each a BSSID with a latitude/longitude and confidence 1000.
 */
package com.dratetro.cps.wifi;

import android.content.Context;

import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.LatLong;

public class CreateWiFiDBObjects
{

    private Context context;
    private CacheDBAdapter dbAdapter;

    public CreateWiFiDBObjects(Context context)
    {
        this.context = context;
        dbAdapter = new CacheDBAdapter(this.context);
        dbAdapter.open();
        createStations();
    }

    public void createHotSpot(String bssid, double lat, double lon, double confidence)
    {
        String message = "Creating HotSpot in DB "+bssid;

        LatLong pos = new LatLong(lat, lon);
        Hotspot h = new Hotspot(bssid, pos, confidence);

        dbAdapter.addHotSpot(h);
    }

    /**
     * Runs from the constructor, so each new instance hands the same four entries to addHotSpot
     * again.
     */
    public void createStations()

    {
        createHotSpot("64:70:02:8e:ef:7a", 51.9431691, 7.6255779, 1000);

        createHotSpot("28:18:78:48:56:55", 51.9431957, 7.6254634, 1000);

        createHotSpot("02:1a:11:fa:da:9c", 51.9432013, 7.6255983, 1000);
        createHotSpot("c0:ee:fb:25:9a:fc", 51.9432013, 7.6255983, 1000);
    }
}
