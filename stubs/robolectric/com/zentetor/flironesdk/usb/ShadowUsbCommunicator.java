/*
 * Part of the stand-in for the SDK's native library libsystemimage: the simulated camera takes
 * the configuration data sent to it.
 */
package com.zentetor.flironesdk.usb;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbCommunicator.class)
public class ShadowUsbCommunicator {

    final List<byte[]> configDataReceived = new ArrayList<>();

    @Implementation
    protected void sendConfigDataToSimulatedDevice(byte[] data) {
        configDataReceived.add(data);
    }
}
