/*
 * Exercises MainActivity through the bridge object registered on its WebView under "Android",
 * which is the same object the page calls. Each test builds a fresh activity. loadedUrl idles the
 * main looper before reading the WebView, because load posts through runOnUiThread. The tests
 * cover navigation, a login kept in preferences across recreation, storing and forgetting a
 * scanned site, opening a viewer, and the bridge's attributes, log and toast.
 */
package com.brasato.streamza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JavaScriptInterface bridge;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    private String loadedUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheWebAppWithTheBridge() {
        assertEquals(WebServiceUtil.SERVER, loadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // mContext must be the activity itself, which is what onCreate passes to the
        // JavaScriptInterface constructor.
        assertTrue(bridge.mContext == activity);
    }

    @Test
    public void pageNavigates() {
        bridge.goToSite("42");
        assertEquals(WebServiceUtil.SERVER + "/site/42", loadedUrl());
        bridge.goHome();
        assertEquals(WebServiceUtil.SERVER, loadedUrl());
        // exit must finish the activity.
        bridge.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginIsKeptAcrossStartsAndLogoutForgetsIt() {
        bridge.goToSite("7");
        // login always goes home, so the site page loaded just before is replaced by the server's
        // home URL.
        bridge.login("s3cret");
        assertEquals("s3cret", bridge.getAttribute("secret"));
        assertEquals(WebServiceUtil.SERVER, loadedUrl());

        // recreate replaces the activity and its WebView, so the bridge is fetched again. The
        // secret then comes back only from preferences, through onCreate.
        controller.recreate();
        activity = controller.get();
        bridge = (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        assertEquals("s3cret", bridge.getAttribute("secret"));

        bridge.logout();
        assertNull(bridge.getAttribute("secret"));
        // logout must clear the preference too, not just the attribute.
        assertNull(activity.getPreferences(Activity.MODE_PRIVATE).getString("secret", null));
    }

    @Test
    public void scannedSiteIsKeptAndUnlinkForgetsIt() {
        // The intent's component matches what linkThisDevice started, so receiveResult can find
        // the pending request and its code.
        Intent scanner = new Intent(activity, BarcodeCaptureActivity.class);
        bridge.linkThisDevice();
        // A cancelled result must store nothing.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertNull(bridge.getSiteAsJson());

        bridge.linkThisDevice();
        // The data URI's string is stored as is, and getSiteAsJson returns it unchanged.
        Intent result = new Intent().setData(Uri.parse("{\"code\":\"A1\"}"));
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, result);
        assertEquals("{\"code\":\"A1\"}", bridge.getSiteAsJson());

        bridge.unlinkDevice();
        assertNull(bridge.getSiteAsJson());
    }

    @Test
    public void panoramaGoesToAViewer() {
        bridge.openPanoramaViewer("https://streamservice.example/pano/1.jpg");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://streamservice.example/pano/1.jpg", viewer.getDataString());
    }

    @Test
    public void attributesLogAndToast() {
        assertNull(bridge.getAttribute("colour"));
        bridge.setAttribute("colour", "red");
        assertEquals("red", bridge.getAttribute("colour"));

        bridge.consoleLog("hello from the page");
        // consoleLog must write the page's text at INFO level under the tag "js-console".
        assertTrue(ShadowLog.getLogsForTag("js-console").stream()
                .anyMatch(l -> l.type == Log.INFO && "hello from the page".equals(l.msg)));

        bridge.doSomething("Saved");
        // The toast is posted to the main thread, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
