/*
 * Checks FlirUsbDevice discovery against Robolectric's shadow UsbManager. A camera from
 * UsbCameraConnection.newCamera is attached, granted permission and connected. The test then
 * checks its calibration file, battery reports, frames, and the disconnect on detach. A paused
 * communicator must still close its connection on detach. Devices with a different vendor, product
 * or endpoint set are rejected. Each USB event is a broadcast whose receivers run on the main
 * looper, so broadcast idles the looper after sending.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zentetor.flironesdk.usb.UsbCameraConnection;
import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {

    /**
     * Endpoint addresses for the fake camera. A device with only 1 and 3 as inputs is rejected, so
     * all three are needed.
     */
    private static final int[] IN = {1, 3, 5};
    private static final int[] OUT = {2, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(UsbManager.class);
    private final SdkFixtures.Events events = new SdkFixtures.Events();

    @After
    public void stop() {
        Device.stopDiscovery();
    }

    private void broadcast(String action, UsbDevice device) {
        // Every broadcast claims permission was granted; the shadow's permission state decides
        // whether the device actually connects.
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plugs the camera in, as the user does, and allows the app to use it.
     */
    private FlirUsbDevice plugIn(UsbDevice camera) throws Exception {
        // Without the USB host feature, FlirUsbDevice would not be among the supported classes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertTrue(Device.getSupportedDeviceClasses(app).contains(FlirUsbDevice.class));
        Device.startDiscovery(app, events);

        // Added without permission first, so the attach broadcast must produce no connection.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertNull(events.heard.poll());
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        // With permission now granted in the shadow, the permission broadcast makes the device
        // connect.
        broadcast("com.android.example.USB_PERMISSION", camera);
        assertEquals("connected", events.heard.poll(5, TimeUnit.SECONDS));
        return (FlirUsbDevice) Device.cachedDevice;
    }

    @Test
    public void cameraPluggedInStreamsFramesUntilUnplugged() throws Exception {
        UsbDevice camera = UsbCameraConnection.newCamera("/dev/bus/usb/001/002", 2507, 6550, IN, OUT);
        Device device = plugIn(camera);

        byte[] calibration = UsbCameraConnection.CALIBRATION.getBytes(StandardCharsets.UTF_8);
        // The calibration file arrives asynchronously, so this polls up to 100 times at 20 ms,
        // about 2 s.
        for (int i = 0; i < 100 && !java.util.Arrays.equals(calibration, FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX]); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(calibration, FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX]);

        assertTrue(device.hasBattery());
        device.setPowerUpdateDelegate(events);
        // Cast to int to match the Integer that Events records.
        assertEquals((int) UsbCameraConnection.BATTERY_PERCENTAGE, events.heard.poll(5, TimeUnit.SECONDS));
        assertEquals(Device.BatteryChargingState.MANAGED_CHARGING, events.heard.poll(5, TimeUnit.SECONDS));

        device.startFrameStream(events);
        // Starting the stream yields a Frame followed by an RBPFrame.
        Frame frame = (Frame) events.heard.poll(5, TimeUnit.SECONDS);
        assertTrue(events.heard.poll(5, TimeUnit.SECONDS) instanceof RBPFrame);
        FrameProcessor processor = new FrameProcessor(app, events, EnumSet.of(RenderedImage.ImageType.ThermalLinearFlux14BitImage));
        RenderedImage image = processor.getProcessedFrames(frame).get(RenderedImage.ImageType.ThermalLinearFlux14BitImage);
        // 29300 is the first pixel value the test expects from the frames UsbCameraConnection
        // sends.
        assertEquals(29300, image.thermalPixelValues()[0]);

        device.stopFrameStream();
        // Wait, clear anything still in flight, then wait again: nothing may arrive once streaming
        // has stopped.
        Thread.sleep(300);
        events.heard.clear();
        Thread.sleep(300);
        assertNull(events.heard.poll());

        shadowOf(usbManager).removeUsbDevice(camera);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        assertEquals("disconnected", events.heard.poll(5, TimeUnit.SECONDS));
        // Only one disconnect is reported, and the cached device is cleared.
        assertNull(events.heard.poll(300, TimeUnit.MILLISECONDS));
        assertNull(Device.cachedDevice);
    }

    @Test
    public void pausedCameraIsStillClosedWhenUnplugged() throws Exception {
        UsbDevice camera = UsbCameraConnection.newCamera("/dev/bus/usb/001/002", 2507, 6550, IN, OUT);
        FlirUsbDevice device = plugIn(camera);
        // Pausing the communicator already reports a disconnect.
        device.usbCommunicator.pause();
        assertEquals("disconnected", events.heard.poll(5, TimeUnit.SECONDS));
        shadowOf(usbManager).removeUsbDevice(camera);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        // The communicator's private connection field is read by reflection and its shadow
        // extracted, to check that detach closed it.
        UsbCameraConnection connection = Shadow.extract(ReflectionHelpers.getField(device.usbCommunicator, "connection"));
        assertTrue(connection.closed);
    }

    @Test
    public void devicesThatAreNotTheCameraAreIgnored() {
        // Another vendor id or product id alone is enough to reject a device.
        assertFalse(UsbCommunicator.deviceIsValid(UsbCameraConnection.newCamera("/dev/bus/usb/001/003", 1234, 6550, IN, OUT)));
        assertFalse(UsbCommunicator.deviceIsValid(UsbCameraConnection.newCamera("/dev/bus/usb/001/004", 2507, 1, IN, OUT)));
        UsbDevice noFrames = UsbCameraConnection.newCamera("/dev/bus/usb/001/005", 2507, 6550, new int[]{1, 3}, OUT);
        assertFalse(UsbCommunicator.deviceIsValid(noFrames));

        Device.startDiscovery(app, events);
        // Even with permission, an invalid device is neither cached nor announced.
        shadowOf(usbManager).addOrUpdateUsbDevice(noFrames, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, noFrames);
        assertNull(Device.cachedDevice);
        assertNull(events.heard.poll());
    }
}
