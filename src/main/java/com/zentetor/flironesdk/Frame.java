package com.zentetor.flironesdk;

import java.io.File;

/**
 * A thermal frame, from a device or loaded from a file.
 */
public abstract class Frame {

    /**
     * Saves this frame as a thermal image file, rendered with the processor's settings.
     */
    public abstract void save(File file, FrameProcessor frameProcessor);
}
