package com.zentetor.flironesdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.nio.ByteBuffer;

/**
 * A {@link Device} instance that interfaces with a FLIR One external camera device over USB.
 */
public class FlirUsbDevice extends Device {
    private static String LOG_TAG = FlirUsbDevice.class.getName();

    /**
     * Protected default constructor. Does not do any initialization except for the device object
     * itself.
     */
    protected FlirUsbDevice() throws Exception {}

    /**
     * Field initializers run before the constructor body, so this delegate exists when it is
     * passed to UsbCommunicator. Every USB event is forwarded straight to native code.
     */
    protected UsbCommunicator.Delegate usbDelegate = new
            UsbCommunicator.Delegate() {
        @Override
        public void onCommunicationAvailabilityChange(boolean transportDidBecomeAvailable) {
            Log.d(LOG_TAG, "onCommunicationAvailabilityChange!");
            deviceConnectionDidChange(transportDidBecomeAvailable);
        }

        @Override
        public void onDataReceived(byte[] recvBuffer, UsbCommunicator.ProtocolType protocolType) {
            handleDataFromDevice(recvBuffer, protocolType);
        }

        @Override
        public void onDataReceived(final ByteBuffer recvBuffer, final int bufferLength,
                                   final UsbCommunicator.ProtocolType protocolType) {
            handleDataBufferFromDevice(recvBuffer, bufferLength, protocolType);
        }
    };

    protected UsbCommunicator usbCommunicator;

    /**
     * The native bridge is initialized with the delegate before the communicator is handed to
     * native code.
     */
    FlirUsbDevice(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, Device.Delegate delegate)
            throws Exception {
        this();
        Log.i("Device", "Physical device constructor");
        this.usbDevice = usbDevice;
        usbCommunicator = new UsbCommunicator(usbDevice, usbDeviceConnection, usbDelegate);
        this.delegate = delegate;
        initNativeBridge(delegate);
        setUsbCommunicator(usbCommunicator);
    }

    @Override
    void open() {
        Log.i("Device", "Opening device");
        if (null != usbCommunicator) {
            Log.i("Device", "Opening USB device");
            usbCommunicator.connect();
        }
    }

    /**
     * Return whether this class represents a Device that is external to the current device.
     *
     * @return true
     */
    public static boolean isExternal() {
        return true;
    }

    @Override
    public void close() {
        Log.i("Device", "Closing device");
        // Ensure this instance is indeed the cached one
        if (this == cachedDevice) {
            stopFrameStream();
            if (null != usbCommunicator)
                usbCommunicator.close();
            // Cleared before searching again, so a newly found device can become the cached one.
            cachedDevice = null;
            connectToArbitraryDevice(cachedContext);
        } else {
            Log.w("Device", "Attempted to close already-closed device instance!");
        }
    }

    /**
     * Returns whether this device instance represents a physical Device with a battery level.
     * Since this is external hardware, it is battery-powered.
     *
     * @return true
     */
    @Override
    public boolean hasBattery() {
        return true;
    }

    native void deviceConnectionDidChange(boolean connected);

    native void setUsbCommunicator(UsbCommunicator usbCommunicator);

    native void handleDataFromDevice(byte[] recvBuffer, UsbCommunicator.ProtocolType protocolType);

    native void handleDataBufferFromDevice(ByteBuffer recvBuffer, int bufferLength,
                                           UsbCommunicator.ProtocolType protocolType);

    @Override
    public native void startFrameStream(Device.StreamDelegate delegate);

    @Override
    public native void stopFrameStream();

    @Override
    public native void setAutomaticTuning(boolean automatic);

    @Override
    public native void performTuning();

    @Override
    public native void setPowerUpdateDelegate(Device.PowerUpdateDelegate powerUpdateDelegate);
}
