/*
 * Bridges a Bluetooth serial link to a local socket relay. run() resolves the configured remote
 * address and connects with connect(), then manageConnectedSocket() starts IpThread, IpTxThread
 * and IpRxThread and waits for them to report in. Each chunk read from the Bluetooth input stream
 * is copied into IpTxQueue, the queue handed to IpTxThread, while write() sends bytes the other
 * way onto the Bluetooth output stream. When the link ends, the streams and socket are closed, the
 * helper threads are cancelled and the outer loop reconnects, until cancel() clears mmBtRunning.
 * mBtSocketLock serialises writes against stream and socket closing.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 *
 * Thread executed on service receiving BlueTooth serial frames (jobs) from terminal
 * and sending corresponding IP frames (data) to M2OS bridge.
 *
 */
class BluetoothThread extends Thread {
    private static final String TAG = BluetoothService.TAG;
    private BluetoothDevice mmBtDevice;
    private BluetoothSocket mmBtSocket;
    private InputStream mmBtInStream;
    private OutputStream mmBtOutStream;
    private boolean mmBtRunning;
    /**
     * True whenever mmBtSocket holds no socket this thread still has to close, so closeBtSocket()
     * runs cleanClose() at most once per created socket.
     */
    private boolean mmBtSocketClosed = true;
    /**
     * Records which socket path worked: 0 means unknown, so both are tried; 1 means the channel-7
     * insecure socket obtained by reflection; 2 means the service-record socket for SPP_UUID. It
     * is loaded in run() and persisted by writeConnectMode().
     */
    private int mmConnectMode = 0;
    private final BluetoothService bluetoothService;
    /**
     * Static, so one lock is shared by every instance of this class.
     */
    private static final Object mBtSocketLock = new Object();

    BluetoothThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    /**
     * Runs on this thread right after a successful connect. A fresh latch of three is made before
     * any helper starts, so none of their countdowns can be lost. IpThread counts down once
     * whether or not its server socket opens. If the wait is interrupted, the exception is only
     * printed and the method returns anyway.
     */
    private void manageConnectedSocket() { // uses this thread only
        // create latch
        bluetoothService.mLatch = new CountDownLatch(3);
        // start IP thread
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();
        // start IP sending thread
        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();
        // start IP receiving thread
        bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
        bluetoothService.mIpRxThread.start();
        try {
            bluetoothService.mLatch.await(); // waits 3 notifications, one from each thread
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PclService.PclLog.d(TAG, "manageConnectedSocket Threads running");
    }

    /**
     * Cancels only helpers that exist and are still alive, so repeated calls after a disconnect,
     * or calls before any connection, do nothing more.
     */
    private void manageDisconnectedSocket() {
        if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
            bluetoothService.mIpTxThread.cancel();
        }
        if (bluetoothService.mIpRxThread != null && bluetoothService.mIpRxThread.isAlive()) {
            bluetoothService.mIpRxThread.cancel();
        }
        if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive()) {
            bluetoothService.mIpThread.cancel();
        }
    }

    private void writeConnectMode(int mode) {
        // commit() writes synchronously, so the stored mode is saved before the connect attempt
        // goes on.
        SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("ConnectMode", mode);
        editor.commit();
    }

    private int readConnectMode() {
        SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        return sharedPref.getInt("ConnectMode", 0);
    }

    /**
     * Tries up to two socket kinds, in an order set by mmConnectMode, and returns what it leaves
     * in mBtConnected. With mode 0, a failure on the reflection socket waits one second and then
     * tries the SPP_UUID socket; if that connects, the mode becomes 2 and is saved, so later calls
     * skip the first path. With mode 1, only the first path runs.
     */
    private boolean connect() {
        bluetoothService.mBtConnected = false;
        if (mmConnectMode != 2) {
            try {
                Class<?> clazz = mmBtDevice.getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);
                try {
                    mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 7);
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    PclService.PclLog.d(TAG, "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    // A learned mode is reset to 0 only when socket creation fails, not when
                    // connect() on a created socket fails.
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                }
            } catch (Exception e) {
                PclService.PclLog.d(TAG, "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if (mmConnectMode != 0) {
                    mmConnectMode = 0;
                    writeConnectMode(mmConnectMode);
                }
            }
            if (mmBtSocket != null) {
                PclService.PclLog.d(TAG, "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    // Only a mode of 0 is promoted, so a mode already learned is not overwritten
                    // here.
                    if (mmConnectMode == 0) {
                        mmConnectMode = 1;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException connectException) {
                    PclService.PclLog.d(TAG, "BtThread: Connection failed(1)");
                    closeBtSocket();
                }
            }
        }
        // Reached with mode 0 after a failed first path, or with mode 2, which skipped the first
        // block entirely.
        if (mmConnectMode != 1 && !bluetoothService.mBtConnected) {
            try { // wait 1 sec between attempts
                sleep(1000L);
            } catch (InterruptedException e) {
                currentThread().interrupt();
                PclService.PclLog.d(TAG, "BtThread: Interrupted");
                return false;
            }

            try {
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                PclService.PclLog.d(TAG, "BtThread: Failed to create socket(2)");
            }
            if (mmBtSocket != null) {
                PclService.PclLog.d(TAG, "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException connectException) {
                    PclService.PclLog.d(TAG, "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }

        if(bluetoothService.mBtConnected) {
            PclService.PclLog.d(TAG, "BtThread: Connection succeeded");
        }
        return bluetoothService.mBtConnected;
    }

    /**
     * Each pass of the outer loop handles one connection: wait until an address is configured,
     * connect or back off, start the helpers, then read until the link drops. An interrupt during
     * a backoff sleep ends the thread. An interrupt during the no-address wait is only printed,
     * and polling goes on.
     */
    public void run() {
        PclService.PclLog.d(TAG, "BtThread: Started");
        bluetoothService.mBtAdapter.cancelDiscovery(); // cancel discovery before connecting
        mmBtRunning = true;
        mmConnectMode = readConnectMode();
        int mmBtConnectionErrors = 0;
        while (mmBtRunning) {
            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            if(bluetoothService.mBtRemoteAddress == null) {
                do {
                    PclService.PclLog.d(TAG, "BtThread: No terminal configured!");
                    // wait
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(mmBtRunning) {
                        bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
                    }
                } while (mmBtRunning && bluetoothService.mBtRemoteAddress == null);
            }
            if(!mmBtRunning) {
                break;
            }

            mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

            if(connect()) { // reset error count if connected OK
                mmBtConnectionErrors = 0;
            } else {
                try { // wait 2^n seconds between attempts (n limited to 3 so max wait = 8 sec)
                    sleep((long) (1000 * Math.pow(2, mmBtConnectionErrors)));
                } catch (InterruptedException e) {
                    currentThread().interrupt();
                    PclService.PclLog.d(TAG, "BtThread: Interrupted");
                    break;
                }
                // The counter grows only after the wait, so the first failure waits one second,
                // and after three failures every further wait stays at eight seconds.
                if(mmBtConnectionErrors < 3) {
                    mmBtConnectionErrors++;
                }
                continue;
            }

            // open IP connection to M2OSBridge
            if (mmBtRunning) {
                try {
                    mmBtInStream = mmBtSocket.getInputStream();
                    mmBtOutStream = mmBtSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                manageConnectedSocket();
            } else {
                PclService.PclLog.d(TAG, "BtThread: Cancelled");
            }

            // Each read delivers at most 8192 bytes, and each chunk is queued as its own array.
            byte[] buffer = new byte[8192]; // buffer to store the stream
            int bytes = -1; // bytes returned from read()
            // keep listening to the BT InputStream while connected
            while (mmBtRunning && bluetoothService.mBtConnected) {
                bytes = -1;
                Arrays.fill(buffer, (byte)0);
                if (mmBtInStream != null) {
                    try {
                        // read from the InputStream
                        bytes = mmBtInStream.read(buffer);
                    } catch (IOException e) {
                        PclService.PclLog.d(TAG, "BtThread: read IOException (stream closed)");
                    }
                }
                // Both end of stream and a read IOException leave bytes at -1. closeBtStreams()
                // clears mBtConnected, so this inner loop exits after the four-second pause and
                // the outer loop reconnects.
                if (bytes == -1) { // -1 means end of stream
                    PclService.PclLog.d(TAG, "BtThread: read returns -1 (end stream)");
                    closeBtStreams();
                    manageDisconnectedSocket();
                    try {
                        sleep(4000); // sleep 4 sec
                    } catch (InterruptedException e) {
                        PclService.PclLog.d(TAG, "BtThread: interrupted");
                    }
                } else {
                    try {
                        // Copies only the bytes actually read, so a 20-byte read queues a 20-byte
                        // array and the buffer is free for the next read.
                        byte[] sendMsg = Arrays.copyOf(buffer, bytes);
                        bluetoothService.IpTxQueue.put(sendMsg);
                    } catch (InterruptedException intEx) {
                        intEx.printStackTrace();
                        closeBtStreams();
                        manageDisconnectedSocket();
                    }
                }
            }
        } // while (mmBtRunning)
        // Every path out of the outer loop, whether cancel() or an interrupted backoff, passes
        // here, so the link and the helpers are torn down before the thread ends.
        closeBtStreams();
        manageDisconnectedSocket();

        PclService.PclLog.d(TAG, "BtThread: Ended");
    }

    /* Sends data to the remote device */
    public void write(byte[] bytes) {
        // Shares the lock with the closing methods, so a write never overlaps closing and nulling
        // the stream. With no stream, the bytes are dropped, and an IOException is only logged.
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.write(bytes);
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "BtThread: write IOException (stream closed)");
                }
            }
        }
    }

    /* Shuts down the connection */
    void cancel() {
        // Clearing the flag first makes each loop stop at its next check. Closing the streams and
        // socket lets a blocked read end with -1 or an IOException, both handled as a lost link,
        // and interrupt() wakes any sleep.
        PclService.PclLog.d(TAG, "BtThread: Cancelling...");
        mmBtRunning = false;
        closeBtStreams();
        interrupt();
    }

    /**
     * Closes the input, then the output under the lock, then the socket, and finally clears
     * mBtConnected, which is what stops the read loop in run(). The output field is nulled, so
     * write() drops later data.
     */
    private void closeBtStreams() {
        closeInStream();
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }

    /**
     * Unlike the output stream, the input field keeps its reference after closing.
     */
    public void closeInStream() {
        synchronized (mBtSocketLock) {
            if (mmBtInStream != null) {
                try {
                    mmBtInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null-safe close that does not throw. On API 17 and later, the internal socket and
     * descriptor are released first; any exception from that step is logged, and close() is still
     * attempted.
     */
    private static void cleanClose ( BluetoothSocket btSocket )
    {
        if ( btSocket == null ) { return; }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {	// Release the underlying socket and descriptor before closing
            try {
                cleanCloseFix( btSocket );
            } catch ( Exception e ) {
                PclService.PclLog.e( TAG, "Exception during BluetoothSocket close bug fix: " + e.toString() );
            }
        }
        try {
            btSocket.close();
        } catch ( Exception e ) {
            PclService.PclLog.e( TAG, "Exception during BluetoothSocket close: " + e.toString() );
        }
    }

    /**
     * Reaches the private fields mSocket and mPfd of BluetoothSocket by reflection; each is shut
     * down or closed and then set to null in the object, so the later close() finds nothing left
     * there. A missing field only logs and skips that step. An IOException from shutdown or close
     * propagates instead, skipping the mPfd step, and cleanClose() logs it.
     */
    private static void cleanCloseFix ( BluetoothSocket btSocket )
            throws IOException
    {
        synchronized ( btSocket )
        {
            // Shutdown and close LocalSocket mSocket
            Field socketField = null;
            LocalSocket mSocket = null;
            try {
                socketField = btSocket.getClass().getDeclaredField( "mSocket" );
                socketField.setAccessible( true );
                mSocket = (LocalSocket)socketField.get( btSocket );
            } catch ( Exception e ) {
                PclService.PclLog.e( TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString() );
            }
            if ( mSocket != null )
            {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                mSocket = null;
                try {
                    socketField.set( btSocket, mSocket );
                } catch ( Exception e ) {
                    PclService.PclLog.e( TAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString() );
                }
            }
            // Close ParcelFileDescriptor mPfd
            Field pfdField = null;
            ParcelFileDescriptor mPfd = null;
            try {
                pfdField = btSocket.getClass().getDeclaredField( "mPfd" );
                pfdField.setAccessible( true );
                mPfd = (ParcelFileDescriptor)pfdField.get( btSocket );
            } catch ( Exception e ) {
                PclService.PclLog.e( TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString() );
            }
            if ( mPfd != null )
            {
                mPfd.close();
                mPfd = null;
                try {
                    pfdField.set( btSocket, mPfd );
                } catch ( Exception e ) {
                    PclService.PclLog.e( TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString() );
                }
            }
        }
    }
    /**
     * The flag means that calls from closeBtStreams(), failed connects and cancel() close a given
     * socket only once.
     */
    private void closeBtSocket() {
        synchronized (mBtSocketLock) {
            if (mmBtSocket != null && !mmBtSocketClosed) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed = true;
            }
        }
    }
}
