/*
 * Stand-in for the phone's camera under Robolectric: takePicture hands the jpeg callback the
 * bytes of the picture in front of the camera, an image file that the run names in `picture`
 * (Robolectric's ShadowCamera hands 0 bytes).
 */
package com.brasato.streamza;

import android.hardware.Camera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    /**
     * The picture in front of the camera; none gives 0 bytes.
     */
    public static volatile File picture;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        byte[] bytes = new byte[0];
        try {
            if (picture != null) {
                bytes = Files.readAllBytes(picture.toPath());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(bytes, camera);
        }
    }
}
