/*
 * Checks that MainActivity's start-up lookup puts an address into the bridge's attributes. startAt
 * grants fine location, optionally seeds a last-known GPS fix, and builds the activity. It then
 * runs the lookup service that the activity started, and idles the main looper so the local
 * broadcast reaches the activity's receiver.
 */
package com.brasato.streamza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressLookupTest {

    private JavaScriptInterface startAt(Double latitude, Double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant, getLastKnownLocation throws and requestAddress only logs the error.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (latitude != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is null when no fix was seeded, because MainActivity then starts no service.
        Intent lookup = shadowOf(app).getNextStartedService();
        if (lookup != null) {
            // handleIntent runs the service's work synchronously on this thread.
            Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).handleIntent();
        }
        // The local broadcast is delivered on the main looper, so it needs this idle before the
        // attribute is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (JavaScriptInterface) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    @Test
    public void pageGetsTheAddressOfTheLastKnownLocation() {
        assertEquals("Bundesplatz 3,3005 Bern,Switzerland", startAt(46.95, 7.44).getAttribute("address"));
    }

    @Test
    public void noLocationLooksNothingUp() {
        assertNull(startAt(null, null).getAttribute("address"));
    }
}
