/*
 * Bridges a USB serial link to an activated PCL with the service's IP threads. The run loop waits
 * for the utilities to report an activated companion, then for a permitted USB device that maps to
 * one. It then opens that companion's serial port, starts the IP, IP Tx and IP Rx threads, and
 * keeps reading serial data, which it queues on IpTxQueue. write() sends data the other way, and
 * the two static locks guard the shared serial port. A receiver registered in the constructor
 * tracks attach and detach events, and cancel() stops the loop, after which run unregisters the
 * receiver.
 */
package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * This thread runs during a USB connection with a PCL.
 * It handles the USB connection.
 */

class UsbThread extends Thread {
    private static final String TAG = "PCLSERVICELIB_2.10.00";

    /**
     * Owning service; this thread reads and sets its IP thread fields, latch, queues and mPclUtil.
     */
    private final BluetoothService bluetoothService;

    private UsbManager mUsbManager = null;
    /**
     * Volatile because connect sets it on this thread while closeUsbSerialPort, reachable from
     * cancel and the receiver, clears it from other threads.
     */
    private volatile boolean mUsbConnected;
    private UsbSerialPort mUsbSerialPort;
    /**
     * Static, so every UsbThread instance shares these locks. Reads hold the read lock, writes
     * hold the write lock, and connect and closeUsbSerialPort take both, always read lock first.
     */
    private static final Object mUsbSerialPortWriteLock = new Object();
    private static final Object mUsbSerialPortReadLock = new Object();
    /**
     * Cleared by cancel; every wait and read loop in run rechecks it.
     */
    private volatile boolean mThreadRunning;
    /**
     * Companion in use; set by connect or by an attach event when none is held, and cleared when
     * its device is detached.
     */
    private PclUtilities.UsbCompanion mUsbCompanion = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";
    /**
     * Notified by the receiver whenever a permission answer arrives.
     */
    private final Object mSyncObject = new Object();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public UsbThread(BluetoothService service) {
        bluetoothService = service;

        // If the manager is null, no receiver is registered.
        mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);

        // Register USB events.
        if (mUsbManager != null) {
            PendingIntent.getBroadcast(bluetoothService, 0,
                    new Intent(ACTION_USB_PERMISSION), 0);

            // The permission answer, the system attach and detach actions and the service's own
            // attach action all go to mUsbReceiver.
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(BluetoothService.ACTION_USB_DEVICE_ATTACHED);
            bluetoothService.registerReceiver(mUsbReceiver, filter);
        }
    }

    /**
     * Start the communication threads to manage the Bluetooth / IP exchanges.
     */
    private void manageConnectedSocket() {
        // Creates a latch to set the barrier on the local (bluetooth service) executor
        bluetoothService.mLatch = new CountDownLatch(3);

        // Create IP thread
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        // The latch exists before any of the three threads starts, so none can count it down too
        // early. The await below returns only after three countdowns made elsewhere.
        bluetoothService.mIpThread.start();

        // Create IP Tx thread
        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();

        // Create IP Rx thread
        bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
        bluetoothService.mIpRxThread.start();

        // Wait for the IP connection and threads creation
        try {
            // An interrupt from cancel ends the wait early. Control then reaches the reception
            // loop, which exits at once because mThreadRunning is false.
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
    }

    /**
     * Stops the communication threads to manage the Bluetooth / IP exchanges.
     */
    private void manageDisconnectedSocket() {
        // Cancels Tx thread
        if ((bluetoothService.mIpTxThread != null) && bluetoothService.mIpTxThread.isAlive())
            bluetoothService.mIpTxThread.cancel();

        // Cancels Rx thread
        if ((bluetoothService.mIpRxThread != null) && bluetoothService.mIpRxThread.isAlive())
            bluetoothService.mIpRxThread.cancel();

        // Cancels IP connection thread
        if ((bluetoothService.mIpThread != null) && bluetoothService.mIpThread.isAlive())
            bluetoothService.mIpThread.cancel();
    }

    /**
     * Connects to the PCL via a USB port
     *
     * @return true in case of success
     */
    private boolean connect() {
        // Reset first, so any failed attempt leaves the reception loop condition false.
        mUsbConnected = false;

        UsbDevice device = null;
        // Takes the first activated companion in the set's iteration order. It need not be the
        // device found by run's scan.
        Set<PclUtilities.UsbCompanion> usbComps =  bluetoothService.mPclUtil.getUsbCompanions();
        for(PclUtilities.UsbCompanion usbComp : usbComps) {
            if(usbComp.isActivated()) {
                device = usbComp.getUsbDevice();
                // Stays set even if opening fails below, so a detach of that device still tears
                // down.
                mUsbCompanion = usbComp;
                break;
            }
        }

        if (device != null) {
            PclService.PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());

            // Get permission
            if (mUsbManager.hasPermission(device)) {
                // Open the USB device
                mUsbDeviceConnection = mUsbManager.openDevice(device);
                if (mUsbDeviceConnection != null) {
                    boolean bSerialPort;
                    // Both locks are held, so no read or write can see a half-opened port.
                    synchronized (mUsbSerialPortReadLock) {
                        synchronized (mUsbSerialPortWriteLock) {
                            // Connect to the serial port
                            mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(device);
                            // Ends true only if a port was returned and open succeeded.
                            bSerialPort = true;
                            if (mUsbSerialPort != null) {
                                try {
                                    mUsbSerialPort.open(mUsbDeviceConnection);
                                } catch (IOException ignored) {
                                    // The exception is dropped; connect returns false and run
                                    // retries after one second.
                                    bSerialPort = false;
                                }
                            } else {
                                PclService.PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                                bSerialPort = false;
                            }
                        }
                    }
                    if (bSerialPort) {
                        mUsbConnected = true;
                        return true;
                    }
                    // A failed connect closes the device it opened; the next try opens it again.
                    mUsbDeviceConnection.close();
                    mUsbDeviceConnection = null;
                } else {
                    PclService.PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
                }
            } else {
                PclService.PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
            }
        } else {
            PclService.PclLog.e(TAG, "UsbThread: connect device is null!");
        }
        // Every failure path ends here; the caller logs it and retries.
        return false;
    }

    /**
     * Runs the thread to send and receive stream data
     */
    public void run() {
        PclService.PclLog.d(TAG, "UsbThread: Started");
        mThreadRunning = true;

        while (mThreadRunning) {
            String name;
            boolean bFound = false;

            // Waits for a PCL activated to be found
            do {
                // Polls once a second until an activated companion name is reported. The name is
                // only logged.
                name = bluetoothService.mPclUtil.getActivatedCompanion();

                // If a suitable PCL doesn't found, wait a while and retry
                if (name == null) {
                    try {
                        // An interrupt from cancel wakes this sleep, and the loop condition then
                        // sees mThreadRunning false.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (mThreadRunning && (name == null));

            if (!mThreadRunning) {
                // This thread has been finished
                break;
            }

            PclService.PclLog.i(TAG, "UsbThread: Activated companion = " + name);
            do {
                PclService.PclLog.w(TAG, "UsbThread: getUsbDevices");
                // Scans only devices that already have permission. bFound becomes true if any of
                // them maps to an activated companion.
                Set<UsbDevice> usbDevices = bluetoothService.mPclUtil.getUsbDevices();
                for (UsbDevice usbDevice : usbDevices) {
                    if (mUsbManager.hasPermission(usbDevice))
                    {
                        PclService.PclLog.w(TAG, "UsbThread: getUsbCompanion");
                        PclUtilities.UsbCompanion usbComp = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
                        if ((usbComp != null) && usbComp.isActivated()) {
                            // There is no break, so the scan goes on, but bFound stays true.
                            bFound = true;
                        }
                    }
                }

                // If our desired PCL doesn't found, wait a while and retry
                if (!bFound) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (mThreadRunning && !bFound);

            if (!mThreadRunning) {
                // This thread has been finished
                break;
            }
            PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");

            // Connects the USB port
            if (!connect()) {
                PclService.PclLog.e(TAG, "UsbThread: connect failed!");
                try {
                    // Unlike the other sleeps, an interrupt here restores the interrupt flag and
                    // leaves the outer loop.
                    sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d(TAG, "UsbThread: Interrupted");
                    break;
                }
                // Restarts from waiting for an activated companion.
                continue;
            }

            // If cancel ran after connect, the IP threads are not started. The reception loop then
            // exits because mThreadRunning is false.
            if (mThreadRunning) {
                // Manages a connected USB
                manageConnectedSocket();
            } else {
                // This thread has been finished
                PclService.PclLog.d(TAG, "UsbThread: Cancelled");
            }

            // Reception loop
            byte[] readData = new byte[8192];
            // Ends when cancel, a read error, an interrupted queue put or a detach of the
            // companion clears a flag.
            while (mThreadRunning && mUsbConnected) {
                int nBytes = -1;
                Arrays.fill(readData, (byte) 0);

                synchronized (mUsbSerialPortReadLock) {
                    if (mUsbSerialPort != null) {
                        try {
                            // Waits at most 100 ms for data. A result of zero or less is not
                            // queued, so the loop simply rechecks its flags.
                            nBytes = mUsbSerialPort.read(readData, 100);
                        } catch (IOException e1) {
                            PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
                            nBytes = -1;

                            // Close the port
                            closeUsbSerialPort();

                            // Disconnect IP
                            manageDisconnectedSocket();
                        }
                    }
                }

                // The read bytes returns...
                if (nBytes > 0) {
                    // Example: a read of 37 bytes queues a new 37-byte array. The copy is needed
                    // because readData is reused on the next pass.
                    try {
                        // Sends the read message to the IP Tx thread.
                        byte[] sendMsg = Arrays.copyOf(readData, nBytes);

                        // Puts the read data to the Ip Tx queue in order to transmit them to the IP thread
                        bluetoothService.IpTxQueue.put(sendMsg);
                    } catch (InterruptedException intEx) {
                        // An error occurred - Stops the reception
                        intEx.printStackTrace();

                        // Close the port
                        closeUsbSerialPort();

                        // Disconnect IP
                        manageDisconnectedSocket();
                    }
                }
            }
            // IP threads are stopped after each session, so the next pass of the outer loop starts
            // fresh ones.
            PclService.PclLog.w(TAG, "UsbThread: After Running && Connected");
            // Disconnect IP
            manageDisconnectedSocket();

        }
        // Close the port
        closeUsbSerialPort();

        // Disconnect IP
        manageDisconnectedSocket();

        // Matches the registration in the constructor; the receiver is removed only once the outer
        // loop ends.
        bluetoothService.unregisterReceiver(mUsbReceiver);

        PclService.PclLog.d(TAG, "UsbThread: Ended");
    }

    /**
     * Write to the connected OutStream.
     *
     * @param bytes The bytes to write
     */
    public void write(byte[] bytes) {
        // The whole buffer is sent under the write lock, so concurrent write calls don't
        // interleave. Reads continue under their own lock.
        synchronized (mUsbSerialPortWriteLock) {
            // When no port is open, the bytes are dropped without notice.
            if (mUsbSerialPort != null) {
                int nWritten = 0;
                do {
                    try {
                        // Only the part not yet written is sent
                        ByteBuffer bb = ByteBuffer.wrap(bytes, nWritten, bytes.length - nWritten);
                        byte[] remaining = new byte[bb.remaining()];
                        bb.get(remaining);
                        nWritten += mUsbSerialPort.write(remaining, 100);
                    } catch (IOException e) {
                        // The unsent remainder is dropped, and the caller is not told.
                        PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");

                        // An error occurred - Stops writing
                        // All the data has NOT been written to the stream.
                        break;
                    }
                } while (nWritten < bytes.length);
            }
        }
    }

    /**
     * Cancels the thread.
     */
    void cancel() {
        PclService.PclLog.d(TAG, "UsbThread: Cancelling...");

        // Cleared before closing, so run's loops see it once the port goes away.
        mThreadRunning = false;

        // Close the port
        closeUsbSerialPort();

        // Wakes run from its sleeps or the latch await, so it can notice the cleared flag.
        interrupt();
    }

    /**
     * Taking both locks makes close wait for any read or write in progress, which includes a read
     * blocking up to 100 ms.
     */
    void closeUsbSerialPort() {
        PclService.PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
        synchronized (mUsbSerialPortReadLock) {
            synchronized (mUsbSerialPortWriteLock) {
                if (mUsbSerialPort != null) {
                    try {
                        mUsbSerialPort.close();
                    } catch (IOException e) {
                        // Ignore.
                        e.printStackTrace();
                    }
                    mUsbSerialPort = null;
                }
            }
        }
        // The device connection opened in connect is closed after its port.
        if (mUsbDeviceConnection != null)
            mUsbDeviceConnection.close();
        // Clearing this ends run's reception loop on its next check.
        mUsbConnected = false;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A permission answer is only logged, then wakes any thread waiting on mSyncObject.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object, so attach, detach and permission handling run one at
                // a time.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        PclService.PclLog.i(TAG, "UsbThread: Permission granted for device\n" + device);
                    } else {
                        PclService.PclLog.w(TAG, "UsbThread: Permission refused for device\n" + device);
                    }

                    synchronized (mSyncObject) {
                        mSyncObject.notify();
                    }
                }
            } else if (BluetoothService.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if (mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if (mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.w(TAG, "UsbThread: Device detached\n" + device);
                        if (mUsbCompanion != null) {
                            // Only a detach of the tracked companion's device tears the link down;
                            // other detaches are only logged.
                            if (device.equals(mUsbCompanion.getUsbDevice())) {
                                // Close the port
                                closeUsbSerialPort();

                                // Disconnect IP
                                manageDisconnectedSocket();

                                // Cleared so a later attach event or connect can record a new
                                // companion.
                                mUsbCompanion = null;
                            }
                        }
                    }
                }
            }
        }
    };
}
