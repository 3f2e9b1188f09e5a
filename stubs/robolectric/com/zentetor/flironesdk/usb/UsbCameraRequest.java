/*
 * Stand-in for the thermal camera on USB, under Robolectric: a read request on one of its
 * endpoints, answered by UsbCameraConnection; a cancelled request wakes requestWait.
 */
package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class UsbCameraRequest {

    @RealObject
    private UsbRequest request;

    private UsbDeviceConnection connection;
    UsbEndpoint endpoint;
    private ByteBuffer buffer;
    volatile boolean cancelled;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        this.buffer = buffer;
        cancelled = false;
        ((UsbCameraConnection) Shadow.extract(connection)).queue(request);
        return true;
    }

    @Implementation
    protected boolean cancel() {
        cancelled = true;
        if (connection != null) {
            ((UsbCameraConnection) Shadow.extract(connection)).wake();
        }
        return true;
    }

    /**
     * The data arrives in the buffer, whose position then tells its length.
     */
    void complete(byte[] data) {
        buffer.put(data, 0, Math.min(data.length, buffer.remaining()));
    }
}
