/*
 * Runs a camera simulator with no USB hardware. The constructor reads pairs of thermal and visual
 * sample frames from a zip stream into the native simulator, sets the starting cable state and
 * charge level, then starts the simulator and a once-per-second battery timer. Each tick charges
 * or drains the stored level and reports whole-percent changes to the native side. The timer,
 * close and setChargeCableState share the cable flag and stored level under the object lock.
 */
package com.zentetor.flironesdk;

import android.content.Context;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SimulatedDevice extends FlirUsbDevice
{
    /**
     * Starts true, so a new simulated battery charges until setChargeCableState(false) is called.
     */
    private boolean chargeCableIsConnected = true;

    private float storedBatteryChargePercentage;

    /**
     * Each tick adds 1000 * 100 / 5000 = 20 points while charging, or removes 1000 * 100 / 10000 =
     * 10 points while draining.
     */
    private static long BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;   // Every second
    private static long FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS = 10000;    // Ten seconds
    private static long FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS = 5000;        // Five seconds

    private ScheduledThreadPoolExecutor periodicEventExecutor;

    public SimulatedDevice(Device.Delegate delegate, Context context, InputStream sampleFramesZipData, float startingBatteryChargePercentage) throws Exception
    {
        Log.i("Device", "Simulated device constructor");

        this.delegate = delegate;
        usbCommunicator = new UsbCommunicator(usbDelegate);
        initNativeBridge(delegate);
        setUsbCommunicator(usbCommunicator);

        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(sampleFramesZipData));
        try
        {
            // Runs before any frame is added in this constructor.
            clearSimulatedFrames();

            byte[] visFrame = null;
            byte[] thermalFrame = null;
            boolean addedThermal = false;
            boolean addedVisual = false;
            for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry())
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int length;
                while ((length = zipInputStream.read(buffer)) != -1)
                {
                    byteArrayOutputStream.write(buffer, 0, length);
                }

                // An entry whose name contains "vis" is visual and any other entry is thermal. A
                // pair is added once one of each is held, and then both flags reset. With thermal,
                // thermal, vis, the second thermal replaces the first. A trailing unpaired entry
                // is never added.
                if (zipEntry.getName().contains("vis"))
                {
                    visFrame = byteArrayOutputStream.toByteArray();
                    addedVisual = true;
                }
                else
                {
                    thermalFrame = byteArrayOutputStream.toByteArray();
                    addedThermal = true;
                }

                if (addedThermal && addedVisual)
                {
                    addSimulatedFrame(thermalFrame, visFrame);

                    addedThermal = false;
                    addedVisual = false;
                }
            }
        }
        finally
        {
            zipInputStream.close();
        }

        storedBatteryChargePercentage = startingBatteryChargePercentage;

        setChargeCableState(chargeCableIsConnected);
        setBatteryChargePercentage(storedBatteryChargePercentage);

        startSimulator();

        // Scheduled only after the native state is set, so the first tick comes one second after
        // the simulator starts.
        periodicEventExecutor = new ScheduledThreadPoolExecutor(1);
        periodicEventExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                batteryChargeTimerFired();
            }
        }, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * Example of a draining tick: 55.0 becomes 45.0, and since 55 and 45 differ as ints, 45.0 is
     * reported. While charging, 90.0 would give 110.0, which is clamped to 100.0.
     */
    private synchronized void batteryChargeTimerFired()
    {
        float oldBatteryChargePercentage = storedBatteryChargePercentage;
        float newBatteryChargePercentage = oldBatteryChargePercentage;

        if (chargeCableIsConnected)
            newBatteryChargePercentage += BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS * 100f / FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS;
        else
            newBatteryChargePercentage -= BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS * 100f / FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS;

        if (newBatteryChargePercentage > 100f)
            newBatteryChargePercentage = 100f;
        else if (newBatteryChargePercentage < 0f)
            newBatteryChargePercentage = 0f;

        storedBatteryChargePercentage = newBatteryChargePercentage;

        // Any level below 1 closes the device instead of reporting it. Changes inside the same
        // whole percent, such as 45.5 to 45.2, are not sent.
        if (newBatteryChargePercentage < 1f)
            close();
        else if ((int)newBatteryChargePercentage != (int)oldBatteryChargePercentage)
            setBatteryChargePercentage(newBatteryChargePercentage);
    }

    @Override
    public synchronized void close()
    {
        // Acts only when cachedDevice is this instance; otherwise nothing is stopped.
        if (cachedDevice == this)
        {
            // The timer is shut down before the simulator and superclass are closed.
            periodicEventExecutor.shutdownNow();

            stopSimulator();
            super.close();
        }
    }

    /**
     * Holds the same lock as the timer, so the next tick uses the new direction.
     */
    public synchronized void setChargeCableState(boolean connected)
    {
        chargeCableIsConnected = connected;
        setNativeChargeCableState(connected);
    }

    private native void addSimulatedFrame(byte[] thermal, byte[] visual);
    private native void clearSimulatedFrames();
    private native void startSimulator();
    private native void stopSimulator();
    private native void setNativeChargeCableState(boolean connected);
    private native void setBatteryChargePercentage(float percentage);
}
