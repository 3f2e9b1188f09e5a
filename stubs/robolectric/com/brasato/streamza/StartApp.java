/*
 * Starts the app under Robolectric, the host here: MainActivity is launched as the system
 * would launch it, with the backend stand-in running, and what it shows is printed. Run by
 * README's start command.
 */
package com.brasato.streamza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.webView;
        System.out.println("Shown: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge for the page: window.Android = "
                + shadowOf(webView).getJavascriptInterface("Android").getClass().getName());
    }
}
