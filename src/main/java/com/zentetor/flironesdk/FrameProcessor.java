package com.zentetor.flironesdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.jetbrains.annotations.Contract;

/**
 * <p><b>FrameProcessor</b></p>
 * <p>FrameProcessor receives frames from the FLIR device and passes them to native code, which turns each frame into the requested {@link com.zentetor.flironesdk.RenderedImage}s.</p>
 * <p>FrameProcessor can be used as both a GLSurface Renderer as well as an image processor.</p>
 */
public final class FrameProcessor implements GLSurfaceView.Renderer {

    final static int LCF_DATA_INDEX = 1, CALIB_DATA_INDEX = 0; // indexes for cameraFiles array
    private static final int DEFAULT_THERMAL_FRAME_WIDTH = 120;
    private static final int DEFAULT_THERMAL_FRAME_HEIGHT = 160;
    static int threadNumber;
    private static Set<FrameProcessor> processors;
    static Map<String, Integer> cameraFilesPaths;
    static byte[][] cameraFiles;

    static {
        System.loadLibrary("systemimage");
        threadNumber = 0;
        processors = Collections.newSetFromMap(new WeakHashMap<FrameProcessor, Boolean>());
        cameraFilesPaths = new TreeMap<>();
        cameraFilesPaths.put("CameraFiles/system/calib.rsc", CALIB_DATA_INDEX);
        cameraFilesPaths.put("CameraFiles/system/maps/ds_we_ap_fi_le_LCFMap.fff", LCF_DATA_INDEX);

        cameraFiles = new byte[cameraFilesPaths.size()][];
    }

    /**
     * The default emissivity value
     */
    static final float EMISSIVITY_DEFAULT = 0.95F;
    /**
     * The emissivity value of matte objects
     */
    public static final float EMISSIVITY_MATTE = 0.95F;
    /**
     * The emissivity value of semi-matte objects
     */
    public static final float EMISSIVITY_SEMI_MATTE = 0.8F;
    /**
     * The emissivity value of semi-glossy objects
     */
    public static final float EMISSIVITY_SEMI_GLOSSY = 0.6F;
    /**
     * The emissivity value of glossy objects
     */
    public static final float EMISSIVITY_GLOSSY = 0.3F;
    /**
     * Whether this instance was created to be used as a {@link GLSurfaceView.Renderer}
     */
    private final boolean isConfiguredToBeAGLSurfaceRenderer;

    /**
     * Whether the IR colorization is done on the GL renderer
     */
    private boolean useGLIRColorization;
    private boolean vividIR = true;
    private boolean calibrationOverride = false;
    private float msxDistance = 1.0f;
    private boolean isSpanLocked = false;
    private RenderedImage.Palette framePalette = RenderedImage.Palette.Iron;
    String activePalettePath;
    private int activePaletteOrdinal;

    private enum COLORIZATION_TYPE {
        IR_COLORIZATION,
        VISUAL_COLORIZATION,
        FUSION_PIP_COLORIZATION,
        FUSION_THERMAL_COLORIZATION,
        FUSION_MSX_COLORIZATION,
        FUSION_BLENDING_COLORIZATION,
        FUSION_COLOR_NIGHT_VISION_COLORIZATION,
        CUSTOM_COLORIZATION,
    }

    static Map<RenderedImage.ImageType, COLORIZATION_TYPE> imageTypeMap = new EnumMap<>(RenderedImage.ImageType.class);

    static {
        imageTypeMap.put(RenderedImage.ImageType.ThermalRGBA8888Image, COLORIZATION_TYPE.IR_COLORIZATION);
        imageTypeMap.put(RenderedImage.ImageType.BlendedMSXRGBA8888Image, COLORIZATION_TYPE.FUSION_MSX_COLORIZATION);
        imageTypeMap.put(RenderedImage.ImageType.VisibleAlignedRGBA8888Image, COLORIZATION_TYPE.VISUAL_COLORIZATION);
    }

    private volatile Frame currentFrame;

    private Context cachedContext;

    private boolean downgradePipeline1, downgradePipeline2;

    private float emissivity;


    private Set<RenderedImage.ImageType> imageTypes;
    private volatile byte typesBitMask;
    private volatile byte desiredSinkType;

    /**
     * Receives the images rendered by this FrameProcessor.
     */
    private Delegate renderDelegate;
    private long pipelinePointer;

    /**
     * @param context
     * @param isOpenGL whether this instance is to be used as a GL surface renderer
     */
    private FrameProcessor(Context context, boolean isOpenGL) {

        Log.d("FP", "FrameProcessor constructor");
        cachedContext = context;
        emissivity = EMISSIVITY_DEFAULT;
        isConfiguredToBeAGLSurfaceRenderer = isOpenGL;
        useGLIRColorization = isOpenGL; // for now we only support coloring on the gl renderer
        // Has to come after cachedContext is set, because getPalettePath reads resources and the
        // cache directory through it.
        setImagePalette(RenderedImage.Palette.Iron); // yes this is a side effect. Get over it.

        // The bundled camera files are loaded only while the calibration slot is empty, so later
        // instances reuse what is already in cameraFiles. This instance is not yet in processors,
        // so updateCameraFiles does not reach it, and initPipeline is called next for it directly.
        if (cameraFiles[CALIB_DATA_INDEX] == null) {
            InputStream inputStream = context.getApplicationContext().getResources().openRawResource(R.raw.default_camera_files);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            updateCameraFiles(zipInputStream);
        }
        initPipeline();
        if (!useGLIRColorization) {
            // Without GL, this thread owns the native pipeline and is the only one that runs
            // queued work and frames. With GL, no thread is started and onDrawFrame does that work
            // on the GL thread instead.
            new Thread(null, null, "FrameProcessorThread-" + ++threadNumber) {

                @Override
                public void run() {
                    //synchronize on runnableQueue since that offers the wait/notify feature
                    while (!runnableQueue.isEmpty() || !frameQueue.isEmpty() || keepThreadRunning) {
                        Runnable r;
                        while ((r = runnableQueue.poll()) != null) {
                            r.run();
                        }

                        FrameQueueEntry fq = frameQueue.poll();
                        if (fq != null) { // in case at start of this, queue is empty
                            processFrame(fq);
                        }
                        synchronized (runnableQueue) {
                            try {
                                // Sleeps only while there is nothing left to do, so a notify that
                                // came during the work above is not lost and a stop ends the loop.
                                if (runnableQueue.isEmpty() && frameQueue.isEmpty() && keepThreadRunning) {
                                    runnableQueue.wait();
                                }
                            } catch (InterruptedException ignore) {

                            }
                        }
                    }
                }
            }.start();
        }

        processors.add(this);
    }

    public boolean isVividIrEnabled() {
        return vividIR;
    }

    public void setVividIrEnabled(boolean vividIrEnabled) {
        this.vividIR = vividIrEnabled;
    }

    private boolean keepThreadRunning = true;
    private final Queue<Runnable> runnableQueue = new ConcurrentLinkedQueue<>();

    private void queueRunnable(Runnable what) {
        synchronized (runnableQueue) {
            runnableQueue.add(what);
            runnableQueue.notify();
        }
    }

    /**
     * Holds a snapshot of the settings taken when the frame was queued. createdTime and
     * dequeueTime use System.nanoTime and are meant only for differences.
     */
    private class FrameQueueEntry {
        RBPFrame frame;
        long createdTime = 0;
        long dequeueTime = 0;
        float emissivity = FrameProcessor.EMISSIVITY_DEFAULT;
        byte typesBitMask;
        byte desiredSinkType;
        boolean isSpanLocked;
        float msxDistance;
        int msxWidth, msxHeight;

        public FrameQueueEntry(RBPFrame f,
                               byte typesBitMask,
                               byte desiredSinkType,
                               float emissivity,
                               boolean spanLocked,
                               float msxDistance,
                               int msxWidth,
                               int msxHeight) {
            frame = f;
            this.typesBitMask = typesBitMask;
            this.desiredSinkType = desiredSinkType;
            this.emissivity = emissivity;
            this.msxDistance = msxDistance;
            this.msxWidth = msxWidth;
            this.msxHeight = msxHeight;
            this.isSpanLocked = spanLocked;
            this.createdTime = System.nanoTime();
        }
    }

    private Queue<FrameQueueEntry> frameQueue = new ConcurrentLinkedQueue<>();
    private double meanTime = 200;

    private int msxWidth = 0, msxHeight = 0;

    public enum QueuingOption {
        SERIAL,
        SKIP_FRAME, // if there are already frames in the queue, drop current frame
        CLEAR_QUEUED// if there already frames in the queue, clear them
    }

    /**
     * Runs under the runnableQueue lock, which the worker also waits on, so the queue check, the
     * add and the notify happen as one step. SKIP_FRAME returns 1 and enqueues nothing.
     * CLEAR_QUEUED clears only when more than one entry is waiting. With 3 queued it drops 3 and
     * returns 3; with 1 queued it keeps it and the new frame goes behind it.
     */
    private int queueFrame(RBPFrame f, QueuingOption queuingOption) {

        int framesDropped = 0;


        synchronized (runnableQueue) {
            if (queuingOption == QueuingOption.SKIP_FRAME && !frameQueue.isEmpty()) {
                ++framesDropped;
                return framesDropped;
            }
            if (queuingOption == QueuingOption.CLEAR_QUEUED) {
                final int frameQueueSize = frameQueue.size();
                if (frameQueueSize > 1) {
                    frameQueue.clear();
                    framesDropped = frameQueueSize;
                }
            }
            // after all checks have happened.
            frameQueue.add(new FrameQueueEntry(f, typesBitMask, desiredSinkType, getEmissivity(), isPaletteLocked(), (float) getMSXDistance(), msxWidth, msxHeight));
            runnableQueue.notify();
        }
        return framesDropped;
    }

    /**
     * Reads the known camera files (calibration and LCF map) from the zip stream into
     * {@link #cameraFiles} and re-initializes the pipeline of every FrameProcessor.
     *
     * @param zipInputStream
     */
    static void updateCameraFiles(ZipInputStream zipInputStream) {
        Log.d("FPCF", "FrameProcessor updateCameraFiles called");
        try {
            ZipEntry zipEntry;
            //while we are still reading zip entries:
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String currentEntry = zipEntry.getName();
                // Entry names may start with '/'. The slash is stripped so they match the keys in
                // cameraFilesPaths, and entries with any other name are skipped.
                if (currentEntry.charAt(0) == '/') {
                    currentEntry = currentEntry.substring(1);
                }
                Log.d("FPCF", currentEntry);
                if (cameraFilesPaths.keySet().contains(currentEntry)) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    zipInputStream.closeEntry();
                    byteArrayOutputStream.close();

                    Log.d("FPCF", "storing " + currentEntry + " in cameraFiles");
                    // The map value picks the slot, so every path in cameraFilesPaths must map to
                    // an index below cameraFiles.length.
                    cameraFiles[cameraFilesPaths.get(currentEntry)] = byteArrayOutputStream.toByteArray();
                }
            }
            zipInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even after an IOException, so every live processor re-initializes with whatever
        // files were stored. The re-init is queued and runs on each processor's own processing
        // thread.
        for (FrameProcessor fp : all()) {
            fp.initPipeline();
        }
    }

    private static Iterable<FrameProcessor> all() {
        return processors;
    }

    private void initPipeline() {
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                // Re-applies the palette before the native init, so a rebuilt pipeline keeps the
                // palette chosen earlier.
                setImagePalette(framePalette);
                nativeInitPipeline();
            }
        });
    }

    /**
     * Constructor for use without GL.
     *
     * @param context
     * @param delegate   Required
     * @param imageTypes Required
     * @throws IllegalArgumentException
     */
    public FrameProcessor(final Context context, final Delegate delegate, final Set<RenderedImage.ImageType> imageTypes) throws IllegalArgumentException {
        this(context, delegate, imageTypes, false);
    }

    /**
     * Constructor for rendering images, optionally as a GL surface renderer.
     *
     * @param context
     * @param delegate
     * @param imageTypes the image types to generate; BlendedMSXRGBA8888Image if null
     * @param isOpenGL   whether this instance is to be used as a GL surface renderer
     * @throws IllegalArgumentException
     */
    public FrameProcessor(final Context context, final Delegate delegate, final Set<RenderedImage.ImageType> imageTypes, boolean isOpenGL) throws IllegalArgumentException {
        this(context, isOpenGL);
        setImageTypes(imageTypes == null ? EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image) : imageTypes);
        this.renderDelegate = delegate;
    }


    /**
     * @param imagesToBeGenerated The types of frames to generate within this FrameProcessor.
     */
    public synchronized void setImageTypes(final Set<RenderedImage.ImageType> imagesToBeGenerated) {
        byte scratchMask = 0;
        for (RenderedImage.ImageType curType : imagesToBeGenerated) {
            scratchMask = (byte) (scratchMask | curType.getValue());
        }
        this.typesBitMask = scratchMask;
        this.imageTypes = imagesToBeGenerated;
    }

    /**
     * @return an immutable set of the image types this FrameProcessor is responsible for
     * generating
     */
    public synchronized Set<RenderedImage.ImageType> getImageTypes() {
        // This is a read-only view of the stored set, not a copy. Later changes made by the caller
        // through the set it passed in still show here.
        return Collections.unmodifiableSet(this.imageTypes);
    }

    /**
     * The raw palette resource is copied to the cache directory as <name>.pal only if that file
     * does not exist yet. An existing file is reused without comparing its contents.
     */
    String getPalettePath(final RenderedImage.Palette palette) throws IOException {
        String paletteName = palette.getFileName();
        final InputStream input = cachedContext.getResources().openRawResource(cachedContext.getResources().getIdentifier(palette.getFileName(), "raw", cachedContext.getPackageName()));
        String cachePath = cachedContext.getCacheDir() + "/" + paletteName + ".pal";
        File paletteFile = new File(cachePath);
        if (!paletteFile.exists()) {
            Log.d("SIP", "saving palette: " + cachePath);
            final FileOutputStream out = new FileOutputStream(cachePath);
            try {
                final BufferedOutputStream bos = new BufferedOutputStream(out);
                try {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        bos.write(buffer, 0, read);
                    }
                    bos.flush();

                } finally {
                    bos.close();
                }

            } finally {
                input.close();
            }
        } else {
            input.close();
        }
        return cachePath;
    }

    public synchronized RenderedImage.ImageType getGLOutputMode() {
        return RenderedImage.ImageType.get(desiredSinkType);
    }

    /**
     * Sets the output type for the Renderer mode.
     *
     * @param type
     * @see GLSurfaceView
     * @see GLSurfaceView#setRenderer(GLSurfaceView.Renderer)
     */
    public synchronized void setGLOutputMode(final RenderedImage.ImageType type) {
        // only the RGBA image types are supported
        switch (type) {
            case BlendedMSXRGBA8888Image:
            case VisibleAlignedRGBA8888Image:
            case ThermalRGBA8888Image:
                desiredSinkType = type.getValue();
                break;
            default:
                throw new IllegalArgumentException("Unsupported image type");
        }
    }

    /**
     * Sets the color palette for this FrameProcessor.
     *
     * @param palette A known camera palette.
     */
    public synchronized boolean setImagePalette(final RenderedImage.Palette palette) {
        // framePalette is stored even when the copy fails, so initPipeline re-applies it later. On
        // an IOException the method returns false and the previous activePalettePath stays in use.
        framePalette = palette;
        String path = null;
        try {
            path = getPalettePath(palette);
            if (path != null) {
                activePalettePath = path;
                activePaletteOrdinal = palette.ordinal();
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * @return the color palette
     */
    public RenderedImage.Palette getImagePalette() {
        return framePalette;
    }

    /**
     * Sets the emissivity to be used by this FrameProcessor instance by the native code in the rendering pipeline.
     *
     * @param emissivity the emissivity of the observed surface.
     */
    public void setEmissivity(final float emissivity) {
        this.emissivity = emissivity;
    }

    /**
     * @return the emissivity controlled by this FrameProcessor instance
     */
    public float getEmissivity() {
        return this.emissivity;
    }

    /**
     * Sets the MSX Distance of this FrameProcessor instance.
     *
     * @param distance The field range to compensate for in MSX.
     */

    public void setMSXDistance(float distance) {
        this.msxDistance = distance;
    }

    /**
     * @return the MSX distance controlled by this FrameProcessor instance
     */
    public double getMSXDistance() {
        return this.msxDistance;
    }

    /**
     * Sets whether or not this color palette should be locked to the specified
     * start and end ranges.
     *
     * @param lock
     */
    public void setPaletteLocked(boolean lock) {
        this.isSpanLocked = lock;
    }

    public boolean isPaletteLocked() {
        return this.isSpanLocked;

    }

    @Deprecated
    public static void lockPalettes() {
        for (FrameProcessor fp : all()) {
            fp.setPaletteLocked(true);
        }
    }

    @Deprecated
    public static void unlockPalettes() {
        for (FrameProcessor fp : all()) {
            fp.setPaletteLocked(false);
        }
    }

    @Deprecated
    @Contract(" -> fail")
    public static boolean palettesLocked() {
        throw new RuntimeException("Deprecation error: use the instance method isPaletteLocked");
    }

    /**
     * Directly processes a frame, running it through the pipeline.
     * <p>Ensure that before calling this, you have configured the FrameProcessor instance with the settings
     * You need for your processing and rendering pipeline. bitmask, msx distance, emissivity, etc.</p>
     * <b>See:</b>
     * @see #setGLOutputMode(RenderedImage.ImageType)
     * @see #setEmissivity(float)
     * @see #setImageTypes(Set)
     *
     * @param frame the frame to be processed.
     */
    public synchronized void processFrame(final Frame frame) {
        processFrame(frame, QueuingOption.SERIAL);
    }

    /**
     * An RBPFrame is queued and processed asynchronously, and the return value is the number of
     * frames dropped by the queuing option. A LoadedFrame is rendered right away, and the delegate
     * is called on the caller's own thread. Any other Frame type throws.
     */
    public synchronized int processFrame(final Frame frame, final QueuingOption queuingOption) {
        int droppedFrames = 0;

        if (frame instanceof RBPFrame) {

            droppedFrames = queueFrame((RBPFrame) frame, queuingOption);

        } else if (frame instanceof LoadedFrame) {
            for (RenderedImage r : getProcessedFrames((LoadedFrame) frame).values()) {
                renderDelegate.onFrameProcessed(r);
            }
        } else {
            throw new IllegalArgumentException("Unknown frame type");
        }
        return droppedFrames;
    }

    /**
     * Queued per processor, so each reset runs on that processor's own processing thread.
     */
    private static void resetFilters() {
        for (final FrameProcessor fp : all()) {
            fp.queueRunnable(
                    new Runnable() {
                        @Override
                        public void run() {
                            fp.nativeResetFilters();
                        }
                    }
            );
        }
    }

    /**
     * A frame whose result contains any null image delivers nothing to the delegate. Each image is
     * posted separately to the main looper, so the delegate always runs on the main thread for
     * queued frames.
     */
    private void processFrame(final FrameQueueEntry fq) {
        fq.dequeueTime = System.nanoTime();
        final RenderedImage[] renderedImages = getProcessedFrames(fq.frame, fq.typesBitMask, fq.desiredSinkType, fq.emissivity, fq.isSpanLocked, fq.msxDistance, fq.msxWidth, fq.msxHeight);
        // Nanoseconds divided by 1e9 give seconds: 250,000,000 ns prints 0.250s. Both figures
        // count from createdTime, so the second includes the time spent in the queue.
        Log.w("TIME", String.format("time in queue: %.3fs time to process: %.3fs",
                (fq.dequeueTime - fq.createdTime) / 1000. / 1000. / 1000.,
                (System.nanoTime() - fq.createdTime) / 1000. / 1000. / 1000.));
        for (RenderedImage i : renderedImages) {
            if (i == null) {
                Log.e("PF", "null image received");
                return;
            }
        }
        for (final RenderedImage i : renderedImages) {
            // deliver each image to the delegate on the main thread
            new Handler(cachedContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    renderDelegate.onFrameProcessed(i);
                }
            });
        }
    }

    private native RenderedImage[] getProcessedFrames(Frame frame, byte typesBitMask, byte desiredSinkType, float emissivity, boolean isSpanLocked, float msxDistance, int msxWidth, int msxHeight);

    private native void save(RBPFrame frame, String filepath, int mode, float emissivity, boolean isSpanLocked, double msxDistance);

    private native void nativeFinalize();

    private native void nativeInitPipeline();

    private native void nativeResetFilters();


    /**
     * The GLSurfaceView.Renderer callbacks throw for instances built without isOpenGL.
     */
    private void confirmGLMode() {
        if (!isConfiguredToBeAGLSurfaceRenderer) {
            throw new NotAGLRendererException();
        }
    }

    /**
     * Releases now what finalize() releases: this processor leaves the registry, nativeFinalize is
     * queued and the processing thread ends. With waitUntilQueueIsEmpty the queued frames are
     * processed first and the caller waits for them; otherwise they are dropped.
     */
    public void destroyPipeline(boolean waitUntilQueueIsEmpty) {
        processors.remove(this);
        if (!waitUntilQueueIsEmpty) {
            frameQueue.clear();
        }
        while (!frameQueue.isEmpty()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
            }
        }
        keepThreadRunning = false;
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                nativeFinalize();
            }
        });
    }

    private void setMSXOutputSize(int msxWidth, int msxHeight) {
        this.msxWidth = msxWidth;
        this.msxHeight = msxHeight;
    }

    /**
     * Generates the rendered images for the configured set of image types.
     * An RBPFrame is processed by native code on the processing queue; a LoadedFrame
     * is rendered through its flirImage.
     *
     * @param frame
     * @return map from the configured image types to their rendered images
     * @see Frame
     */
    public Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(Frame frame) {
        Map<RenderedImage.ImageType, RenderedImage> rtn;
        if (frame instanceof RBPFrame) {
            rtn = getProcessedFrames((RBPFrame) frame);
        } else if (frame instanceof LoadedFrame) {
            rtn = getProcessedFrames((LoadedFrame) frame);
        } else {
            throw new IllegalArgumentException("Invalid Frame type");
        }
        return rtn;
    }

    /**
     * Blocks the caller until the processing thread has run the native save, and keeps waiting
     * through interrupts. It must not be called from the processing thread or the GL thread,
     * because those are the threads it waits on. In GL mode it returns only after the next
     * onDrawFrame.
     */
    void save(final File output, final RBPFrame frame) {
        Log.d("FrameProcessor_save", "queueing");
        final boolean[] sentinel = {false};
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                Log.d("FrameProcessor_save", "saving");
                RenderedImage.ImageType type = RenderedImage.ImageType.BlendedMSXRGBA8888Image;
                // Preference order is MSX, then thermal, then visible. If none of them is
                // configured, MSX is used.
                if (getImageTypes().contains(RenderedImage.ImageType.BlendedMSXRGBA8888Image)) {
                    type = RenderedImage.ImageType.BlendedMSXRGBA8888Image;
                } else if (getImageTypes().contains(RenderedImage.ImageType.ThermalRGBA8888Image)) {
                    type = RenderedImage.ImageType.ThermalRGBA8888Image;
                } else if (getImageTypes().contains(RenderedImage.ImageType.VisibleAlignedRGBA8888Image)) {
                    type = RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
                }
                FrameProcessor.this.save(frame, output.getAbsolutePath(), type.getValue(), getEmissivity(), isPaletteLocked(), getMSXDistance());
                synchronized (sentinel) {
                    sentinel[0] = true;
                    sentinel.notify();
                }
            }
        });

        synchronized (sentinel) {
            while (!sentinel[0]) {
                try {
                    sentinel.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * This method is called by getProcessedFrames(Frame frame)
     * when frame is a {@link com.zentetor.flironesdk.LoadedFrame}.
     *
     * @param frame the loaded frame whose flirImage renders the images.
     * @return a Map containing the rendered images for the frame which correspond
     * to the user specified image types.
     */
    private Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(LoadedFrame frame) {
        Map<RenderedImage.ImageType, RenderedImage> rtn = new EnumMap<>(RenderedImage.ImageType.class);
        Log.d("gPF", String.format("0x%x", typesBitMask));
        frame.flirImage.setPalette(activePalettePath);

        // EnumMap iterates in ImageType declaration order. Only types that are both in
        // imageTypeMap and set in typesBitMask are rendered here. The two raw thermal types are
        // fetched below, and any other bits are ignored.
        for (Map.Entry<RenderedImage.ImageType, COLORIZATION_TYPE> t : imageTypeMap.entrySet()) {
            if ((t.getKey().getValue() & typesBitMask) != 0) {
                Log.d("getProcessedFrames", t.getKey() + ": " + t.getValue());
                // The native fusion mode is the ordinal of COLORIZATION_TYPE, so reordering or
                // inserting constants in that enum changes which mode native code receives.
                frame.flirImage.setFusionMode(t.getValue().ordinal());
                // configure and render
                rtn.put(t.getKey(), frame.flirImage.render(frame, t.getKey()));
            }
        }

        // check if caller requested thermal stuff
        if ((RenderedImage.ImageType.ThermalLinearFlux14BitImage.getValue() & this.typesBitMask) != 0) {
            rtn.put(RenderedImage.ImageType.ThermalLinearFlux14BitImage, frame.flirImage.getThermalLinearFlux14BitImage(frame));
        }
        if ((RenderedImage.ImageType.ThermalRadiometricKelvinImage.getValue() & this.typesBitMask) != 0) {
            rtn.put(RenderedImage.ImageType.ThermalRadiometricKelvinImage, frame.flirImage.getThermalRadiometricKelvinImage(frame));
        }

        return rtn;
    }


    /**
     * This method is called by getProcessedFrames(Frame frame) when the frame given is
     * a {@link com.zentetor.flironesdk.RBPFrame}.
     *
     * @param aFrame The RBPFrame frame to be processed
     * @return a Map containing the {@link com.zentetor.flironesdk.RenderedImage} objects for the frame which correspond
     * to the user specified image types.
     */
    private Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(final RBPFrame aFrame) {
        // Blocks like save. The settings are read when the Runnable runs on the processing thread,
        // not when this is called. Both sides touch isReady and the map only after taking the rtn
        // lock, so the caller sees every image put by the worker.
        final Map<RenderedImage.ImageType, RenderedImage> rtn = new EnumMap<>(RenderedImage.ImageType.class);
        final boolean[] isReady = {false};
        queueRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        RenderedImage[] images = getProcessedFrames(aFrame, FrameProcessor.this.typesBitMask, desiredSinkType, emissivity, isPaletteLocked(), msxDistance, msxWidth, msxHeight);
                        for (RenderedImage i : images) {
                            rtn.put(i.imageType(), i);
                        }
                        synchronized (rtn) {
                            isReady[0] = true;
                            rtn.notify();
                        }
                    }
                }
        );
        // wait for it to be done
        synchronized (rtn) {
            while (!isReady[0]) {
                try {
                    rtn.wait();
                } catch (final InterruptedException e) {
                    Log.d("getProcessedFrames", "was interrupted");
                }
            }
        }

        return rtn;

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Removed from the registry first, so static updates such as updateCameraFiles and
        // resetFilters no longer reach it. Native teardown is queued so that it runs on the thread
        // that owns the pipeline.
        processors.remove(this);
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                nativeFinalize();
            }
        });
        keepThreadRunning = false;
    }

    public static interface Delegate {
        public void onFrameProcessed(RenderedImage r);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        confirmGLMode();
        Log.w("onSurfaceCreated", "called java");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        confirmGLMode();
        Log.w("onSurfaceChanged", "called java");
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        confirmGLMode();
        Log.w("onDrawFrame", "called");
        Runnable r;

        // In GL mode this is the processing thread. Each draw runs every queued Runnable and then
        // at most one frame.
        while ((r = runnableQueue.poll()) != null) {
            Log.d("onDrawFrame", "runnableQueue");
            r.run();
        }

        FrameQueueEntry entry = frameQueue.poll();
        if (entry != null) {
            processFrame(entry);
        }

        Log.w("odf", "finishing onDrawFrame with " + frameQueue.size() + " elements left in queue");
    }

    public class NotAGLRendererException extends RuntimeException {
    }
}
