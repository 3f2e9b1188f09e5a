/*
 * Stand-in for the thermal camera on USB, under Robolectric: the connection to it. Robolectric's
 * own UsbDeviceConnection shadow hands incoming data only to the last request queued, so this one
 * answers each endpoint: on frame endpoint 5 a frame now and then while interface 2 is switched on
 * (SET_INTERFACE, value 1); on file I/O endpoint 3 the camera's files, a zip, once file I/O
 * (interface 1) is switched on; on config endpoint 1 its battery state, once connected. Bulk writes
 * are taken, and close is recorded in closed. newCamera builds the UsbDevice that a run plugs in through ShadowUsbManager.
 */
package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(UsbDeviceConnection.class)
public class UsbCameraConnection {

    static final int SET_INTERFACE = 0x0b;
    static final long FRAME_INTERVAL_MILLISECONDS = 111;
    static final int WIDTH = 120;
    static final int HEIGHT = 160;

    /**
     * The camera's files, as its file I/O sends them.
     */
    public static final String CALIBRATION = "usb camera calibration";

    /**
     * The battery state as the camera sends it on endpoint 1: BATTERY, the percentage, then the
     * charging state's code (2, managed charging).
     */
    public static final byte BATTERY = 'B';
    public static final byte BATTERY_PERCENTAGE = 87;
    static final byte MANAGED_CHARGING = 2;

    private final List<UsbRequest> queued = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private boolean framesOn;
    private boolean fileIoOn;
    private boolean filesSent;
    private boolean batterySent;
    private long nextFrameAt;
    private int frameCount;
    public volatile boolean closed;

    /**
     * A camera with the given ids and the IN endpoints (1, 3, 5) and OUT endpoints (2, 4) given,
     * on interfaces 0, 1 and 2.
     */
    public static UsbDevice newCamera(String name, int vendorId, int productId, int[] inEndpoints, int[] outEndpoints) {
        List<UsbEndpoint> endpoints = new ArrayList<>();
        for (int number : inEndpoints) {
            endpoints.add(new UsbEndpoint(UsbConstants.USB_DIR_IN | number, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0));
        }
        for (int number : outEndpoints) {
            endpoints.add(new UsbEndpoint(UsbConstants.USB_DIR_OUT | number, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0));
        }
        UsbInterface[] interfaces = new UsbInterface[3];
        for (int id = 0; id < interfaces.length; id++) {
            interfaces[id] = new UsbInterface(id, 0, "interface " + id, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            List<UsbEndpoint> own = new ArrayList<>();
            for (UsbEndpoint endpoint : endpoints) {
                // config on interface 0, file I/O on 1, frames on 2
                if (endpoint.getEndpointNumber() <= 2 ? id == 0 : endpoint.getEndpointNumber() <= 4 ? id == 1 : id == 2) {
                    own.add(endpoint);
                }
            }
            interfaces[id].setEndpoints(own.toArray(new UsbEndpoint[0]));
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "thermal camera", 0x80, 250);
        configuration.setInterfaces(interfaces);
        Object builder = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, name), ClassParameter.from(int.class, vendorId),
                ClassParameter.from(int.class, productId), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "thermal camera"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(String.class, "T0001"), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        Class<?> serialReader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(),
                "android.hardware.usb.IUsbSerialReader");
        return ReflectionHelpers.callInstanceMethod(builder, "build",
                ClassParameter.from(serialReader, ReflectionHelpers.createNullProxy(serialReader)));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    /**
     * SET_INTERFACE to interface 1 switches file I/O, to interface 2 the frames.
     */
    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                               int length, int timeout) {
        if (request == SET_INTERFACE && index == 1) {
            fileIoOn = value == 1;
            filesSent = false;
        } else if (request == SET_INTERFACE && index == 2) {
            framesOn = value == 1;
        }
        notifyAll();
        return 0;
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        written.add(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    /**
     * Waits until a queued request completes or is cancelled.
     */
    @Implementation
    protected synchronized UsbRequest requestWait() {
        while (true) {
            for (UsbRequest request : queued) {
                UsbCameraRequest shadow = Shadow.extract(request);
                byte[] data = shadow.cancelled ? new byte[0] : answer(shadow.endpoint.getEndpointNumber());
                if (data != null) {
                    queued.remove(request);
                    shadow.complete(data);
                    return request;
                }
            }
            try {
                wait(10);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    synchronized void queue(UsbRequest request) {
        queued.add(request);
        notifyAll();
    }

    synchronized void wake() {
        notifyAll();
    }

    /**
     * What the endpoint has to send now, or null.
     */
    private byte[] answer(int endpointNumber) {
        if (endpointNumber == 3 && fileIoOn && !filesSent) {
            filesSent = true;
            return cameraFiles(CALIBRATION, "usb camera lcf map");
        }
        if (endpointNumber == 1 && !batterySent) {
            batterySent = true;
            return new byte[]{BATTERY, BATTERY_PERCENTAGE, MANAGED_CHARGING};
        }
        if (endpointNumber == 5 && framesOn && System.currentTimeMillis() >= nextFrameAt) {
            nextFrameAt = System.currentTimeMillis() + FRAME_INTERVAL_MILLISECONDS;
            return frame(frameCount++);
        }
        return null;
    }

    /**
     * A warm spot moving across a cool scene: little-endian 16-bit values.
     */
    private static byte[] frame(int count) {
        byte[] data = new byte[WIDTH * HEIGHT * 2];
        int spotX = count * 7 % WIDTH;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean spot = Math.abs(x - spotX) < 10 && Math.abs(y - HEIGHT / 2) < 10;
                int value = spot ? 31000 : 29300 + y;
                data[2 * (y * WIDTH + x)] = (byte) value;
                data[2 * (y * WIDTH + x) + 1] = (byte) (value >> 8);
            }
        }
        return data;
    }

    /**
     * A camera's files as a zip: its calibration and its LCF map.
     */
    public static byte[] cameraFiles(String calibration, String lcfMap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("CameraFiles/system/calib.rsc"));
            zip.write(calibration.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("CameraFiles/system/maps/ds_we_ap_fi_le_LCFMap.fff"));
            zip.write(lcfMap.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
