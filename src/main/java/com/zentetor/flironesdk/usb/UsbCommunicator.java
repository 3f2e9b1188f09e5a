package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.Closeable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Communicates with the FLIR ONE camera over a USB connection (OTG).
 */
public class UsbCommunicator implements Closeable
{
    /**
     * Only devices with exactly this vendor and product ID pass validateDevice.
     */
    static final int SUPPORTED_VENDOR_ID = 2507;

    static final int SUPPORTED_PRODUCT_ID = 6550;

    private static final String LOG_TAG = "UsbCommunicator";

    /**
     * USB endpoint ID from which the SDK receives data
     */
    static final int CONFIG_READ_ENDPOINT_ID = 1;

    /**
     * USB endpoint ID to which the SDK sends configuration data
     */
    static final int CONFIG_WRITE_ENDPOINT_ID = 2;

    /**
     * USB endpoint ID from which the SDK receives FileIO data
     */
    static final int FILEIO_READ_ENDPOINT_ID = 3;

    /**
     * USB endpoint ID to which the SDK sends FileIO data
     */
    static final int FILEIO_WRITE_ENDPOINT_ID = 4;

    /**
     * USB endpoint ID from which the SDK receives image data (thermal or visible light)
     */
    static final int FRAME_READ_ENDPOINT_ID = 5;


    final int CONFIG_BUFFER_SIZE 	= 4096;
    /**
     * 640*512*2 = 655360 bytes, and every frame read is queued with this full length. The file
     * buffer is 256*1024 = 262144 bytes.
     */
    final int FRAME_BUFFER_SIZE 	= 640 * 512 * 2;
    final int FILE_BUFFER_SIZE 		= 256 * 1024;
    final ByteBuffer configBuffer 	= ByteBuffer.allocateDirect(CONFIG_BUFFER_SIZE);
    final ByteBuffer frameBuffer 	= ByteBuffer.allocateDirect(FRAME_BUFFER_SIZE);
    final ByteBuffer fileBuffer 	= ByteBuffer.allocateDirect(FILE_BUFFER_SIZE);



    private static final int CTRL_TRANSFER_TIMEOUT = 200;
    private static final int SET_INTERFACE = 0x0b;

    private Delegate mDelegate;
    private UsbDevice mDevice;
    private UsbEndpoint fileioWriteEndpoint = null;

    private UsbEndpoint configWriteEndpoint;


    /**
     * Each request is bound to its IN endpoint by the USB constructor. The simulated constructor
     * leaves them uninitialized.
     */
    final UsbRequest frameReadRequest = new UsbRequest();
    final UsbRequest fileioReadRequest = new UsbRequest();
    final UsbRequest configReadRequest = new UsbRequest();
    volatile boolean connected = false;

    /**
     * Set by toggleCommunication. Frame data that completes while expectFrameData is false is
     * discarded.
     */
    volatile boolean expectFrameData = false;
    volatile boolean expectFileData = false;

    private volatile UsbDeviceConnection connection;

    private boolean isSimulated;

    /**
     * Claims every interface and maps endpoints by number and direction. Throws if validation
     * fails. Also throws if an interface cannot be claimed, telling the delegate first that
     * communication is unavailable.
     */
    public UsbCommunicator(UsbDevice device, UsbDeviceConnection _connection, Delegate delegate) throws Exception
    {

        validateDevice(device);

        mDelegate = delegate;

        connection = _connection;
        mDevice = device;

        int interfaceCount = mDevice.getInterfaceCount();
        for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++)
        {
            UsbInterface usbInterface = mDevice.getInterface(interfaceIndex);
            // With force=false the claim fails instead of detaching a kernel driver.
            if (!connection.claimInterface(usbInterface, false))
            {
                Log.e(LOG_TAG, "Unable to claim interface " + usbInterface.getId() + ", close connection and try again.");
                delegate.onCommunicationAvailabilityChange(false);
                throw new Exception("Unable to claim USB interface");
            }

            int endpointCount = usbInterface.getEndpointCount();

            for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++)
            {
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(endpointIndex);

                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    switch(usbEndpoint.getEndpointNumber())
                    {
                        case FRAME_READ_ENDPOINT_ID:
                            frameReadRequest.initialize(connection, usbEndpoint);
                            break;
                        case FILEIO_READ_ENDPOINT_ID:
                            fileioReadRequest.initialize(connection, usbEndpoint);
                            break;
                        case CONFIG_READ_ENDPOINT_ID:
                            configReadRequest.initialize(connection, usbEndpoint);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_IN Endpoint on device!");
                            break;
                    }
                }
                else
                {
                    switch(usbEndpoint.getEndpointNumber())
                    {
                        case FILEIO_WRITE_ENDPOINT_ID:
                            fileioWriteEndpoint = usbEndpoint;
                            break;
                        case CONFIG_WRITE_ENDPOINT_ID:
                            configWriteEndpoint = usbEndpoint;
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_OUT Endpoint on device!");
                            break;
                    }
                }
            }
        }

        // Both streams start switched off (alternate setting 0), and connect() later turns file
        // I/O on. Without a file I/O OUT endpoint the delegate is told communication is
        // unavailable.
        if (fileioWriteEndpoint != null)
        {
            stopCommunication(ProtocolType.FRAME);
            stopCommunication(ProtocolType.FILEIO); //stop the file io
        }
        else
            delegate.onCommunicationAvailabilityChange(false);
    }

    /* Constructor for the simulated device; no USB connection is used */
    public UsbCommunicator(Delegate delegate)
    {
        Log.i(LOG_TAG, "Simulated device constructor");

        mDelegate = delegate;

        isSimulated = true;
    }

    /**
     * Same checks as validateDevice, but a failure is logged and returned as false instead of
     * thrown.
     */
    public static boolean deviceIsValid(UsbDevice device)
    {
        boolean valid = true;
        try
        {
            validateDevice(device);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Invalid device: " + e.getMessage());
            valid = false;
        }

        return valid;
    }

    /**
     * Requires IN endpoints 1, 3 and 5 and OUT endpoints 2 and 4, on any interface. Endpoints with
     * other numbers are recorded but never fail the check.
     */
    public static void validateDevice(UsbDevice device) throws Exception
    {
        if (device.getVendorId() != SUPPORTED_VENDOR_ID)
            throw new Exception("Unsupported USB Vendor ID of " + Integer.toHexString(device.getVendorId()));

        if (device.getProductId() != SUPPORTED_PRODUCT_ID)
            throw new Exception("Unsupported USB Product ID of " + Integer.toHexString(device.getProductId()));

        int interfaceCount = device.getInterfaceCount();

        HashMap<Integer, Boolean> inEndpointsFound = new HashMap<>();
        HashMap<Integer, Boolean> outEndpointsFound = new HashMap<>();

        inEndpointsFound.put(FILEIO_READ_ENDPOINT_ID, false);
        inEndpointsFound.put(CONFIG_READ_ENDPOINT_ID, false);
        inEndpointsFound.put(FRAME_READ_ENDPOINT_ID, false);

        outEndpointsFound.put(CONFIG_WRITE_ENDPOINT_ID, false);
        outEndpointsFound.put(FILEIO_WRITE_ENDPOINT_ID, false);


        for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++)
        {
            UsbInterface usbInterface = device.getInterface(interfaceIndex);
            int endpointCount = usbInterface.getEndpointCount();

            for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++)
            {
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(endpointIndex);

                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    inEndpointsFound.put(usbEndpoint.getEndpointNumber(), true);
                else
                    outEndpointsFound.put(usbEndpoint.getEndpointNumber(), true);
            }
        }

        // The first required endpoint still marked false raises the exception. Which one is
        // reported depends on HashSet iteration order.
        HashSet<Map.Entry<Integer, Boolean>> allEndpointsFound = new HashSet<>();
        allEndpointsFound.addAll(inEndpointsFound.entrySet());
        allEndpointsFound.addAll(outEndpointsFound.entrySet());

        for (Map.Entry<Integer, Boolean> endpoint : allEndpointsFound)
        {
            if (!endpoint.getValue())
                throw new Exception("Unable to communicate with USB device, endpoint " + endpoint.getKey().toString() + " not found");
        }
    }


    private Thread pollThread;

    /**
     * Runs one thread that keeps a read queued on each of the three IN endpoints and dispatches
     * whichever completes, until connected turns false.
     */
    private void pollEndpoints() {
        ((Buffer) configBuffer).clear();
        ((Buffer) frameBuffer).clear();
        ((Buffer) fileBuffer).clear();

        pollThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("configReadRequest", "Starting configReadRequest poll loop...");

                //always have an on-going request for config reads!
                configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);

                while (connected)
                {
                    // Blocks until any queued request on this connection completes or is
                    // cancelled.
                    UsbRequest completeRequest = connection.requestWait();
                    // null means the connection failed, as when the camera is unplugged: the loop
                    // ends instead of spinning, and close() releases the rest.
                    if (completeRequest == null) break;
                    // Uses the same lock as pause(), so cancelling and clearing never interleave
                    // with a dispatch. connected is rechecked because pause() cancels the request
                    // that wakes this thread.
                    synchronized (configReadRequest)
                    {
                        if (!connected) break;

                        if (completeRequest == frameReadRequest)
                        {
                            int pos = frameBuffer.position();
                            ((Buffer) frameBuffer).flip();
                            // Frame data is handed over as the shared direct buffer, flipped,
                            // together with its byte count. The buffer is cleared and requeued as
                            // soon as the callback returns, so the delegate must use or copy it
                            // inside the callback.
                            if (pos > 0 && expectFrameData )
                                mDelegate.onDataReceived(frameBuffer, pos, ProtocolType.FRAME);

                            ((Buffer) frameBuffer).clear();
                            frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                        }
                        else if (completeRequest == configReadRequest)
                        {
                            // Configuration and file data are copied into fresh arrays, so the
                            // delegate may keep them. Empty completions are not delivered.
                            byte[] bytes = new byte[configBuffer.position()];
                            ((Buffer) configBuffer).flip();
                            configBuffer.get(bytes);
                            if (bytes.length > 0)
                                mDelegate.onDataReceived(bytes, ProtocolType.CONFIGURATION);

                            ((Buffer) configBuffer).clear();
                            configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                        }
                        else if (completeRequest == fileioReadRequest)
                        {
                            byte[] bytes = new byte[fileBuffer.position()];
                            ((Buffer) fileBuffer).flip();
                            fileBuffer.get(bytes);

                            if (bytes.length > 0)
                                mDelegate.onDataReceived(bytes, ProtocolType.FILEIO);

                            ((Buffer) fileBuffer).clear();
                            fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                        }

                    }

                }
            }
        });
        pollThread.start();
    }

    /**
     * Holds the connection lock so writes do not interleave with each other or with SET_INTERFACE
     * transfers. Each bulk transfer waits up to 500 ms. A partial transfer goes on from where it
     * stopped; a zero or negative result is logged and ends the send, so a detached or stalled
     * camera does not hold the lock forever.
     */
    private void sendData(UsbEndpoint endpoint, byte[] data, int dataSize)
    {
        Log.d(LOG_TAG, "Sending " + dataSize + " bytes on EP" + endpoint.getEndpointNumber());

        synchronized (connection)
        {
            int dataPresentOnEndpoint = 0;

            while (dataPresentOnEndpoint < dataSize)
            {
                int numBytes = connection.bulkTransfer(endpoint, data, dataPresentOnEndpoint, dataSize - dataPresentOnEndpoint, 500);

                if (numBytes > 0 )
                {
                    Log.d(LOG_TAG, "Bulk transfer sent " + numBytes + " bytes on Endpoint " + endpoint.getEndpointNumber());

                    dataPresentOnEndpoint += numBytes;
                }
                else
                {
                    Log.w(LOG_TAG, "Bulk Transfer Failed on Endpoint " + endpoint.getEndpointNumber());
                    break;
                }
            }
        }
    }

    native void sendConfigDataToSimulatedDevice(byte[] data);

    /**
     * Sends data to the camera on a particular protocol.
     *
     * @param data byte[] of data to send.
     * @param cmdType the protocol on which to send the data.
     */
    public void sendDataToDevice(byte[] data, ProtocolType cmdType)
    {
        // The simulator receives only configuration data. File I/O and frame sends are dropped.
        if (isSimulated)
        {
            switch (cmdType)
            {
                case CONFIGURATION:
                    sendConfigDataToSimulatedDevice(data);
                    break;
                case FILEIO:
                case FRAME:
                    break;
            }
        }
        else
        {
            UsbEndpoint endpoint;
            switch (cmdType)
            {
                case CONFIGURATION:
                    endpoint = configWriteEndpoint;
                    break;
                case FILEIO:
                    endpoint = fileioWriteEndpoint;
                    break;
                // FRAME has no OUT endpoint, so sending on it is logged and ignored.
                default:
                    Log.w(LOG_TAG, "Attempted to send data on knosupported protocol!");
                    return;
            }

            sendData(endpoint, data, data.length);
        }
    }

    /**
     * Public method to send data to the device on the Configuration protocol.
     *
     * @see #sendDataToDevice(byte[], ProtocolType)
     */
    public void sendConfigData(byte[] data)
    {
        sendDataToDevice(data, ProtocolType.CONFIGURATION);
    }

    /**
     * Public method to send File I/O content to the device.
     *
     * @see #sendDataToDevice(byte[], ProtocolType)
     */
    public void sendFileioData(byte[] data)
    {
        sendDataToDevice(data, ProtocolType.FILEIO);
    }

    /**
     * Ends communication with the camera, closing all communication protocols with the device and
     * closing the connection.
     */
    public void close()
    {
        // pause() makes the poll loop exit, and joining it before closing keeps requestWait off a
        // closed connection. If the join is interrupted, the connection is still closed. A
        // communicator that was paused or never connected still closes its connection; a simulated
        // one has none.
        if (connected || connection != null)
        {
            pause();

            try
            {
                if (pollThread != null)
                    pollThread.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            } finally
            {
                pollThread = null;
            }

            if (connection != null)
                connection.close();
            mDelegate.onCommunicationAvailabilityChange(false);
            Log.d(LOG_TAG, "Connection closed.");

        }

    }

    /**
     * Stops both streams on the device and cancels all reads, then tells the delegate
     * communication is unavailable. Does nothing when not connected.
     */
    public void pause()
    {
        if (connected)
        {
            synchronized (configReadRequest)
            {
                stopFrames();
                stopCommunication(ProtocolType.FILEIO);
                // Must be false before the cancels below, so the poll thread woken by a cancelled
                // request breaks out instead of requeuing.
                connected = false;
                configReadRequest.cancel();
                ((Buffer) configBuffer).clear();
                fileioReadRequest.cancel();
                ((Buffer) fileBuffer).clear();
                frameReadRequest.cancel();
                ((Buffer) frameBuffer).clear();
            }

            if (mDelegate != null)
                mDelegate.onCommunicationAvailabilityChange(false);

        }

    }


    /**
     * Enum indicating the different types of protocols supported natively by FLIR ONE cameras.
     */
    public enum ProtocolType
    {
        /**
         * Each protocol has a distinct single-bit value.
         */
        CONFIGURATION((byte) 0x01), FILEIO((byte) 0x02), FRAME((byte) 0x04);
        private final byte value;

        ProtocolType(byte value)
        {
            this.value = value;
        }

        byte getValue()
        {
            return value;
        }
    }

    private void startFrames()
    {
        startCommunication(ProtocolType.FRAME);
    }

    private void stopFrames()
    {
        stopCommunication(ProtocolType.FRAME);
    }

    private void startCommunication(ProtocolType protocolType)
    {
        toggleCommunication(protocolType, true);
    }

    private void stopCommunication(ProtocolType protocolType)
    {
        toggleCommunication(protocolType, false);
    }

    /**
     * Turns a stream on or off with a standard SET_INTERFACE request: interface 1 for file I/O,
     * interface 2 for frames. Configuration has no such switch. Does nothing on a simulated
     * device.
     */
    private void toggleCommunication(ProtocolType protocolType, boolean shouldStart)
    {
        if (isSimulated) return;

        int interfaceNum;
        switch (protocolType)
        {
            case CONFIGURATION:
                Log.w(LOG_TAG, "Configuration Protocol cannot be started or stopped.");
                return;
            case FILEIO:
                interfaceNum = 1;
                // The expect flags change before the transfer and regardless of its result.
                expectFileData = shouldStart;
                break;
            case FRAME:
                interfaceNum = 2;
                expectFrameData = shouldStart;
                break;
            default:
                return;
        }

        // SET_INTERFACE selects the alternate setting: 1 starts the stream, 0 stops it
        int value = shouldStart ? 1 : 0;

        synchronized (connection)
        {
            // 0x01 in the request type addresses an interface as recipient. The result is only
            // logged, never checked.
            int control = connection.controlTransfer(UsbConstants.USB_TYPE_STANDARD | 0x01, SET_INTERFACE, value, interfaceNum, null, 0, CTRL_TRANSFER_TIMEOUT);
            Log.d(LOG_TAG, "Result from control transfer: " + control);
        }
    }

    /**
     * Starts file I/O and the poll thread. Frames are not started here, and a call while already
     * connected does nothing. A simulated communicator has no endpoints to poll.
     */
    public void connect()
    {
        if (!connected)
        {
            // The poll loop runs only while this is true, so it must be set before the thread
            // starts.
            connected = true; //set this before we start the pollEndpoints call

            mDelegate.onCommunicationAvailabilityChange(true);

            startCommunication(ProtocolType.FILEIO);

            if (!isSimulated)
                pollEndpoints();
        }
    }

    public interface Delegate
    {
        /**
         * Used for frames. The buffer is reused once the call returns.
         */
        void onDataReceived(ByteBuffer data, int size, ProtocolType protocolType);

        void onDataReceived(byte[] data, ProtocolType protocolType);

        void onCommunicationAvailabilityChange(boolean isAvailable);

    }

}
