/*
 * Hosts the web app in a WebView and exposes a JavaScriptInterface to its scripts as "Android";
 * the page's calls come back into the public methods here to navigate, log in or out, unlink the
 * device or open a viewer. State is kept in two places: the activity's private preferences hold
 * "secret" and "site" across starts, and the bridge's attribute map holds what the page reads
 * right now. onCreate copies a saved secret into that map and registers for the address broadcast
 * before starting the lookup. It then loads the server's home page.
 */
package com.brasato.streamza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;

/**
 * The app's start: shows the web app in a WebView, with JavaScriptInterface added for the page as
 * "Android". The page calls the bridge off the UI thread, so WebView work goes through
 * runOnUiThread.
 */
public class MainActivity extends Activity {

    WebView webView;
    JavaScriptInterface javaScriptInterface;

    /**
     * Puts the address that FetchAddressIntentService found where the page reads it.
     */
    private final BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lookup's result arrives under the "address" extra and replaces any value stored
            // earlier.
            javaScriptInterface.getAttributes().put("address", intent.getStringExtra("address"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        javaScriptInterface = new JavaScriptInterface(this);
        webView.addJavascriptInterface(javaScriptInterface, "Android");

        // This restores a secret saved by an earlier login(). logout() removes it again.
        String secret = getPreferences(MODE_PRIVATE).getString("secret", null);
        if (secret != null) {
            javaScriptInterface.getAttributes().put("secret", secret);
        }

        // This registration is undone in onDestroy. The receiver is registered before
        // requestAddress starts the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(addressReceiver,
                new IntentFilter("ADDRESS_REQUESTED"));
        requestAddress();

        goHome();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addressReceiver);
        super.onDestroy();
    }

    /**
     * Starts the address lookup for the device's last known location; without one nothing is
     * looked up.
     */
    private void requestAddress() {
        // getLastKnownLocation throws SecurityException without location permission. The exception
        // is logged so that onCreate carries on and still loads the page.
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only the GPS provider's cached fix is read. No fresh fix is requested, so a device
            // without one gets no address.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                Intent intent = new Intent(this, FetchAddressIntentService.class);
                intent.putExtra("latitude", location.getLatitude());
                intent.putExtra("longitude", location.getLongitude());
                startService(intent);
            }
        } catch (SecurityException e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    private void load(final String url) {
        // The bridge calls these methods off the UI thread, so loadUrl is posted there. On the UI
        // thread, runOnUiThread runs the block at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void goHome() {
        load(WebServiceUtil.SERVER);
    }

    public void goToSite(String siteId) {
        // Uri.encode escapes the id into one path segment. For example, "a b/c" becomes
        // "a%20b%2Fc".
        load(WebServiceUtil.SERVER + "/site/" + Uri.encode(siteId));
    }

    public void login(String secret) {
        // apply writes the preference in the background. The attribute is updated directly so the
        // page sees the secret at once.
        getPreferences(MODE_PRIVATE).edit().putString("secret", secret).apply();
        javaScriptInterface.getAttributes().put("secret", secret);
        goHome();
    }

    public void logout() {
        getPreferences(MODE_PRIVATE).edit().remove("secret").apply();
        javaScriptInterface.getAttributes().remove("secret");
        goHome();
    }

    /**
     * Only the stored site is dropped. getSiteAsJson then reports none.
     */
    public void unlinkDevice() {
        getPreferences(MODE_PRIVATE).edit().remove("site").apply();
    }

    /**
     * Hands the url to a viewer.
     */
    public void openPanoramaViewer(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Keeps the site that BarcodeCaptureActivity confirmed, where getSiteAsJson reads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or any other request code leaves the stored site unchanged. The
        // result's data URI is stored as its string form, unchanged.
        if (requestCode == JavaScriptInterface.BARCODE_READER_REQUEST_CODE && resultCode == RESULT_OK) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("site", data.getData().toString()).apply();
            goHome();
        }
    }
}
