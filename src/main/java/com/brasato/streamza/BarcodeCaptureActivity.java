/*
 * Scans QR and Data Matrix codes with the camera and asks the server whether any of them names a
 * site. A loop on the main thread takes a JPEG every second. jpegCallback shrinks each picture and
 * hands it to a barcode detector, and any values found go to the "CheckSite" service on a
 * background thread. An "ok" reply that carries a site ends the activity with the site JSON as
 * result data; any other outcome schedules the next picture. The surface callbacks own the camera:
 * surfaceCreated opens it once the camera permission is held, and surfaceDestroyed releases it and
 * sets stop so the loop winds down.
 */
package com.brasato.streamza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback {
    
    /**
     * Static reference set in onCreate; the detector builder and surfaceCreated reach the window
     * manager through it.
     */
    public static Activity context;

    Camera camera;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;

    TextView testView;
    private static final int CAM_PERMISSIONS_CODE = 5;
    /**
     * Set by surfaceDestroyed and cleared by surfaceCreated. attemptQRLink checks it only when
     * scheduling, so a capture already posted still fires. That capture finds no camera, and
     * because stop is set it does not reschedule.
     */
    private boolean stop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        context = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Receives the JPEG bytes from each takePicture call made in captureImage.
        jpegCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    // A new detector is built for each picture and released once it has read it.
                    BarcodeDetector detector = new BarcodeDetector.Builder(context)
                            .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                            .build();

                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));

                    // Scales to 640 px wide and keeps the aspect ratio; e.g. 4032x3024 gives ratio
                    // 0.75 and a 640x480 bitmap.
                    double ratio = (double) bitmap.getHeight() / bitmap.getWidth();
                    int width = 640;
                    int height = (int) Math.floor(width * ratio);
                    bitmap = Bitmap.createScaledBitmap(bitmap,width, height, true);

                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    SparseArray<Barcode> result = detector.detect(frame);
                    detector.release();
                    if (result.size() > 0) { }

                    // Collects the text of each non-null barcode; for example, two codes found
                    // give a two-element array that is sent as {"codes": [...]}.
                    final JSONArray codes = new JSONArray();
                    for(int i = 0; i < result.size(); i++) {
                        Barcode barCode = result.valueAt(i);
                        if(barCode != null) {
                            Log.i("CONSOLE", "/////////////////////");
                            Log.i("CONSOLE", barCode.displayValue);
                            codes.put(barCode.displayValue);
                        }
                    }

                    if (codes.length() > 0) {

                        // The web call blocks, so it runs on the shared AsyncTask pool instead of
                        // the main thread.
                        AsyncTask.execute(new Runnable() {

                            @Override
                            public void run() {

                                JSONObject req = new JSONObject();
                                try {
                                    req.put("codes", codes);
                                } catch (Exception e) {
                                }

                                // A null reply, which is what any failure in WebServiceUtil
                                // produces, makes getString below throw; status then stays null
                                // and the else branch retries.
                                JSONObject resp = WebServiceUtil.callRemoteService("CheckSite", req);
                                String status = null;
                                JSONObject site = null;
                                try {
                                    status = resp.getString("status");
                                } catch (Exception e) {
                                }
                                try {
                                    site = resp.getJSONObject("site");
                                    site.getString("code");
                                } catch (Exception e) {
                                }

                                // The site object's JSON text becomes the result Intent's data
                                // URI, and the caller receives RESULT_OK.
                                if (status != null && "ok".equals(status) && site != null) {

                                    Intent data = new Intent();
                                    data.setData(Uri.parse(site.toString()));
                                    setResult(RESULT_OK, data);
                                    finish();

                                } else {
                                    attemptQRLink();
                                }
                            }
                        });
                    } else {
                        // No readable code in this picture, so another attempt follows a second
                        // later.
                        attemptQRLink();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // takePicture stops the preview, so it is restarted here. This runs at once, while
                // the server check may still be pending.
                refreshCamera();
            }
        };

        // The first capture fires one second after creation; captureImage tries again each second
        // until the camera is open.
        attemptQRLink();
    }

    /**
     * Schedules one captureImage call a second later. The Handler is built inside runOnUiThread so
     * it binds to the main looper, which lets the background thread in jpegCallback call this
     * method too.
     */
    private void attemptQRLink() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (!stop) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            captureImage(null);
                        }
                    }, 1000);
                }
            }
        });
    }

    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback rawCallback;
    Camera.PictureCallback jpegCallback;
    /**
     * The loop calls this with a null View. If the camera is not open yet, or takePicture throws,
     * the catch schedules another attempt a second later. The loop therefore keeps polling until
     * the camera works or stop is set.
     */
    public void captureImage(View v) {
        try {
            camera.takePicture(null, null, jpegCallback);
        } catch (Exception e) {
            attemptQRLink();
        }
    }

    /**
     * Stops any running preview, then binds the holder and starts the preview again. Errors are
     * dropped, so with no camera open both steps fail quietly.
     */
    public void refreshCamera(){
        if (surfaceHolder.getSurface() != null) {
            try{
                camera.stopPreview();
            } catch (Exception e) {
            }
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch(Exception e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A size or format change restarts the preview on the changed surface.
        refreshCamera();
    }

    /**
     * Degrees passed to Camera.setDisplayOrientation; surfaceCreated sets it before the camera
     * opens.
     */
    int orientation = 0;
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // open camera
        Display display = context.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // Preview rotation is (90 - display degrees + 360) % 360; for example, ROTATION_180 gives
        // (90 - 180 + 360) % 360 = 270.
        switch(rotation) {
            case Surface.ROTATION_0:
                orientation = 90;
                break;
            case Surface.ROTATION_90:
                orientation = 0;
                break;
            case Surface.ROTATION_180:
                orientation = 270;
                break;
            case Surface.ROTATION_270:
                orientation = 180;
                break;
        }
        // Orientation must be computed first, because the camera callback reads it when it opens
        // the camera.
        requestCamPermissions();
        // Coming back after surfaceDestroyed stopped the capture loop starts it again.
        if (stop) {
            stop = false;
            attemptQRLink();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera when the surface goes away; if no camera was ever opened, the call
        // throws and the exception is ignored.
        try {
            camera.stopPreview();
            camera.release();
        } catch (Exception e){
        }

        // While camera is null, captureImage and refreshCamera fail quietly until surfaceCreated
        // opens a new camera.
        camera = null;
        stop = true;
    }

    /**
     * Once the user allows the camera, it opens; refusing the camera asks no more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request yields empty results and is ignored.
        if (requestCode != CAM_PERMISSIONS_CODE || grantResults.length == 0) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (android.Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Camera granted, whether or not storage was refused: running the request again finds the
        // permission held and opens the camera.
        requestCamPermissions();
    }

    /**
     * Built once on first use and reused; each run opens camera 0 and starts the preview.
     */
    private Runnable camPermissionsCallback;
    /**
     * Once true, later calls skip the permission check and open the camera directly.
     */
    private boolean camPermissionGranted = false;

    public void requestCamPermissions() {

        if (camPermissionsCallback == null) {

            camPermissionsCallback = new Runnable() {

                @Override
                public void run() {
                    try {

                        // If open throws a RuntimeException, for example because the camera is in
                        // use, camera keeps its old value and the capture loop goes on retrying.
                        camera = Camera.open(0);
                        camera.setDisplayOrientation(orientation);

                    } catch (RuntimeException e) {
                        System.err.println(e);
                        return;
                    }

                    Camera.Parameters param = camera.getParameters();
                    // Asks for a 352x288 preview. Continuous video focus is set only when the
                    // camera lists it among its supported modes.
                    param.setPreviewSize(352, 288);
                    if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    try {
                        camera.setParameters(param);
                    } catch (RuntimeException e) {
                        // A camera without that preview size keeps its own.
                        System.err.println(e);
                    }

                    try {
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                    } catch (Exception e) {

                        System.err.println(e);
                    }
                }
            };
        }

        if (camPermissionGranted) {
            camPermissionsCallback.run();
        } else {

            boolean cameraPermission = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            boolean storagePermission = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            List<String> permissionRequest = new ArrayList<>();
            if (!cameraPermission) {
                permissionRequest.add(android.Manifest.permission.CAMERA);
            }
            if (!storagePermission) {
                permissionRequest.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // The camera opens once the camera permission is held; storage is asked for alongside
            // but not needed. After a runtime request, this method has to run again before the
            // camera opens. Below API 23 no request is made.
            if (!cameraPermission) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            permissionRequest.toArray(new String[permissionRequest.size()]),
                            CAM_PERMISSIONS_CODE);
                }
            } else {
                camPermissionGranted = true;
                camPermissionsCallback.run();
            }
        }
    }
}
