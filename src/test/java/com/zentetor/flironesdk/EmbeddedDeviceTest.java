/*
 * Checks discovery, streaming, tuning and the visible camera of EmbeddedDevice, with
 * ShadowEmbeddedDevice registered through @Config. Each test grants the camera, registers a
 * back-facing camera with chosen frame-rate ranges, and waits for "connected" on
 * SdkFixtures.Events. Its heard queue collects what the delegate receives: event strings, frames
 * and tuning states. Private fields of the visible camera module are read by reflection to check
 * its open camera, its picture width and its chosen frame rates. Discovery is stopped after every
 * test so each one starts anew.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a phone with a built-in thermal camera: ShadowEmbeddedDevice stands in for its library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEmbeddedDevice.class)
public class EmbeddedDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkFixtures.Events events = new SdkFixtures.Events();

    @Before
    public void grantCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        // startDiscovery throws IllegalStateException while discovery is running, so the next test
        // could not start without this.
        Device.stopDiscovery();
    }

    /**
     * A varargs parameter of a generic type raises an unchecked warning, which this suppresses.
     */
    @SuppressWarnings("unchecked")
    private void addBackCamera(Range<Integer>... fpsRanges) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The ranges are handed over as given, as the camera's available AE target frame rates.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        shadowOf((CameraManager) app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    private Object visibleCamera(Device device, String field) {
        // The field names must match the private fields of Device's visibleCameraModule, or
        // reflection fails.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(device, "visibleCameraModule"), field);
    }

    /**
     * Lets the main looper run the camera's callbacks until the visible camera is open.
     */
    private void assertVisibleCameraOpens(Device device) throws InterruptedException {
        // This makes up to 50 passes of idling and sleeping 20 ms, about one second in all.
        for (int i = 0; i < 50 && visibleCamera(device, "mOpenCamera") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(visibleCamera(device, "mOpenCamera"));
    }

    @Test
    public void builtInCameraConnectsAndStreams() throws Exception {
        addBackCamera(new Range<>(15, 30), new Range<>(9, 9));
        assertTrue(Device.getSupportedDeviceClasses(app).contains(EmbeddedDevice.class));
        Device.startDiscovery(app, events);
        assertEquals("connected", events.heard.poll(5, TimeUnit.SECONDS));
        Device device = Device.cachedDevice;
        assertTrue(device instanceof EmbeddedDevice);
        // Starting discovery again while it runs must throw and must leave the cached device in
        // place.
        assertThrows(IllegalStateException.class, () -> Device.startDiscovery(app, events));
        assertSame(device, Device.cachedDevice);
        // The calibration text reported for the built-in camera must land in
        // FrameProcessor.cameraFiles at CALIB_DATA_INDEX as UTF-8 bytes. No cf.zip may be written
        // to the external files directory.
        assertArrayEquals(ShadowEmbeddedDevice.CALIBRATION.getBytes(StandardCharsets.UTF_8),
                FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX]);
        assertFalse(new File(app.getExternalFilesDir(null), "cf.zip").exists());
        assertEquals(ShadowEmbeddedDevice.VISUAL_WIDTH, (int) (Integer) visibleCamera(device, "mVisWidth"));

        device.startFrameStream(events);
        // The built-in camera's frames must be 60 × 80.
        NativeFrame frame = NativeFrame.of((Frame) events.heard.poll(5, TimeUnit.SECONDS));
        assertEquals(60, frame.width);
        assertEquals(80, frame.height);
        assertVisibleCameraOpens(device);

        device.setTorchMode(true);
        assertTrue(((ShadowEmbeddedDevice) Shadow.extract(device)).torchOn);
        device.stopFrameStream();
        // The sleep lets frames still in flight arrive before the queue is cleared, so they are
        // not mistaken for tuning events.
        Thread.sleep(300);
        events.heard.clear();
        device.performTuning();
        // Tuning must report InProgress and then Tuned, with nothing more within the next 300 ms.
        assertEquals(Device.TuningState.InProgress, events.heard.poll());
        assertEquals(Device.TuningState.Tuned, events.heard.poll());
        Thread.sleep(300);
        assertNull(events.heard.poll());
        // Stopping the stream must also close the visible camera.
        assertNull(visibleCamera(device, "mOpenCamera"));
    }

    /**
     * The user allows the camera only after the stream first started: starting again opens it.
     */
    @Test
    public void visibleCameraOpensOnTheNextStartOnceAllowed() throws Exception {
        // With the camera denied, thermal frames still arrive but the visible camera stays closed.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        addBackCamera(new Range<>(9, 9));
        Device.startDiscovery(app, events);
        Device device = Device.cachedDevice;
        assertEquals("connected", events.heard.poll(5, TimeUnit.SECONDS));
        device.startFrameStream(events);
        assertTrue(events.heard.poll(5, TimeUnit.SECONDS) instanceof Frame);
        assertNull(visibleCamera(device, "mOpenCamera"));
        // This waits up to about one second for frameStreamPending to clear, so the second start
        // begins after the first has finished.
        for (int i = 0; i < 50 && (Boolean) ReflectionHelpers.getField(device, "frameStreamPending"); i++) {
            Thread.sleep(20);
        }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        device.startFrameStream(events);
        assertVisibleCameraOpens(device);
    }

    @Test
    public void visibleCameraTakesTheFrameRateClosestToTheTarget() throws Exception {
        // Among 15–30, 5–10, 7–15 and 4–11, the module is expected to choose 5–10.
        addBackCamera(new Range<>(15, 30), new Range<>(5, 10), new Range<>(7, 15), new Range<>(4, 11));
        Device.startDiscovery(app, events);
        Device device = Device.cachedDevice;
        assertEquals("connected", events.heard.poll(5, TimeUnit.SECONDS));
        device.startFrameStream(events);
        assertTrue(events.heard.poll(5, TimeUnit.SECONDS) instanceof Frame);
        assertEquals(5, (int) (Integer) visibleCamera(device, "mMinFPS"));
        assertEquals(10, (int) (Integer) visibleCamera(device, "mMaxFPS"));
    }
}
