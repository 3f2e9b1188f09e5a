/*
 * Drives the site-linking flow from end to end. The page's linkThisDevice opens
 * BarcodeCaptureActivity, which scans camera frames built from a generated JPEG through
 * PictureCamera. When it finds a site code it finishes with a result that MainActivity stores, and
 * getSiteAsJson reports it. Helpers build the picture, open the scanner, advance the main looper
 * in steps, and pass the result back as the system would. Tests cover QR and Data Matrix codes,
 * permission requests, surface recreation, and codes that must not end the scan.
 */
package com.brasato.streamza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkDeviceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity main;
    private JavaScriptInterface bridge;

    @Before
    public void start() throws Exception {
        // The backend is started before the activity is built in each test.
        Backend.start();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JavaScriptInterface) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    /**
     * A JPEG picture of the code, or of nothing when text is null.
     */
    private File picture(String text, BarcodeFormat format) throws Exception {
        // The canvas is 640 × 480 and the 320 × 320 code sits at (160, 80), centring it: 160 + 320
        // + 160 = 640 and 80 + 320 + 80 = 480.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, 320, 320);
            // The loops use the matrix's own dimensions rather than the requested 320.
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(160 + x, 80 + y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is saved as a JPEG at quality 95, so the decoder works on compressed
            // pixels.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Opens the scanner as the page does, with the surface created as the system would, and lets
     * it scan for the given seconds or until it finishes.
     */
    private BarcodeCaptureActivity scan(File picture, int seconds) throws Exception {
        // This field is static and read by the camera, so it must be set before the scanner opens.
        // scanningGoesOnAfterTheUserComesBack swaps it while the scan is running.
        PictureCamera.picture = picture;
        bridge.linkThisDevice();
        // peek leaves the started activity queued. assertSiteKept later takes that same intent
        // with getNextStartedActivityForResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        // Robolectric creates no surface, so the callback is made by hand to let the scanner start
        // its camera.
        scanner.surfaceCreated(scanner.surfaceHolder);
        return keepScanning(scanner, seconds);
    }

    private BarcodeCaptureActivity keepScanning(BarcodeCaptureActivity scanner, int seconds) throws Exception {
        // Each pass moves the main looper clock on 200 ms and sleeps 100 ms of real time so
        // background threads can work. It stops early once the scanner is finishing. For example,
        // 20 seconds means up to 100 passes.
        for (int i = 0; i < seconds * 5 && !scanner.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        return scanner;
    }

    /**
     * Hands the scanner's result to MainActivity, as the system does, and checks the site kept.
     */
    private void assertSiteKept(BarcodeCaptureActivity scanner, String id) throws Exception {
        assertTrue(scanner.isFinishing());
        ShadowActivity shadow = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Passing main's own started intent lets Robolectric match the request code.
        // onActivityResult then sees BARCODE_READER_REQUEST_CODE and stores the site.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        JSONObject site = new JSONObject(bridge.getSiteAsJson());
        // Scanning "STREAMZA-SITE-1001" must yield a site whose id is "1001".
        assertEquals(id, site.getString("id"));
    }

    @Test
    public void linkingByQrCodeKeepsTheConfirmedSite() throws Exception {
        assertSiteKept(scan(picture("STREAMZA-SITE-1001", BarcodeFormat.QR_CODE), 20), "1001");
    }

    /**
     * First use: the scanner asks for the camera and storage, and a few seconds later the user
     * allows the camera alone, which is all it needs.
     */
    @Test
    public void firstUseLinksOnceTheUserAllowsTheCamera() throws Exception {
        // Denying both permissions makes the scanner request them instead of opening the camera.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BarcodeCaptureActivity scanner = scan(picture("STREAMZA-SITE-1001", BarcodeFormat.QR_CODE), 3);
        // No camera is opened while the permission is missing.
        assertNull(scanner.camera);

        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // The system's permission dialog takes the request.
        shadowOf(scanner).getNextStartedActivityForResult();
        // The grant is made in the app first, so the scanner's own permission check passes.
        // Storage stays denied, as the result array says.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertSiteKept(keepScanning(scanner, 20), "1001");
    }

    @Test
    public void refusingTheCameraAsksNoMore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A blank picture is enough, since this test only looks at permission requests.
        BarcodeCaptureActivity scanner = scan(picture(null, null), 1);
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        // Granting storage alone while the result denies the camera shows that storage does not
        // stand in for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        keepScanning(scanner, 2);
        // The same request object means the scanner made no new request after the refusal.
        assertSame(request, shadowOf(scanner).getLastRequestedPermission());
        assertNull(scanner.camera);
    }

    /**
     * The user leaves the scanner and comes back: the system destroys and recreates its surface.
     */
    @Test
    public void scanningGoesOnAfterTheUserComesBack() throws Exception {
        BarcodeCaptureActivity scanner = scan(picture(null, null), 2);
        // The surface stays destroyed for two seconds. The code is put in front of the camera only
        // after the surface is recreated, so a kept site shows that scanning resumed.
        scanner.surfaceDestroyed(scanner.surfaceHolder);
        keepScanning(scanner, 2);
        scanner.surfaceCreated(scanner.surfaceHolder);
        PictureCamera.picture = picture("STREAMZA-SITE-1001", BarcodeFormat.QR_CODE);
        assertSiteKept(keepScanning(scanner, 20), "1001");
    }

    @Test
    public void dataMatrixCodesAreReadToo() throws Exception {
        // This only checks that a Data Matrix code ends the scan.
        assertTrue(scan(picture("STREAMZA-SITE-1002", BarcodeFormat.DATA_MATRIX), 20).isFinishing());
    }

    @Test
    public void unknownCodeOrNoCodeKeepsScanning() throws Exception {
        // Text that is not a site code leaves the scanner running with its camera still open.
        BarcodeCaptureActivity unknown = scan(picture("NOT-A-SITE", BarcodeFormat.QR_CODE), 4);
        assertFalse(unknown.isFinishing());
        assertTrue(unknown.camera != null);

        assertFalse(scan(picture(null, null), 3).isFinishing());
    }
}
