package com.zentetor.flironesdk;

import java.io.File;

/**
 * A frame received from a device; its data stays on the native side.
 */
public class RBPFrame extends Frame {

    RBPFrame() {
    }

    @Override
    public void save(File file, FrameProcessor frameProcessor) {
        frameProcessor.save(file, this);
    }
}
