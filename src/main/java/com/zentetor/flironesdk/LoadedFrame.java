/*
 * Opens a saved thermal image file through the native systemimage library and exposes its
 * rendering, palette, fusion mode, rotation, panning, location and saving. Loading, rendering,
 * reading the fusion mode, native cleanup and saving are each submitted to one static
 * single-thread executor, and the caller blocks on the result, so those steps run one at a time in
 * submission order across all instances. LoadedFrame checks that the file exists, builds its
 * FlirImage, and converts between native integer fusion modes and RenderedImage.ImageType when
 * previewing and saving.
 */
package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadedFrame extends Frame {


    /**
     * Wraps one native image; every constructed instance has passed the thermal check and finished
     * loading.
     */
    static final class FlirImage {

        public static final int FUSION_MODE_THERMAL = 0;
        public static final int FUSION_MODE_DC = 1;
        public static final int FUSION_MODE_MSX = 4;
        public static final int FUSION_MODE_CNV = 6;

        /**
         * Shared by all FlirImage instances and by LoadedFrame; a task already running on this
         * thread must not submit to it and wait, because the single thread would then wait on
         * itself.
         */
        static ExecutorService executorService = Executors.newSingleThreadExecutor();

        static {
            // Runs once when the class initializes, before any native method here can be called;
            // if the library cannot be found, the class fails to initialize.
            System.loadLibrary("systemimage");
        }

        /**
         * Handle passed to cleanupNative; close resets it to zero, and finalize only closes while
         * it is nonzero.
         */
        private long nativePointer = 0;

        private String mLoadedPath;

        private boolean mOverlayEnabled = true;
        private boolean mHasUnsavedChanges = false;

        private int mDisplayWidth;
        private int mDisplayHeight;
        private int displayDpi;

        /**
         * Pan recorded by the first movePanning call; later calls offset from these values rather
         * than from the previous move.
         */
        private boolean panningActive;
        private int originalPanX;
        private int originalPanY;

        /**
         * Static synchronized, so concurrent checks from any thread run one at a time on the class
         * lock.
         */
        public static synchronized native boolean isImageIR(String loadedPath);

        private native void cleanupNative(long nativePointer);

        public native void setFusionMode(int fusionMode);

        public native int getFusionMode();

        public native void setPalette(String paletteName);

        public native String getPaletteName();

        public native double getEmissivity();

        protected native byte[] nativeGetSpanColor();

        public native boolean isImageUnstable();

        protected native void rotateImage(int rotation);

        protected native void loadImage(String mLoadedPath);

        public native int getRenderedWidth();

        public native int getRenderedHeight();

        public native int getVisualWidth();

        public native int getVisualHeight();

        public native RenderedImage getThermalLinearFlux14BitImage(Frame frame, int paletteOrdinal);

        public native RenderedImage getThermalRadiometricKelvinImage(Frame frame, int paletteOrdinal);

        protected native RenderedImage renderNative(Frame frame, int renderedImageTypeValue, int paletteOrdinal);

        protected native int getImageCreationDateInfo();

        public native String getCameraSerialNumber();

        public native int getRawIRWidth();

        public native int getRawIRHeight();

        public native int getPanX();

        public native int getPanY();

        public native void setPanning(int x, int y);

        public native void save(final String path);

        /**
         * Checks the file before loading, so a non-thermal file throws IllegalStateException
         * before any load is queued.
         */
        public FlirImage(String loadedPath) throws IllegalStateException {
            if (!isImageIR(loadedPath)) {
                throw new IllegalStateException("File is not thermal image: " + loadedPath);
            }

            load(loadedPath);
        }

        /**
         * The caller blocks until loadImage has run on the executor. An interruption or a failure
         * throws, so no image is made without its data.
         */
        private void load(final String path) {
            mLoadedPath = path;
            try {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        loadImage(path);
                    }
                }).get();
            } catch (InterruptedException e) {
                throw new IllegalStateException("Loading interrupted: " + path, e);
            } catch (ExecutionException e) {
                // The task's own exception becomes the cause, not the executor's wrapper.
                throw new IllegalStateException("Unable to load " + path, e.getCause());
            }
        }

        public String getLoadedFile() {
            return mLoadedPath;
        }

        /**
         * Cuts the path after the last separator character, taken from the file.separator property
         * or "/" when unset; "dir/sub/img.jpg" gives "img.jpg", and a path with no separator is
         * returned whole.
         */
        public String getLoadedFilename() {
            final int i = mLoadedPath.lastIndexOf(System.getProperty("file.separator", "/").charAt(0));
            if (i < 0) {
                return mLoadedPath;
            }

            return mLoadedPath.substring(i + 1, mLoadedPath.length());
        }

        /**
         * Gives false rather than throwing when no path is set or the native check fails.
         */
        public boolean isImageIR() {
            try {
                if (mLoadedPath != null) {
                    return isImageIR(mLoadedPath);
                }
            } catch (Exception ignored) {
            }

            return false;
        }

        public boolean hasUnsavedChanges() {
            return mHasUnsavedChanges;
        }

        public void setOverlayEnabled(boolean enabled) {
            mOverlayEnabled = enabled;
        }

        /**
         * Reads the palette and calls the native renderer inside the executor task, so it runs
         * after any earlier queued load or save; on interruption or failure the stack trace is
         * printed and null is returned.
         */
        public RenderedImage render(final Frame frame, final RenderedImage.ImageType imageType) {
            RenderedImage ret = null;
            try {
                ret = executorService.submit(new Callable<RenderedImage>() {
                    @Override
                    public RenderedImage call() throws Exception {
                        return renderNative(frame, imageType.getValue(), getPalette().ordinal());
                    }
                }).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Both overloads pass the current palette ordinal and call native code directly on the
         * calling thread, not through the executor.
         */
        public RenderedImage getThermalLinearFlux14BitImage(Frame frame) {
            return getThermalLinearFlux14BitImage(frame, getPalette().ordinal());
        }

        public RenderedImage getThermalRadiometricKelvinImage(Frame frame) {
            return getThermalRadiometricKelvinImage(frame, getPalette().ordinal());
        }


        /**
         * The native value is in seconds, with zero meaning none; the fallback file time is in
         * milliseconds, so 5500 becomes 5 seconds and the Date holds 5000, dropping the fraction.
         */
        public Date getImageCreationDate() {

            long timestampInSeconds = getImageCreationDateInfo();

            if (timestampInSeconds == 0) {
                timestampInSeconds = new File(mLoadedPath).lastModified() / 1000;
            }

            return new Date(timestampInSeconds * 1000);
        }


        /**
         * Matches the native palette name against each palette's second constructor argument, so
         * "Rainbow HC" yields Contrast; an unknown name yields Iron.
         */
        public RenderedImage.Palette getPalette() {

            RenderedImage.Palette result = RenderedImage.Palette.get(getPaletteName());
            if (result == null) {
                return RenderedImage.Palette.Iron;
            }
            return result;
        }

        /**
         * Accepts any multiple of 90, including 0 and negatives such as -270, because the
         * remainder is then zero; 45 throws before anything changes. Even 0 marks the image as
         * changed.
         */
        public void rotate(int degreesInSteps) {

            if (degreesInSteps % 90 != 0) {
                throw new IllegalArgumentException("Can only rotate in 90 degree steps");
            }

            mHasUnsavedChanges = true;
            rotateImage(degreesInSteps);

        }

        /**
         * Latitude and longitude are set only when the EXIF data holds a position; otherwise, or
         * when reading fails, the Location keeps its default coordinates.
         */
        public Location getLocation(){

            Location l = new Location("FLIR");
            try {

                ExifInterface exif = new ExifInterface(getLoadedFile());

                float[] latlon = new float[2];
                if (exif.getLatLong(latlon)) {
                    l.setLatitude(latlon[0]);
                    l.setLongitude(latlon[1]);
                }

            } catch (IOException ex) {
                System.err.println("Failed to load exif data, " + ex.getMessage());
            }
            return l;
        }

        /**
         * Maps 8888 to ARGB_8888; 565 and any other code give RGB_565.
         */
        private static final Bitmap jCreateBitmap(int width, int height, int configuration) {
            if (configuration == 8888) {
                return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else if (configuration == 565) {
                return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } else {
                return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
        }


        /**
         * d is an offset from the pan recorded at the first call, not added to the last move. The
         * axis is the one whose starting pan has the larger magnitude, with ties going to Y:
         * starting at (10, -3), d = 5 sets (15, -3) and a later d = 8 sets (18, -3).
         */
        public void movePanning(int d) {

            if (!panningActive) {
                panningActive = true;
                originalPanX = getPanX();
                originalPanY = getPanY();
            }

            boolean moveX = Math.abs(originalPanX) > Math.abs(originalPanY);
            int panX = originalPanX;
            int panY = originalPanY;
            if (moveX) {
                panX += d;
            } else {
                panY += d;
            }

            setPanning(panX, panY);
            mHasUnsavedChanges = true;

        }

        /**
         * Requires a raw IR width of at least 480 and a serial starting with one of the two listed
         * prefixes.
         */
        public boolean isProfessional() {
            String serial = getCameraSerialNumber();
            return getRawIRWidth() >= 480 && (serial.startsWith("F07") || serial.startsWith("F09"));
        }

        /**
         * Waits for cleanup on the executor, then zeroes nativePointer even when the task failed
         * or was interrupted.
         */
        public void close() {
            try {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        cleanupNative(nativePointer);
                    }
                }).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            nativePointer = 0;
        }

        /**
         * Closes only while nativePointer is nonzero, so an earlier explicit close prevents a
         * second cleanup here.
         */
        @Override
        public void finalize() throws Throwable {
            super.finalize();

            if (nativePointer != 0)
                close();
        }

    }

    /**
     * Modes 0 and 1 map to the thermal and visible aligned types; every other value, including MSX
     * and CNV, maps to the blended MSX type.
     */
    private RenderedImage.ImageType toImageType(int fusionMode) {

        RenderedImage.ImageType imageType;
        switch (fusionMode) {
            case FlirImage.FUSION_MODE_THERMAL:
                imageType = RenderedImage.ImageType.ThermalRGBA8888Image;
                break;
            case FlirImage.FUSION_MODE_DC:
                imageType = RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
                break;
            default:
                imageType = RenderedImage.ImageType.BlendedMSXRGBA8888Image;
        }
        return imageType;
    }

    /**
     * Inverse of toImageType for the thermal and visible aligned types; any other type gives MSX,
     * so a round trip from CNV (6) ends at MSX (4).
     */
    private int toFusionMode(RenderedImage.ImageType imageType) {

        switch (imageType) {
            case ThermalRGBA8888Image:
                return FlirImage.FUSION_MODE_THERMAL;
            case VisibleAlignedRGBA8888Image:
                return FlirImage.FUSION_MODE_DC;
            default:
                return FlirImage.FUSION_MODE_MSX;
        }

    }

    /**
     * Queries the fusion mode on the FlirImage executor so it follows any pending load or save; if
     * that fails, the stack trace is printed and null is returned.
     */
    public RenderedImage.ImageType getPreviewImageType() {

        RenderedImage.ImageType ret = null;
        try {
            int fusionMode = FlirImage.executorService.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return flirImage.getFusionMode();
                }
            }).get();
            ret = toImageType(fusionMode);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Runs on the caller's thread; an unknown native palette name gives Iron.
     */
    public RenderedImage.Palette getPreviewPalette() {
        return flirImage.getPalette();
    }

    /**
     * Throws RuntimeException for a missing file; a non-thermal file or a failed load makes the
     * FlirImage constructor throw IllegalStateException, and the frame is never built.
     */
    public LoadedFrame(File f) {


        if (!f.exists()) {
            throw new RuntimeException("File " + f.getAbsolutePath() + " does not exist.");
        }

        Log.d("LoadedFrame", "preparing to make FlirImage");
        flirImage = new FlirImage(f.getPath());
        Log.d("LoadedFrame", "made FlirImage");


    }


    final FlirImage flirImage;

    @Override
    public void save(final File file, final FrameProcessor frameProcessor) {

        try {
            // Palette, fusion mode and save run as one task, so no other queued call can run
            // between setting them and writing the file. The caller blocks until the save
            // finishes; a failure or an interruption throws, so the caller knows the file may not
            // be written.
            FlirImage.executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // activePalettePath is passed to setPalette unchanged.
                    flirImage.setPalette(frameProcessor.activePalettePath);
                    // MSX is chosen when the processor asks for the blended type or for no type;
                    // otherwise only the first type from the collection's iterator decides the
                    // mode, so a set holding just the visible aligned type gives mode 1.
                    if(frameProcessor.getImageTypes().contains(RenderedImage.ImageType.BlendedMSXRGBA8888Image)
                            || frameProcessor.getImageTypes().size() == 0){
                        flirImage.setFusionMode(FlirImage.FUSION_MODE_MSX);
                    }else{
                        flirImage.setFusionMode(toFusionMode(frameProcessor.getImageTypes().iterator().next()));
                    }

                    flirImage.save(file.getPath());
                }
            }).get();

        } catch (InterruptedException e) {
            throw new IllegalStateException("Saving interrupted: " + file, e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Unable to save " + file, e.getCause());
        }

    }

}
