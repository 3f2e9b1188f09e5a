/*
 * Bridges script in a WebView page to MainActivity. Each @JavascriptInterface method can be called
 * from JavaScript and forwards to the activity or to a small name/value map. These calls arrive on
 * a WebView thread rather than the main thread, which is why the toast is posted through
 * runOnUiThread. Most of the forwarding methods swallow any exception, so the page sees no sign of
 * a failure.
 */
package com.brasato.streamza;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class JavaScriptInterface {
    public static final int BARCODE_READER_REQUEST_CODE = 0x77;

    MainActivity mContext;
    /**
     * Created on first use by any of the three accessors. getAttributes is not exposed to script
     * and hands Java code the same live map the page writes into.
     */
    private Map<String, String> attributes;

    public JavaScriptInterface(MainActivity c) {
        this.mContext = c;
    }

    @JavascriptInterface
    public void doSomething(final String toast) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void exit() {
        try {
            mContext.finish();
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void goHome() {
        try {
            mContext.goHome();
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void goToSite(String siteId) {
        try {
            mContext.goToSite(siteId);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void login(String secret) {
        try {
            mContext.login(secret);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void logout() {
        try {
            mContext.logout();
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public String getSiteAsJson() {
        String text = null;
        try {
            // Reads "site" from MainActivity's own private preferences; the result is null when
            // nothing is stored or the read fails.
            text = mContext.getPreferences(MainActivity.MODE_PRIVATE).getString("site", null);
        } catch (Exception e) {
        }
        return text;
    }

    @JavascriptInterface
    public void linkThisDevice() {

        try {
            Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
            // BarcodeCaptureActivity reports back to MainActivity under request code 0x77, with
            // the site JSON as the Intent data.
            mContext.startActivityForResult(intent, BARCODE_READER_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void unlinkDevice() {

        mContext.unlinkDevice();
    }

    @JavascriptInterface
    public void openPanoramaViewer(String url) {

        mContext.openPanoramaViewer(url);
    }

    @JavascriptInterface
    public String getAttribute(String name) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        return attributes.get(name);
    }

    @JavascriptInterface
    public void setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        return attributes;
    }

    @JavascriptInterface
    public void consoleLog(String msg) {
        Log.i("js-console", msg);
    }
}
