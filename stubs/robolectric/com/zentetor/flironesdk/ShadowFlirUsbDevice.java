/*
 * Part of the stand-in for the SDK's native library libsystemimage: the native side of
 * FlirUsbDevice, the camera protocol. Frame data from the camera (width x height little-endian
 * 16-bit thermal values, then the visual picture as a JPEG or PNG, if any) becomes an RBPFrame
 * for the stream delegate; the camera's files go to Device.updateCameraFiles; the camera's battery
 * state (see UsbCameraConnection.BATTERY) goes to the power delegate.
 */
package com.zentetor.flironesdk;

import com.zentetor.flironesdk.usb.UsbCameraConnection;
import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FlirUsbDevice.class)
public class ShadowFlirUsbDevice extends ShadowDevice {

    protected UsbCommunicator usbCommunicator;
    protected volatile Device.StreamDelegate streamDelegate;
    private Device.PowerUpdateDelegate powerUpdateDelegate;
    private Byte batteryPercentage;
    private Device.BatteryChargingState chargingState;

    private boolean connected;

    /**
     * The delegate hears of each change once.
     */
    @Implementation
    protected synchronized void deviceConnectionDidChange(boolean connected) {
        if (connected == this.connected) {
            return;
        }
        this.connected = connected;
        if (connected) {
            delegate.onDeviceConnected(device);
        } else {
            delegate.onDeviceDisconnected(device);
        }
    }

    @Implementation
    protected void setUsbCommunicator(UsbCommunicator usbCommunicator) {
        this.usbCommunicator = usbCommunicator;
    }

    @Implementation
    protected void handleDataFromDevice(byte[] recvBuffer, UsbCommunicator.ProtocolType protocolType) {
        if (protocolType == UsbCommunicator.ProtocolType.FILEIO) {
            Device.updateCameraFiles(recvBuffer);
        } else if (protocolType == UsbCommunicator.ProtocolType.CONFIGURATION && recvBuffer.length == 3
                && recvBuffer[0] == UsbCameraConnection.BATTERY) {
            reportPower(recvBuffer[1], Device.BatteryChargingState.get(recvBuffer[2]));
        }
    }

    @Implementation
    protected void handleDataBufferFromDevice(ByteBuffer recvBuffer, int bufferLength,
                                              UsbCommunicator.ProtocolType protocolType) {
        Device.StreamDelegate stream = streamDelegate;
        if (protocolType == UsbCommunicator.ProtocolType.FRAME && stream != null) {
            byte[] data = new byte[bufferLength];
            recvBuffer.get(data);
            int thermalLength = Math.min(data.length, device.getThermalFrameWidth() * device.getThermalFrameHeight() * 2);
            stream.onFrameReceived(newFrame(Arrays.copyOf(data, thermalLength),
                    Arrays.copyOfRange(data, thermalLength, data.length)));
        }
    }

    protected RBPFrame newFrame(byte[] thermal, byte[] visual) {
        return NativeFrame.fromBytes(device.getThermalFrameWidth(), device.getThermalFrameHeight(), thermal, visual).newFrame();
    }

    @Implementation
    protected void startFrameStream(Device.StreamDelegate streamDelegate) {
        this.streamDelegate = streamDelegate;
        switchFrames(true);
    }

    @Implementation
    protected void stopFrameStream() {
        streamDelegate = null;
        switchFrames(false);
    }

    /**
     * Switches the camera's frames on or off through UsbCommunicator, as the native side does.
     */
    protected void switchFrames(boolean on) {
        ReflectionHelpers.callInstanceMethod(usbCommunicator, on ? "startFrames" : "stopFrames");
    }

    @Implementation
    protected void setAutomaticTuning(boolean automatic) {
        automaticTuning(automatic);
    }

    @Implementation
    protected void performTuning() {
        tune();
    }

    /**
     * The new delegate hears the last known state at once, then each change.
     */
    @Implementation
    protected synchronized void setPowerUpdateDelegate(Device.PowerUpdateDelegate powerUpdateDelegate) {
        this.powerUpdateDelegate = powerUpdateDelegate;
        reportPower(batteryPercentage, chargingState);
    }

    protected synchronized void reportPower(Byte percentage, Device.BatteryChargingState state) {
        if (percentage != null) {
            batteryPercentage = percentage;
        }
        if (state != null) {
            chargingState = state;
        }
        if (powerUpdateDelegate != null) {
            if (percentage != null) {
                powerUpdateDelegate.onBatteryPercentageReceived(percentage);
            }
            if (state != null) {
                powerUpdateDelegate.onBatteryChargingStateReceived(state);
            }
        }
    }
}
