/*
 * Part of the stand-in for the SDK's native library libsystemimage: Device's native bridge keeps
 * the delegate that the native side reports to; the cameras' tuning.
 */
package com.zentetor.flironesdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Device.class)
public class ShadowDevice {

    @RealObject
    protected Device device;

    protected volatile Device.Delegate delegate;

    @Implementation
    protected void initNativeBridge(Device.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Tuning as the cameras report it: in progress, then tuned.
     */
    protected void tune() {
        device.delegate.onTuningStateChanged(Device.TuningState.InProgress);
        device.delegate.onTuningStateChanged(Device.TuningState.Tuned);
    }

    protected void automaticTuning(boolean automatic) {
        device.delegate.onAutomaticTuningChanged(automatic);
    }
}
