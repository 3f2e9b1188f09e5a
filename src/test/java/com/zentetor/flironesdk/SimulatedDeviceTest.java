/*
 * Drives SimulatedDevice, fed a zip from SdkFixtures.framesZip and a starting battery level,
 * through the Events recorder. It covers connecting, power reports, charge cable changes, frame
 * streaming, tuning, and disconnecting when discovery stops. Callbacks land in events.heard in
 * arrival order, so the tests take them one at a time with next and check order as well as values.
 * Discovery is stopped after every test.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulatedDeviceTest {

    private final SdkFixtures.Events events = new SdkFixtures.Events();

    @After
    public void stop() {
        Device.stopDiscovery();
    }

    private Object next() throws InterruptedException {
        // Waits up to 5 s and returns null if nothing arrives, which then fails the caller's
        // assert.
        Object heard = events.heard.poll(5, TimeUnit.SECONDS);
        return heard;
    }

    @Test
    public void simulatedCameraConnectsStreamsReportsPowerAndTunes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Device.getSupportedDeviceClasses(context).contains(SimulatedDevice.class));
        Device.startDiscovery(context, events);

        SimulatedDevice device = new SimulatedDevice(events, context,
                new ByteArrayInputStream(SdkFixtures.framesZip(1000, 5000)), 50f);
        assertEquals("connected", next());

        // Setting the delegate makes the device report the percentage and then the charging state
        // straight away.
        device.setPowerUpdateDelegate(events);
        assertEquals(50, next());
        assertEquals(Device.BatteryChargingState.MANAGED_CHARGING, next());
        device.setChargeCableState(false);
        assertEquals(Device.BatteryChargingState.NO_CHARGING, next());

        device.startFrameStream(events);
        RBPFrame first = (RBPFrame) next();
        RBPFrame second = (RBPFrame) next();
        assertEquals(1000, NativeFrame.of(first).thermal[0]);
        assertEquals(5000, NativeFrame.of(second).thermal[0]);
        // The visual picture is 240 wide, twice the thermal width.
        assertEquals(SdkFixtures.WIDTH, NativeFrame.of(first).visual.getWidth() / 2);
        device.stopFrameStream();
        // The pause lets frames already in flight arrive before the queue is cleared, so they
        // cannot be mistaken for tuning events.
        Thread.sleep(300);
        events.heard.clear();

        device.performTuning();
        assertEquals(Device.TuningState.InProgress, next());
        assertEquals(Device.TuningState.Tuned, next());
        device.setAutomaticTuning(true);
        assertEquals("automatic tuning true", next());

        Device.stopDiscovery();
        assertEquals("disconnected", next());
        // After discovery stops, the cache no longer holds this device.
        assertNotSame(device, Device.cachedDevice);
    }

    @Test
    public void simulatedCameraOpensAndClosesWithoutAUsbConnection() throws Exception {
        SimulatedDevice device = new SimulatedDevice(events, RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(SdkFixtures.framesZip(1000)), 50f);
        assertEquals("connected", next());
        // open and close work without any USB connection.
        device.open();
        device.close();
        assertEquals("disconnected", next());
    }

    @Test
    public void batteryDrainsWithoutTheCable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimulatedDevice device = new SimulatedDevice(events, context,
                new ByteArrayInputStream(SdkFixtures.framesZip(1000)), 35f);
        device.setChargeCableState(false);
        device.setPowerUpdateDelegate(events);
        // Drops the reports made when the delegate was set. The loop then skips charging states
        // until the next percentage, which must be 25 after starting at 35.
        events.heard.clear();
        Object heard;
        do {
            heard = next();
        } while (!(heard instanceof Integer));
        assertEquals(25, heard);
        device.close();
    }
}
