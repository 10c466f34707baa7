/*
 * Waits until the companion that PclUtilities reports as activated shows up among the serial port
 * devices, then opens it and passes every byte read from it into the BluetoothService TX queue
 * while three exchange threads run. The run loop polls once a second for an activated companion,
 * then for a matching device file, then connects; when a connection ends it starts over, until
 * cancel clears the running flag. Bytes going the other way arrive through write. Both write and
 * closeSerialPort hold the shared lock, so the device cannot be closed in the middle of a write.
 */
package com.alnolix.pclservice;

import android_serialport_api.lib.SerialPort;

import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * This thread runs during a serial port connection with a remote device. It
 * handles incoming and outgoing transmissions.
 */
class SerialPortThread extends Thread {
    private static final String TAG = "PCLSERVICELIB_2.05.01";

    private final BluetoothService bluetoothService;

    /**
     * Set true at the start of run and cleared only by cancel; every polling loop and the read
     * loop test it, so the thread stops at its next check.
     */
    private boolean mThreadRunning;
    private String mActivatedCompanion;
    private String mFileDevice = null;
    /**
     * Set by connect and nulled by closeSerialPort under the lock; a null here shows up in the
     * read loop and in write as a NullPointerException, which both treat as a closed port.
     */
    private SerialPort mSerialPortDevice;
    private PclUtilities.SerialPortCompanion mSerialPortCompanion = null;
    private boolean mSerialPortConnected;
    /**
     * Static, so one lock is shared by every instance of this thread.
     */
    static final Object mSerialPortLock = new Object(); // Guards access to the serial port device
    
    /**
     * Constructor. Prepares a new session via a serial port connection.
     * @param bluetoothService The BluetoothService owning the data exchange threads and queues.
     */
    public SerialPortThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    private void manageConnectedSocket()
    {
        // The count of 3 matches the three threads started below, and await blocks until all three
        // have counted the latch down.
        bluetoothService.mLatch = new CountDownLatch(3);
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();

        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();

        bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
        bluetoothService.mIpRxThread.start();

        try {
            // If interrupted, the trace is printed and the method returns without waiting for the
            // remaining threads.
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PclService.PclLog.d(TAG, "SerialPortThread: manageConnectedSocket Threads running");

    }

    /**
     * Cancels the data exchange threads that are still alive
     */
    private void manageDisconnectedSocket()
    {
        // Each thread is cancelled only if it exists and is still alive, so calling this again
        // after a read failure does nothing to threads that already ended.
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

    /**
     * Succeeds only when PclUtilities returns a companion for mFileDevice; the device is then
     * taken from that companion, which the read loop and write both use.
     */
    private boolean connect() {
        mSerialPortConnected = false;

        mSerialPortCompanion = bluetoothService.mPclUtil.getSerialPortCompanion(mFileDevice);
        if (mSerialPortCompanion != null) {
            PclService.PclLog.d(TAG, "SerialPortThread: connection sucess to " + mSerialPortCompanion.toString());
            mSerialPortDevice = mSerialPortCompanion.getSerialPortDevice();
            mSerialPortConnected = true;
            return true;
        }
        return false;
    }

    public void run() {
        PclService.PclLog.d(TAG, "SerialPortThread: Started");

        boolean found = false;
        mThreadRunning = true;

        // Each pass of this loop covers one connection: find the companion, find its device,
        // connect, then relay data until the port closes.
        while (mThreadRunning)
        {
            // We try to gather one activated companion as often as we can
            do {
                // We wait for a companion to be active

                mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();

                if (mActivatedCompanion == null)
                {
                    try {
                        Thread.sleep(1000); // Sleep a while before asking again
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (mThreadRunning && (mActivatedCompanion == null));

            if (!mThreadRunning)
                break;

            // We have a companion
            PclService.PclLog.i(TAG, "SerialPortThread: Activated companion = " + mActivatedCompanion);

            // We check if this device is still connected
            found = false;
            do {
                Set<String> serialDevices = bluetoothService.mPclUtil.getSerialPortDevices();

                for (String serialDevice : serialDevices) {
                    // For example, an activated companion "ttyUSB0-1" matches the device
                    // "ttyUSB0", so mFileDevice becomes "ttyUSB0"; the first match in the set's
                    // iteration order wins.
                    if (mActivatedCompanion.startsWith(serialDevice)) // usb devices have sub-device (ex: ttyUSB0-1 for usb device ttyUSB0)
                    {
                        mFileDevice = serialDevice;
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    try {
                        Thread.sleep(1000); // Sleep a while before asking again
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (mThreadRunning && !found);

            if (!mThreadRunning)
                break;

            // The companion is connected
            PclService.PclLog.w(TAG, "SerialPortThread: Activated companion is plugged!");

            // Try to connect
            if (!connect())
            {
                PclService.PclLog.e(TAG, "SerialPortThread: connect failed!");

                try {
                    // Unlike the other sleeps in run, an interrupt here ends run at once.
                    sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d(TAG, "SerialPortThread: Interrupted");
                    break;
                }

                continue; // Try again
            }

            // The serial port is connected
            // Launch the 3 threads to exchange data
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // If cancel came during the pause, the exchange threads are not started, and the read
            // loop below is skipped because the flag is false.
            if (mThreadRunning) {
                manageConnectedSocket();
            } else {
                PclService.PclLog.d(TAG, "SerialPortThread: Cancelled");
            }

            // Keep listening to the input stream while connected
            final byte[] buffer = new byte[8192];
            int bufferReceiveBytes = -1;

            while (mThreadRunning && mSerialPortConnected) {
                bufferReceiveBytes = -1;

                // The zero fill does not affect what is queued, because copyOf takes only the
                // bytes that were read.
                Arrays.fill(buffer, (byte) 0);
                try {
                    // Polling available() first keeps read from blocking; with nothing to read,
                    // the loop sleeps 50 ms and checks the flags again.
                    bufferReceiveBytes = mSerialPortDevice.getInputStream().available();
                    if (bufferReceiveBytes > 0) {
                        bufferReceiveBytes = mSerialPortDevice.getInputStream().read(buffer, 0, bufferReceiveBytes);
                        PclService.PclLog.d(TAG, "SerialPortThread: read %d bytes", bufferReceiveBytes);
                    } else {
                        Thread.sleep(50);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "SerialPortThread: read IOException (serial port closed)");
                    bufferReceiveBytes = -1;
                    // closeSerialPort clears mSerialPortConnected, which ends this loop, and the
                    // outer loop goes back to waiting for an activated companion.
                    closeSerialPort();
                    manageDisconnectedSocket();
                } catch (NullPointerException e) {
                    PclService.PclLog.d(TAG, "SerialPortThread: read NullPointerException (serial port closed)");
                    bufferReceiveBytes = -1;
                    closeSerialPort();
                    manageDisconnectedSocket();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    bufferReceiveBytes = -1;
                    closeSerialPort();
                    manageDisconnectedSocket();
                }

                // Put the received bytes in the TX queue
                if (bufferReceiveBytes > 0) {
                    try {
                        // Copying gives the queue its own array of exactly the bytes read, since
                        // buffer is reused on the next pass.
                        byte[] sendMsg = Arrays.copyOf(buffer, bufferReceiveBytes);
                        bluetoothService.IpTxQueue.put(sendMsg);
                    } catch (InterruptedException intEx) {
                        intEx.printStackTrace();
                        closeSerialPort();
                        manageDisconnectedSocket();
                    }
                }
            }

            // The connection is closed
            PclService.PclLog.w(TAG, "SerialPortThread: After Running && Connected");
        }

        // This runs after a cancel or an interrupted connect retry; repeating the close and the
        // cancels does no harm because both check their state first.
        closeSerialPort();
        manageDisconnectedSocket();

        PclService.PclLog.d(TAG, "SerialPortThread: Ended");
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    public void write(final byte[] buffer) {
        // Failures are logged and swallowed, so the caller is never told a write was lost; a null
        // device, before connect or after a close, is reported as a NullPointerException.
        synchronized (mSerialPortLock) {
            try {
                mSerialPortDevice.getOutputStream().write(buffer);
            } catch (IOException e) {
                PclService.PclLog.w(TAG, "SerialPortThread: write IOException (stream closed)");
            } catch (NullPointerException e) {
                PclService.PclLog.w(TAG, "SerialPortThread: write NullPointerException (stream closed)");
            }
        }
    }

    void cancel() {
        PclService.PclLog.d(TAG, "SerialPortThread: Cancelling...");
        // The flag is cleared first so no loop starts another pass, the port is closed so the read
        // loop ends, and the interrupt cuts any current sleep short.
        mThreadRunning = false;
        closeSerialPort();
        interrupt();
    }

    /** Closes the serial port
     */
    public void closeSerialPort() {
        PclService.PclLog.w(TAG, "SerialPortThread: closeSerialPort");
        synchronized (mSerialPortLock) {
            // The null check makes repeated calls harmless; mSerialPortConnected is cleared after
            // the lock is released, and its clearing is what ends the read loop.
            if (mSerialPortDevice != null) {
                mSerialPortDevice.close();
                mSerialPortDevice = null;
            }
            mSerialPortCompanion = null;
            mFileDevice = null;
        }
        mSerialPortConnected = false;
    }
}
