package com.zentetor.flironesdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

/**
 * Represents a specific type of FLIR camera being discovered and connected to.
 * Override to implement support for specific devices and change discovery logic.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Device implements Closeable {
    /**
     * Enum describing the possible states of the battery charging
     */
    public enum BatteryChargingState {
        NO_CHARGING(1),
        MANAGED_CHARGING(2),
        FAULT(4),
        FAULT_HEAT(5),
        FAULT_BAD_CHARGER(6),
        CHARGING_SMART_PHONE_FAULT_HEAT(7),
        MANAGED_CHARGING_ONLY(8),
        CHARGING_SMART_PHONE_ONLY(9),
        BAD(255);
        private final int value;
        /**
         * Sized for the nine constants. Codes are sparse (3 is unused), so lookup goes by the
         * reported integer rather than by ordinal.
         */
        private static final SparseArray<BatteryChargingState> lookup = new SparseArray<>(10);

        static {
            // Runs after every constant has been constructed, so getValue() already returns each
            // constant's code here.
            for (BatteryChargingState s : EnumSet.allOf(BatteryChargingState.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * Never returns null. Any code without a constant, such as 3 or 10, logs a warning and
         * maps to BAD.
         */
        public static BatteryChargingState get(int value) {
            BatteryChargingState got = lookup.get(value);
            if (got == null) {
                Log.w(LOG_TAG, "Error: unknown battery charging state reported.");
                got = BatteryChargingState.BAD;
            }
            return got;
        }

        BatteryChargingState(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    public enum TuningState {
        TuningRequired,
        InProgress,
        Tuned,
        TuningSuggested,
        ApproximatelyTuned,
        Unknown
    }

    /**
     * Whether the app has been blacklisted by the DRM check
     */
    private static boolean appIsBlacklisted = false;

    /**
     * Delegate to be notified of connection/disconnection and tuning state changes
     */
    public interface Delegate {
        /**
         * Indicates that a Device has been connected and is ready to use
         *
         * @param connectedDevice The connected device
         */
        void onDeviceConnected(Device connectedDevice);

        /**
         * Indicates that a Device has been disconnected and should no longer be used
         *
         * @param disconnectedDevice The now-disconnected device
         */
        void onDeviceDisconnected(Device disconnectedDevice);

        /**
         * Reports that the current tuning state has changed
         *
         * @param state The new tuning state
         */
        void onTuningStateChanged(TuningState state);

        /**
         * Reports that the current automatic tuning state has changed
         *
         * @param enabled true if a new automatic tuning request has begun
         */
        void onAutomaticTuningChanged(boolean enabled);
    }

    /**
     * Delegate to be notified when a new thermal image is received
     */
    public interface StreamDelegate {
        /**
         * Called when a new Frame is received
         *
         * @param frame The newly received frame
         */
        void onFrameReceived(Frame frame);
    }

    /**
     * Delegate to be notified when new power update information is available
     */
    public interface PowerUpdateDelegate {
        /**
         * Values come from BatteryChargingState.get, so an unknown code arrives as BAD rather than
         * null.
         */
        void onBatteryChargingStateReceived(BatteryChargingState batteryChargingState);

        void onBatteryPercentageReceived(byte percentage);
    }

    /**
     * Contains a cached reference to any connected device
     */
    protected static Device cachedDevice = null;

    /**
     * Contains a cached reference to the current discovery Delegate
     */
    protected static Delegate cachedDelegate = null;

    /**
     * Contains a cached reference to the current context
     */
    protected static Context cachedContext = null;

    /**
     * The delegate to be notified of this device's connection and tuning changes
     */
    protected Delegate delegate;

    /**
     * The USB device behind this Device, when it is one
     */
    protected UsbDevice usbDevice;

    /**
     * The action broadcast for when this application has permissions to connect to a USB device
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * The action broadcast for when a USB device is physically connected
     */
    private static final String ACTION_USB_CONNECT = "android.hardware.usb.action.USB_DEVICE_ATTACHED";

    /**
     * The action broadcast for when a USB device is physically disconnected
     */
    private static final String ACTION_USB_DISCONNECT = "android.hardware.usb.action.USB_DEVICE_DETACHED";


    static final String LOG_TAG = Device.class.getSimpleName();

    static {
        // Loaded when the class initialises so that initNativeBridge can be bound. If the library
        // is absent, loading Device fails with UnsatisfiedLinkError.
        System.loadLibrary("systemimage");
    }

    private static boolean unresolvedPermission = false;

    /**
     * True if the Broadcast Receiver has been registered and connection notifications have been enabled
     */
    private static boolean registeredReceiver = false;

    /**
     * Returns the set of supported FLIR device classes
     */
    public static final Set<Class<? extends Device>> getSupportedDeviceClasses(Context context) {
        // SimulatedDevice is always offered. EmbeddedDevice takes precedence, and FlirUsbDevice is
        // offered only when there is no embedded device and the platform reports USB host support.
        HashSet<Class<? extends Device>> newSet = new HashSet<Class<? extends Device>>();
        newSet.add(SimulatedDevice.class);
        if (EmbeddedDevice.deviceExists())  {
            newSet.add(EmbeddedDevice.class);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            newSet.add(FlirUsbDevice.class);
        }
        return newSet;
    }

    /**
     * A BroadcastReceiver for handling USB device connections and disconnections
     */
    private static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_CONNECT.equals(action)) {
                // When a new USB device is connected
                Log.i(LOG_TAG,  "Received USB Device connect event " + usbDeviceString(usbDevice));

                // Only this branch guards against SecurityException; the permission branch below
                // calls the same method unguarded.
                try {
                    connectToArbitraryDevice(context);
                } catch (SecurityException ex) {
                    Log.e(LOG_TAG, "Error requesting permission for USB device!");
                    ex.printStackTrace();
                }

            } else if (ACTION_USB_PERMISSION.equals(action)) {
                //  When the user confirms or denies USB permissions

                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                if (permissionGranted) {
                    // User accepts our USB permissions. Continue USB attach event processing.
                    Log.i(LOG_TAG, "Permission granted for USB device " + usbDeviceString(usbDevice));
                    connectToArbitraryDevice(context);
                } else {
                    Log.w(LOG_TAG, "Permission denied for USB device " + usbDeviceString(usbDevice));
                }
            } else if (ACTION_USB_DISCONNECT.equals(action)) {
                // When a USB device is disconnected

                if (cachedDevice == null || !usbDevice.equals(cachedDevice.usbDevice)) {
                    Log.i(LOG_TAG, "Received irrelevant USB device disconnect event. Event device = " + usbDeviceString(usbDevice) + ", Cached device = " + usbDeviceString((cachedDevice == null) ? null : cachedDevice.usbDevice));
                } else {
                    Log.i(LOG_TAG, "Received USB Device disconnect event for currently connected FLIR ONE device, shutting it down");
                    // The follow-up search does nothing unless cachedDevice is null by then,
                    // because connectToArbitraryDevice returns early while a device is cached.
                    cachedDevice.close();

                    // Search for a new device to connect to
                    connectToArbitraryDevice(context);
                }
            }
        }
    };

    private static String usbDeviceString(UsbDevice device) {
        return (device == null) ? "(null)" : "(ProductID = 0x" + Integer.toHexString(device.getProductId()) +
                ", VendorID = 0x" + Integer.toHexString(device.getVendorId()) + ")";
    }


    /**
     * Request and connect to a specific UsbDevice, if possible
     *
     * @param context   the application context
     * @param usbDevice the device we will attempt to connect to
     * @throws Exception if the device connection fails
     */
    private static void connectToSpecificUSBDevice(Context context, UsbDevice usbDevice) throws Exception {
        Log.i(LOG_TAG, "Attempting to connect to USB device " + usbDeviceString(usbDevice));

        // Only one device may be connected at a time.
        if (cachedDevice != null) {
            throw new Exception("Another device is already connected");
        }

        if (usbDevice == null) {
            throw new Exception("Attempted to connect to a null device");
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new Exception("Unable to acquire UsbManager instance");
        }

        // Use UsbManager.openDevice() with our UsbDevice to retrieve our UsbDeviceConnection.
        UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
        if (usbConnection == null) {
            throw new Exception("Unable to open a UsbDeviceConnection");
        }

        // The Device constructor already stores the new object in cachedDevice and throws if
        // another is cached; this assignment stores the same object.
        cachedDevice = new FlirUsbDevice(usbDevice, usbConnection, cachedDelegate);
        cachedDevice.open();
    }

    /**
     * Searches Android's internal records of attached USB devices to determine if a relevant device
     * is already connected. If not, begins the handshake process to connect to the first valid device.
     * Meant as a delegate to BroadcastReceiver, but can also be invoked by apps that aren't listening
     * for the permission request broadcasts.
     *
     * @param context the application context
     */
    protected static void connectToArbitraryDevice(Context context) {
        Log.i(LOG_TAG, "Attempting to connect to any valid USB device");

        // Both guards must pass: no device cached, and discovery started with the receiver
        // registered.
        if (cachedDevice != null) {
            Log.i(LOG_TAG, "Connection already active, doing nothing!");
            return;
        }

        if (!registeredReceiver) {
            Log.i(LOG_TAG, "Discovery not active, doing nothing!");
            return;
        }


        // The loop does not stop after a success. Later valid devices that already have permission
        // fail in connectToSpecificUSBDevice because a device is cached, and that failure is only
        // logged.
        boolean devicesSuccessfullyConnectedTo = false;
        UsbDevice deviceWithoutPermission = null;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> usbDeviceEntry : deviceList.entrySet()) {
            UsbDevice usbDevice = usbDeviceEntry.getValue();

            // Identify USB devices that are recognized as our FLIR device,
            // and are listening to our USB port. Then choose the first one
            // that we already have permission for.
            if (UsbCommunicator.deviceIsValid(usbDevice)) {

                if (usbManager.hasPermission(usbDevice)) {

                    // We already have permission for this device,
                    // attempt to open a connection to it.
                    try {
                        connectToSpecificUSBDevice(context, usbDevice);
                        devicesSuccessfullyConnectedTo = true;
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Unable to connect to USB device: " + ex.getMessage());
                    }
                } else {
                    // We don't currently have permission for this device.
                    // Save a reference to it, to be used in a permission request after this loop.
                    if (deviceWithoutPermission == null) {
                        // Only the first valid device lacking permission is kept, so each call
                        // makes at most one permission request.
                        deviceWithoutPermission = usbDevice;
                    }
                }
            }
        }

        // Permission is requested only when no device could be connected.
        if (!devicesSuccessfullyConnectedTo && (deviceWithoutPermission != null)) {
            // If we found a relevant device but didn't already have permission, request it.
            // The result is delivered as a permission broadcast to our BroadcastReceiver,
            // which then calls connectToArbitraryDevice() again.

            Log.i(LOG_TAG, "Requesting permission for valid USB device " + usbDeviceString(deviceWithoutPermission));

            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(deviceWithoutPermission, mPermissionIntent);
        }
    }

    /**
     * Updates the camera files from the given zip archive bytes
     *
     * @param cameraFilesZip The zip archive containing the update files
     */
    protected static void updateCameraFiles(byte[] cameraFilesZip) {
        Log.d("DCF", "Device updateCameraFiles called");
        // The bytes are read as a zip stream; parsing the entries is left to FrameProcessor.
        ByteArrayInputStream bis = new ByteArrayInputStream(cameraFilesZip);
        ZipInputStream zis = new ZipInputStream(bis);
        FrameProcessor.updateCameraFiles(zis);
    }

    /**
     * Returns whether the current device has a torch
     *
     * @return true if the device has a torch
     */
    public boolean hasTorch() {
        // Default is no torch. Subclasses with one override this together with setTorchMode, which
        // does nothing by default.
        return false;
    }

    public void setTorchMode(boolean on) {
    }

    /*
     * Informs the FLIR SDK of whether the current device is using an external lens or not.
     *
     * @return True if the current device is using an external lens
     */
    public static boolean isExternal() {
        return false;
    }

    /*
     * To be implemented by the user in order to inform the FLIR SDK of the upper
     * temperature accuracy bound on the current device.
     *
     * @return The upper accuracy bound of the device in Kelvin degrees
     */
    public float getUpperAccuracyBound() {
        // 120 °C expressed in kelvin: 120 + 273.15 = 393.15 K.
        return 120F + 273.15F;
    }

    /*
     * To be implemented by the user in order to inform the FLIR SDK of the lower
     * temperature accuracy bound on the current device.
     *
     * @return The lower accuracy bound of the device in Kelvin degrees
     */
    public float getLowerAccuracyBound() {
        // 0 °C expressed in kelvin: 273.15 K.
        return 0F + 273.15F;
    }

    /**
     * To be implemented by the user in order to inform the FLIR SDK of the thermal frame width of
     * the current device.
     * @return The width of the current device in pixels.
     */
    int getThermalFrameWidth() {
        // Defaults are 120 pixels wide by 160 high; subclasses override these for other sensors.
        return 120;
    }

    /**
     * To be implemented by the user in order to inform the FLIR SDK of the thermal frame height of
     * the current device.
     * @return The height of the current device in pixels.
     */
    int getThermalFrameHeight() {
        return 160;
    }

    /**
     * Device must be subclassed, so creation is limited to the library
     *
     * @throws Exception if another Device is currently connected
     */
    protected Device() throws Exception {
        // Registration happens here, before any subclass constructor body runs, so a subclass that
        // throws afterwards still leaves cachedDevice pointing at it.
        if (cachedDevice != null)
            throw new Exception("Attempted to connect a Device when another was already connected!");

        if (appIsBlacklisted)
            throw new Exception("App is blacklisted");

        cachedDevice = this;
    }

    /**
     * Starts the discovery process, which will listen for USB device broadcasts and check for
     * device support.
     *
     * @param context  the current context
     * @param delegate the Delegate to be notified of connects and disconnects
     */
    public static synchronized void startDiscovery(Context context, Delegate delegate) throws IllegalStateException {
        // Stored first because setBlacklisted and the marker file path both read cachedContext.
        cachedContext = context;

        if (BuildConfig.blacklistEnabled) {
            // The marker file in the app's files directory records an earlier positive check. Its
            // presence ends startDiscovery without starting any discovery.
            File cacheFile = new File(cachedContext.getFilesDir().getAbsolutePath() + File.separator + "b329df72fd290b11d86cc824273bc7487fa5a3d0");

            if (cacheFile.exists()) {
                // If already blocked, then no reason to check server again
                setBlacklisted();

                return;
            } else {
                // Check server for DRM blocks
                String pn = cachedContext.getApplicationInfo().packageName;
                // The check runs in the background while discovery continues. A positive result
                // later closes whatever device is connected, on the main thread.
                new CheckBlacklistTask().execute(pn);
            }
        }

        // Calling this a second time throws unless stopDiscovery ran in between, also when it found
        // an embedded device, which registers no receiver and stays open.
        if (registeredReceiver || cachedDevice instanceof EmbeddedDevice) {
            throw new IllegalStateException("Device discovery already started");
        }

        Log.i(LOG_TAG, "Starting USB device discovery");

        cachedDelegate = delegate;

        String model = Build.MODEL;
        Log.d("model", model);

        boolean didFindEmbeddedDevice = false;
        try {
            // The embedded device is tried first; its constructor throws when none exists.
            cachedDevice = new EmbeddedDevice(cachedDelegate);
            didFindEmbeddedDevice = true;
        } catch (Exception e) {
            didFindEmbeddedDevice = false;
            // Cleared so that connectToArbitraryDevice, which returns early while cachedDevice is
            // set, can proceed with USB.
            cachedDevice = null;
        }

        if (didFindEmbeddedDevice) {
            // With an embedded device no receiver is registered and registeredReceiver stays
            // false.
            cachedDevice.open();
        } else {
            if (registeredReceiver) {
                throw new IllegalStateException("Device discovery already started");
            }

            Log.i(LOG_TAG, "Starting USB device discovery");

            // One receiver is registered three times, once per filter. A single unregisterReceiver
            // call removes all three.
            cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_DISCONNECT));
            cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_CONNECT));
            // Must be set before connectToArbitraryDevice, which returns early while it is false.
            registeredReceiver = true;

            connectToArbitraryDevice(context);
        }
    }

    /**
     * Shows toasts, so it must run on the main thread; onPostExecute provides that for the
     * background check. Closes any connected device and creates the marker file so later starts
     * skip the server check. If creating the file fails, the error is only printed and the next
     * start asks the server again.
     */
    private static void setBlacklisted() {
        CharSequence applicationName = cachedContext.getApplicationInfo().loadLabel(cachedContext.getPackageManager());

        String violationWarning = applicationName + " has been flagged for a potential violation of SDK licensing terms.";
        Toast t = Toast.makeText(cachedContext, violationWarning, Toast.LENGTH_LONG);
        Toast t2 = Toast.makeText(cachedContext, "Please contact the app developer.", Toast.LENGTH_LONG);

        t2.setGravity(Gravity.CENTER, 0, 0);
        t.setGravity(Gravity.CENTER, 0, 0);

        t.show();
        t2.show();

        appIsBlacklisted = true;
        if (cachedDevice != null) {
            cachedDevice.close();
            cachedDevice = null;
        }

        Log.e("FLIRSDK", violationWarning);

        File cache = new File(cachedContext.getFilesDir().getAbsolutePath() + File.separator + "b329df72fd290b11d86cc824273bc7487fa5a3d0");

        try {
            cache.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Yields true only when the fetched text contains the package name. Any IOException yields
     * false, so a failed request never flags the app.
     */
    private static class CheckBlacklistTask extends AsyncTask<String, Void, Boolean> {

        private String packageName;

        @Override

        protected Boolean doInBackground(String... params) {
            packageName = params[0];

            InputStream is = null;
            int buffSize = 500;

            try {
                URL url = new URL("http://sdk-portal.example/violationlist");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Read timeout is 10 s and connect timeout is 15 s.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();
                int response = conn.getResponseCode();


                // HttpURLConnection does not follow redirects that switch between http and https
                // on its own. One 301 or 302 hop is followed here, with the Set-Cookie value
                // passed back as Cookie.
                if (response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = conn.getHeaderField("Location");
                    String cookies = conn.getHeaderField("Set-Cookie");
                    URL url2 = new URL(location);
                    conn = (HttpURLConnection) url2.openConnection();
                    conn.setRequestProperty("Cookie", cookies);
                }

                is = conn.getInputStream();

                Reader reader = new InputStreamReader(is, "UTF-8");
                char[] buffer = new char[buffSize];

                StringBuilder textString = new StringBuilder(buffSize);
                while (reader.read(buffer) > 0) {
                    textString.append(buffer);
                    buffer = new char[buffSize];
                }

                // This is a substring match, so "com.a.b" also matches an entry "com.a.bc".
                return textString.toString().contains(packageName);
            } catch (IOException e) {
                return false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean blacklisted) {
            if (blacklisted)
                setBlacklisted();
        }
    }


    /**
     * Stops any active discovery processes, closing the current device if one was connected.
     */
    public static synchronized void stopDiscovery() {
        // Leaves cachedDelegate and cachedContext in place; only the receiver and the device are
        // released.
        Log.i(LOG_TAG, "Stopping USB device discovery");

        // Stop listening for USB events; unregistering fails if the
        // receiver was not registered, which shouldn't crash the app.
        if (registeredReceiver) {
            // Cleared before unregistering, so the flag is false even when unregistering throws.
            registeredReceiver = false;
            try {
                cachedContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG,  "Broadcast Receiver was not previously registered. This likely won't cause any problems");
                e.printStackTrace();
            }
        }

        // If a FLIR device is connected, then close it
        if (cachedDevice != null) {
            // close() runs before the reference is dropped, so the device can release its
            // resources while still reachable.
            cachedDevice.close();
            cachedDevice = null;
        }
    }

    /**
     * Bound through the library loaded in the static initialiser.
     */
    protected native void initNativeBridge(Delegate delegate);

    /**
     * Opens the device and sets up any needed resources
     */
    abstract void open();

    /**
     * Closes the device and releases any in-use resources
     */
    public abstract void close();

    /**
     * Starts streaming frames to the given delegate
     *
     * @param streamDelegate the delegate to receive frames
     */
    public abstract void startFrameStream(StreamDelegate streamDelegate);

    /**
     * Stops the frame stream and releases any other resources
     */
    public abstract void stopFrameStream();

    /**
     * Starts the process of correcting for thermal drift
     */
    public abstract void performTuning();

    /**
     * Enables or disables automatic tuning to correct for thermal drift.
     *
     * @param enabled whether automatic tuning is active or not
     */
    public abstract void setAutomaticTuning(boolean enabled);

    /**
     * Returns true if the current connected device has a battery with a readable charging state and percentage available.
     */
    public abstract boolean hasBattery();

    /**
     * Sets the delegate to be notified when the battery percentage or charging state changes.
     */
    public abstract void setPowerUpdateDelegate(PowerUpdateDelegate powerUpdateDelegate);
}
