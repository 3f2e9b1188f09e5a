/*
 * Part of the stand-in for the SDK's native library libsystemimage: the simulated camera. It keeps
 * the frames it is given and streams them in turn, about nine a second.
 */
package com.zentetor.flironesdk;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SimulatedDevice.class)
public class ShadowSimulatedDevice extends ShadowFlirUsbDevice {

    private static final long FRAME_INTERVAL_MILLISECONDS = 111;

    private final List<byte[][]> frames = new ArrayList<>();
    private Thread streamThread;

    @Implementation
    protected synchronized void addSimulatedFrame(byte[] thermal, byte[] visual) {
        frames.add(new byte[][]{thermal, visual});
    }

    @Implementation
    protected synchronized void clearSimulatedFrames() {
        frames.clear();
    }

    /**
     * Plugs the camera in: the delegate hears of it on a thread of its own, as with a real camera.
     */
    @Implementation
    protected void startSimulator() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deviceConnectionDidChange(true);
            }
        }).start();
    }

    @Implementation
    protected void stopSimulator() {
        deviceConnectionDidChange(false);
    }

    @Implementation
    protected void setNativeChargeCableState(boolean connected) {
        reportPower(null, Device.BatteryChargingState.get(connected
                ? Device.BatteryChargingState.MANAGED_CHARGING.getValue()
                : Device.BatteryChargingState.NO_CHARGING.getValue()));
    }

    @Implementation
    protected void setBatteryChargePercentage(float percentage) {
        reportPower((byte) percentage, null);
    }

    @Override
    protected synchronized void switchFrames(boolean on) {
        if (streamThread != null) {
            streamThread.interrupt();
            streamThread = null;
        }
        if (on) {
            streamThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; !Thread.currentThread().isInterrupted(); i++) {
                        byte[][] pair;
                        synchronized (ShadowSimulatedDevice.this) {
                            if (frames.isEmpty()) {
                                return;
                            }
                            pair = frames.get(i % frames.size());
                        }
                        Device.StreamDelegate stream = streamDelegate;
                        if (stream == null) {
                            return;
                        }
                        stream.onFrameReceived(newFrame(pair[0], pair[1]));
                        try {
                            Thread.sleep(FRAME_INTERVAL_MILLISECONDS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "SimulatedFrameStream");
            streamThread.start();
        }
    }
}
