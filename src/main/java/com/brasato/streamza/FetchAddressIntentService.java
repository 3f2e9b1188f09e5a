/*
 * Turns a latitude and longitude from the Intent extras into one address string and broadcasts it
 * within the app. IntentService runs onHandleIntent on a worker thread, so the blocking Geocoder
 * lookup stays off the main thread. Receivers registered with LocalBroadcastManager for
 * "ADDRESS_REQUESTED" read the result from the "address" extra.
 */
package com.brasato.streamza;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    public FetchAddressIntentService(String name) {
        super(name);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Missing extras default to 0.
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(
                    latitude, longitude,
                    // Only a single address is requested.
                    1);

            if (addresses != null && !addresses.isEmpty()) {
                Address found = addresses.get(0);
                StringBuilder address = new StringBuilder();
                // The index bound is inclusive, and lines are joined with bare commas; for
                // example, "1 Main St" and "Springfield" give "1 Main St,Springfield".
                for (int i = 0; i <= found.getMaxAddressLineIndex(); i++) {
                    if (i > 0) {
                        address.append(",");
                    }
                    address.append(found.getAddressLine(i));
                }

                Intent msReceived = new Intent("ADDRESS_REQUESTED");
                msReceived.putExtra("address", address.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(msReceived);
            }
        } catch(Exception e) {
            // Geocoder failures such as an IOException are logged, and nothing is broadcast.
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }
}
