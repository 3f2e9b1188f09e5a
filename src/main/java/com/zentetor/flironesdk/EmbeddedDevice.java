/*
 * Drives a thermal camera built into the host device through a native library, and feeds it frames
 * from the host's back-facing visible camera. The constructor loads the library, installs
 * calibration files from a zip that the native side writes, and builds a VisibleCameraModule sized
 * by native dimensions. startFrameStream starts the visible camera and then the native thermal
 * stream on a background thread, and both steps check one static flag that stopFrameStream clears.
 * The module opens the camera asynchronously through camera2: initCam opens it, onOpened starts a
 * capture session, and each YUV image reaches nativeReceivedVisualFrame with a wall-clock
 * timestamp in milliseconds. Module state is guarded by a lock on the module's class object.
 */
package com.zentetor.flironesdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.ZipInputStream;

/**
 * A {@link Device} instance that interfaces with this device's cameras. To instantiate, use
 * new EmbeddedDevice(Device.Delegate).
 */
public class EmbeddedDevice extends Device {
    final static String LOG_TAG = EmbeddedDevice.class.getSimpleName();
    /**
     * Target frame rate used to pick the closest auto-exposure FPS range in initCam.
     */
    final static int PREVIEW_TARGET_FPS = 9;

    /**
     * Receives the three planes of a YUV_420_888 image and its timestamp, already converted to
     * wall-clock milliseconds.
     */
    interface VisibleCameraDelegate {
        void receivedVisualFrameWithTimestamp(ByteBuffer y_data, ByteBuffer u_data, ByteBuffer v_data, long timestamp);
    }

    /**
     * Static, so one pending start is shared by every instance. It is volatile because the start
     * thread reads it outside the instance lock.
     */
    static private volatile boolean frameStreamPending = false;
    private VisibleCameraModule visibleCameraModule;
    /**
     * Forwards each visible frame straight to the native layer, on the thread that delivers camera
     * images.
     */
    private VisibleCameraDelegate visibleCameraDelegate = new VisibleCameraDelegate() {
        @Override
        public void receivedVisualFrameWithTimestamp(ByteBuffer y_data, ByteBuffer u_data, ByteBuffer v_data, long timestamp) {
            nativeReceivedVisualFrame(y_data, u_data, v_data, timestamp);
        }
    };

    /**
     * Besides testing, this call actually loads the native library. The constructor relies on that
     * before it calls initNative. Any failure other than UnsatisfiedLinkError propagates to the
     * caller.
     */
    static boolean deviceExists() {
        boolean deviceExists = true;
        try {
            System.loadLibrary("mbwrapper");
        } catch (UnsatisfiedLinkError e) {
            deviceExists = false;
            Log.i(LOG_TAG, "Embedded Device does not exist.");
        }
        return deviceExists;
    }

    /**
     * Prepare a new EmbeddedDevice instance to be opened using open(), to be used
     * for receiving thermal frame data from the internal device cameras. For example:
     * EmbeddedDevice cameraDevice = new EmbeddedDevice(delegate); cameraDevice.open();
     * cameraDevice.startFrameStream(streamDelegate);
     * // Allow StreamDelegate to handle incoming frames // ... cameraDevice.stopFrameStream();
     * cameraDevice.close();
     *
     * @param deviceDelegate The DeviceDelegate instance to receive Device state change callbacks.
     */
    public EmbeddedDevice(Device.Delegate deviceDelegate) throws Exception {
        // The no-argument constructor does all setup, so the delegate is assigned only after the
        // library, calibration files and camera module are ready.
        this();
        this.delegate = deviceDelegate;
    }

    /**
     * Protected default constructor. Loads the native library, installs the calibration files
     * and prepares the visible camera module.
     */
    protected EmbeddedDevice() throws Exception {
        if (!deviceExists())
            throw new RuntimeException(getClass().getName() + " not supported on this platform");
        // Runs first so the native side is initialised before copyCalibrationZip and the dimension
        // queries below.
        initNative();
        // cachedContext must already be set, because it supplies the external files directory. The
        // native side writes the zip there under a fixed name.
        String zipDestination = cachedContext.getExternalFilesDir(null).getAbsolutePath() + File
                .separator + "cf.zip";
        copyCalibrationZip(zipDestination);
        File calibrationFilesZip = new File(zipDestination);
        FileInputStream calibrationFilesInputStream = new FileInputStream(calibrationFilesZip);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream
                (calibrationFilesInputStream));
        // The calibration contents are read from the zip before the file is deleted further down.
        FrameProcessor.updateCameraFiles(zis);
        // The visible frame size comes from the native layer, so the ImageReader matches what
        // nativeReceivedVisualFrame expects.
        visibleCameraModule = new VisibleCameraModule(visibleCameraDelegate,
                cachedContext, nativeVisualWidth(), nativeVisualHeight(), PREVIEW_TARGET_FPS);
        calibrationFilesZip.delete();
    }

    @Override
    public synchronized void startFrameStream(final Device.StreamDelegate delegate) {
        Log.d("SFS", "startFrameStream called, frameStreamPending = " + frameStreamPending);
        if (!frameStreamPending) {
            frameStreamPending = true;
            new Thread(new Runnable() {
                public void run() {
                    // Each step checks the flag again, so a stopFrameStream that runs in between
                    // skips whatever has not started yet.
                    if (frameStreamPending)
                        visibleCameraModule.startStreaming();
                    if (frameStreamPending)
                        startFrameStreamNative(delegate);
                    // Clearing the flag after both steps lets a later call start the stream again.
                    frameStreamPending = false;
                }
            }).start();
        }
    }

    @Override
    public synchronized void stopFrameStream() {
        frameStreamPending = false;
        visibleCameraModule.stopStreaming();
        visibleCameraModule.close();
        stopFrameStreamNative();
    }

    @Override
    void open() {
        new Thread(new Runnable() {
            public void run() {
                delegate.onDeviceConnected(EmbeddedDevice.this);
            }
        }).start();
    }

    /**
     * Return whether this class represents a Device that is external to the current device.
     *
     * @return false
     */
    public static boolean isExternal() {
        return false;
    }

    @Override
    public void close() {
        // The module is closed here and again inside stopFrameStream. The second pass finds no
        // open camera and only logs that streaming was already stopped.
        visibleCameraModule.close();
        stopFrameStream();
    }

    /**
     * Returns whether this device instance represents a physical Device with a battery level.
     * Since EmbeddedDevice is hardware that is located within hosting device, there is no battery.
     *
     * @return false
     */
    @Override
    public boolean hasBattery() {
        return false;
    }

    /**
     * Sets the implementation class responsible for handling power state updates.
     *
     * @param powerUpdateDelegate An instance implementing PowerUpdateDelegate
     */
    @Override
    public void setPowerUpdateDelegate(Device.PowerUpdateDelegate powerUpdateDelegate) {
        // No battery on embedded devices
        Log.i(LOG_TAG, "NOTICE: internal device, no battery");
    }

    /**
     * Returns whether this device may potentially enable the camera's torch.
     *
     * @return true
     */
    @Override
    public boolean hasTorch() {
        return true;
    }

    /**
     * Enables or disables the current device's camera torch, if available.
     */
    @Override
    public void setTorchMode(boolean torchMode) {
        setTorchModeNative(torchMode);
    }

    /**
     * Returns the upper linear thermal camera range bounds, in degrees Kelvin.
     *
     * @return upper linear thermal camera range bounds, in degrees Kelvin
     */
    @Override
    public float getUpperAccuracyBound() {
        // Evaluates to 393.15 K.
        return 120f + 273.15f; // +120 degrees C
    }

    /**
     * Returns the lower linear thermal camera range bounds, in degrees Kelvin.
     *
     * @return lower linear thermal camera range bounds, in degrees Kelvin
     */
    @Override
    public float getLowerAccuracyBound() {
        // Evaluates to 273.15 K.
        return 0f + 273.15f; // 0 degrees C
    }

    @Override
    int getThermalFrameWidth() {
        return 60;
    }

    @Override
    int getThermalFrameHeight() {
        return 80;
    }

    private native void initNative();

    /**
     * Writes the calibration zip to the given path. The constructor reads it and then deletes it.
     */
    private native void copyCalibrationZip(String destination);

    @Override
    public native void setAutomaticTuning(boolean automatic);

    @Override
    public native void performTuning();

    // Passes the Y, U and V planes of a visible camera frame to the native layer
    native void nativeReceivedVisualFrame(ByteBuffer y_data, ByteBuffer u_data, ByteBuffer v_data, long timestamp);

    /**
     * Together with nativeVisualHeight, this sets the size of the visible ImageReader.
     */
    static native int nativeVisualWidth();

    static native int nativeVisualHeight();

    /**
     * Synchronized on this instance, like the Java methods that call it.
     */
    private synchronized native void startFrameStreamNative(Device.StreamDelegate delegate);

    private synchronized native void stopFrameStreamNative();

    /**
     * Enables or disables the camera's torch.
     */
    private native void setTorchModeNative(boolean torchMode);

    /**
     * Wraps the camera2 lifecycle for one back-facing camera. Every callback runs on a Handler
     * bound to the main looper. Shared fields are changed under a lock on
     * VisibleCameraModule.class, which is one monitor for all instances.
     */
    @TargetApi(23)
    private class VisibleCameraModule implements AutoCloseable {
        static final String LOG_TAG = "vis_cam";
        /**
         * Shared limit for reopen attempts after a disconnect and after errors. CAMERA_RETRY_DELAY
         * is in milliseconds.
         */
        static final int CAMERA_MAX_RETRIES = 9;
        static final int CAMERA_RETRY_DELAY = 600;

        /**
         * Incremented by both onDisconnected and onError. Only onError resets it to zero, and only
         * when it gives up.
         */
        private int mCameraRetryCount = 0;
        CameraDevice mOpenCamera;
        ImageReader mCameraImageReader;
        CameraCaptureSession mCameraCaptureSession;
        /**
         * Offset that turns the camera's nanosecond clock into wall-clock milliseconds.
         * mCaptureCallback updates it for every frame.
         */
        private long mSystemTimeOffsetMillis;
        private CaptureRequest.Builder mRequestBuilder;
        private int mMinFPS;
        private int mMaxFPS;
        private int mTargetFPS;
        private int mVisWidth;
        private int mVisHeight;
        /**
         * Volatile because the image listener and retry threads read it without taking the lock.
         */
        private volatile boolean mStreaming;
        private Context mContext;
        private Handler mHandler;

        CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                Log.v(LOG_TAG, "found camera, opened it for streaming");
                synchronized (VisibleCameraModule.class) {
                    mOpenCamera = camera;
                    if (mStreaming) {
                        setupCapture();
                    }
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // The device is closed and dropped, and a retry thread reopens it after
                // CAMERA_RETRY_DELAY. With the post-increment, counts 0 through 8 each allow a
                // retry, so there are at most nine.
                Log.e(LOG_TAG, "cam device disconnected");
                synchronized (VisibleCameraModule.class) {
                    camera.close();
                    mOpenCamera = null;
                    if (mStreaming && mCameraRetryCount++ < CAMERA_MAX_RETRIES) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(CAMERA_RETRY_DELAY);
                                    initCam(mContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }

            @Override
            public void onError(CameraDevice camera, final int error) {
                Log.e(LOG_TAG, "error opening cam device, " + error);
                synchronized (VisibleCameraModule.class) {
                    // A disabled camera stops retries at once. Otherwise the tenth error, counted
                    // from zero, pushes the count past the limit, which ends streaming and resets
                    // the count.
                    if (CameraDevice.StateCallback.ERROR_CAMERA_DISABLED == error ||
                            ++mCameraRetryCount > CAMERA_MAX_RETRIES) {
                        mStreaming = false;
                        mCameraRetryCount = 0;
                    }
                    camera.close();
                    mOpenCamera = null;
                    // The error is counted once, above.
                    if (mStreaming && mCameraRetryCount <= CAMERA_MAX_RETRIES) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only the in-use error waits before retrying. Other errors
                                    // reopen at once if streaming is still on.
                                    if (CameraDevice.StateCallback.ERROR_CAMERA_IN_USE == error)
                                        Thread.sleep(CAMERA_RETRY_DELAY);
                                    if (mStreaming)
                                        initCam(mContext);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        };
        private VisibleCameraDelegate mDelegate;

        public VisibleCameraModule(VisibleCameraDelegate delegate, Context context, int visWidth,
        int visHeight, int visTargetFPS) {
            mDelegate = delegate;
            mContext = context;
            Log.v(LOG_TAG, "camera module created for " + visWidth + "x" + visHeight + " at " +
                    visTargetFPS + " fps");
            mVisWidth = visWidth;
            mVisHeight = visHeight;
            mTargetFPS = visTargetFPS;
        }

        public void startStreaming() {
            synchronized (VisibleCameraModule.class) {
                if (!mStreaming) {
                    // Images an earlier session left queued are released, not delivered now.
                    for (Image image : imageQueue)
                        image.close();
                    imageQueue.clear();
                    mStreaming = true;
                    // A camera still open from an earlier stopStreaming is reused with a fresh
                    // capture session. Otherwise it is opened asynchronously, and capture starts
                    // in onOpened.
                    if (null == mOpenCamera) {
                        initCam(mContext);
                    } else {
                        setupCapture();
                    }
                } else {
                    Log.w(LOG_TAG, "camera module already started");
                }
            }
        }

        public void stopStreaming() {
            // Closes only the capture session and keeps the device open, so a restart skips
            // reopening. close() releases the device.
            synchronized (VisibleCameraModule.class) {
                if (mStreaming) {
                    mStreaming = false;
                    if (null != mCameraCaptureSession) {
                        try {
                            mCameraCaptureSession.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "camera module already stopped");
                }
            }
        }

        @Override
        public void close() {
            stopStreaming();
            synchronized (VisibleCameraModule.class) {
                if (mOpenCamera != null) {
                    Log.v(LOG_TAG, "closing camera object");
                    mOpenCamera.close();
                    mOpenCamera = null;
                }
            }
        }


        /**
         * Holds up to three acquired images, which matches the reader's maxImages of 3. The 3
         * passed to ArrayDeque is only an initial capacity.
         */
        private final Queue<Image> imageQueue = new ArrayDeque<>(3);

        private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
                = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // When not streaming or without a delegate, nothing is acquired and the frame is
                // only logged.
                if (mStreaming && null != mDelegate) {
                    Image image = mCameraImageReader.acquireLatestImage();
                    if (null != image) {
                        imageQueue.add(image);
                        if (imageQueue.size() == 3)
                            image = imageQueue.poll();
                        else
                            image = imageQueue.peek();

                        // For YUV_420_888, planes 0, 1 and 2 are Y, U and V. The buffers belong to
                        // the image, so the delegate must be done with them before returning,
                        // since the image may be closed right after.
                        Image.Plane[] planes = image.getPlanes();
                        mDelegate.receivedVisualFrameWithTimestamp(planes[0].getBuffer(),
                                planes[1].getBuffer(),
                                planes[2].getBuffer(),
                                (image.getTimestamp() / 1000000L) + mSystemTimeOffsetMillis);
                        // The image is kept open only while it is still the head of the queue. A
                        // polled image is closed here.
                        if (imageQueue.peek() != image)
                            image.close();
                    }
                } else {
                    Log.i(LOG_TAG, "frame captured but not streaming to delegate");
                }

            }
        };

        /**
         * Builds a new ImageReader on every call, including each retry, and closes the one before.
         * Only the first back-facing camera is used. If none exists, it returns without opening
         * anything and without any callback. Exceptions are only printed. Whenever no camera is
         * being opened, streaming is switched off again.
         */
        private void initCam(final Context context) {
            try {
                // The handler is bound to the main looper, so camera state, session and image
                // callbacks all run on the main thread.
                mHandler = new Handler(context.getMainLooper());
                if (mCameraImageReader != null)
                    mCameraImageReader.close();
                // YUV_420_888 at the native visual size, with room for three images outstanding,
                // which the three-slot queue uses.
                mCameraImageReader = ImageReader.newInstance(mVisWidth, mVisHeight,
                        ImageFormat.YUV_420_888, 3);
                mCameraImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);

                CameraManager manager = (CameraManager) context.getSystemService(Context
                        .CAMERA_SERVICE);
                String[] cameraIds = manager.getCameraIdList();
                for (String cameraId : cameraIds) {
                    Log.i(LOG_TAG, "found vis cam: " + cameraId);
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics
                            (cameraId);
                    // The Integer is unboxed for the comparison, so a missing LENS_FACING throws
                    // NullPointerException. That exception lands in the catch below, which turns
                    // streaming off.
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        // Zero for both bounds means nothing has been chosen yet, so the first
                        // range is always taken.
                        int bestFPSRangeLower = 0;
                        int bestFPSRangeUpper = 0;
                        int bestDistanceFromTarget = 0;
                        Range<Integer>[] availableFpsRanges = characteristics.get
                                (CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                        for (Range<Integer> availableFpsRange : availableFpsRanges) {
                            Log.i(LOG_TAG, "found fps range: " + String.valueOf(availableFpsRange
                                    .getLower()) + "," +
                                    String.valueOf(availableFpsRange.getUpper()));
                            int lower = availableFpsRange.getLower();
                            int upper = availableFpsRange.getUpper();
                            // With a target of 9, the ranges [15,15], [7,30] and [5,10] score 12,
                            // 23 and 5, so [5,10] wins. [9,9] scores 0 and ends the search early.
                            int distanceFromTarget = Math.abs(lower - mTargetFPS) + Math.abs
                                    (upper - mTargetFPS);
                            if ((bestFPSRangeLower == 0 && bestFPSRangeUpper == 0) ||
                                    distanceFromTarget < bestDistanceFromTarget) {
                                bestFPSRangeLower = lower;
                                bestFPSRangeUpper = upper;
                                bestDistanceFromTarget = distanceFromTarget;
                                Log.i(LOG_TAG, String.valueOf(availableFpsRange.getLower()) + "," +
                                        String.valueOf(availableFpsRange.getUpper()) + " is best so far");
                            }
                            if (distanceFromTarget == 0) {
                                Log.i(LOG_TAG, String.valueOf(availableFpsRange.getLower()) + "," +
                                        String.valueOf(availableFpsRange.getUpper()) + " is perfect");
                                break;
                            }
                        }
                        // Kept for createCaptureRequest, which sets them as the auto-exposure FPS
                        // range.
                        mMinFPS = bestFPSRangeLower;
                        mMaxFPS = bestFPSRangeUpper;
                        int permissionResult = ActivityCompat.checkSelfPermission
                                (context, android.Manifest.permission.CAMERA);
                        // Without permission, the request is posted to the main thread and no
                        // camera is opened. The next startStreaming, once the permission is granted,
                        // tries again.
                        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                            // Posted to the main thread because requestPermissions needs an
                            // Activity. Any other Context gets only an error log.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (context instanceof Activity)
                                        ActivityCompat.requestPermissions((Activity) context,
                                                new String[]{android.Manifest.permission.CAMERA},
                                                0);
                                    else
                                        Log.e(LOG_TAG, "Camera permission requires Activity " +
                                                "context!");
                                }
                            });
                            mStreaming = false;
                            return;
                        }

                        // Opening is asynchronous, and the result arrives in mStateCallback.
                        // Returning here leaves mStreaming true, so onOpened starts capture.
                        manager.openCamera(cameraId, mStateCallback, mHandler);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No camera was opened, so a later startStreaming tries again.
            mStreaming = false;
        }

        private final CameraCaptureSession.CaptureCallback mCaptureCallback
                = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                         long timestamp, long frameNumber) {
                super.onCaptureStarted(session, request, timestamp, frameNumber);
                // Recomputed at every capture start as the current wall time minus the frame's
                // start time in milliseconds. Example: wall time 1,000,000 and sensor time 5,000
                // give 995,000.
                mSystemTimeOffsetMillis = System.currentTimeMillis() - (timestamp / 1000000L);
            }
        };

        /**
         * Needs both mOpenCamera and mCameraImageReader set. It is called under the class lock
         * from onOpened or startStreaming. The session is configured asynchronously on mHandler.
         */
        private void setupCapture() {
            List<Surface> outputSurfaces = new LinkedList<>();
            outputSurfaces.add(mCameraImageReader.getSurface());
            try {
                mOpenCamera.createCaptureSession(outputSurfaces, new CameraCaptureSession
                        .StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // The session is stored so stopStreaming can close it.
                        mCameraCaptureSession = session;
                        Log.v(LOG_TAG, "creating capture request");
                        createCaptureRequest();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(LOG_TAG, "failed to create capture session");
                        synchronized (VisibleCameraModule.class) {
                            // The camera is closed and its reference cleared. mStreaming keeps its
                            // value.
                            if (mOpenCamera != null) {
                                mOpenCamera.close();
                                mOpenCamera = null;
                            }
                        }
                    }
                }, mHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs under the class lock, so the open camera and reader cannot be swapped while the
         * request is built.
         */
        private void createCaptureRequest() {
            try {
                synchronized (VisibleCameraModule.class) {
                    mRequestBuilder = mOpenCamera.createCaptureRequest(CameraDevice
                            .TEMPLATE_PREVIEW);
                    mRequestBuilder.addTarget(mCameraImageReader.getSurface());
                    // Continuous autofocus plus the FPS range chosen in initCam. The request
                    // targets only the reader's surface.
                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(mMinFPS, mMaxFPS));
                    mRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
                    Log.v(LOG_TAG, "starting repeated frame capture");
                    // A null handler means mCaptureCallback runs on the current thread's looper.
                    // That is the main thread, because onConfigured runs on mHandler.
                    mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(),
                            mCaptureCallback, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
