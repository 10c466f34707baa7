/*
 * Runs a local-socket server on the abstract name "127.0.0.1.5184" and serves one client at a
 * time. After accept() it refuses peers of another uid, then copies each chunk it reads into
 * IpRxQueue, the queue given to IpRxThread, while write() sends bytes back to the current client.
 * When a client's stream ends or fails, the streams are closed, MSG_CLOSE_IP is dispatched to
 * mUpdateHandler and the loop waits for the next client, until cancel() clears mmIpRunning. It
 * counts down BluetoothThread's shared latch once its server socket is open or has failed.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class IpThread extends Thread {
    private static final String TAG = BluetoothService.TAG;
    private final BluetoothService bluetoothService;
    private LocalServerSocket mmIpServerSocket;
    private LocalSocket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    private boolean mmIpRunning;
    /**
     * Static, so one lock is shared by every IpThread; it guards only the output stream used by
     * write() and closeIpStreams().
     */
    private static final Object mIpOutStreamLock = new Object();
    /**
     * Only appended to the socket name; a LocalServerSocket binds no network port.
     */
    private static final int RCVPORT = 5184;

    public IpThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    public void run() {
        PclService.PclLog.d(TAG, "IpThread: Started");
        try {
            mmIpServerSocket = new LocalServerSocket("127.0.0.1." + RCVPORT);
        } catch (IOException e) {
            PclService.PclLog.w(TAG, "IpThread: new ServerSocket failed");
            // Without this countdown on the failure path, manageConnectedSocket() in
            // BluetoothThread would wait forever for this thread's share of its three countdowns.
            bluetoothService.mLatch.countDown(); // lets caller complete latch await
            return;
        }
        bluetoothService.mLatch.countDown(); // lets caller complete latch await
        mmIpRunning = true;
        // Each pass allocates a new 8192-byte buffer, then either accepts a client or, if one is
        // connected, does one read.
        while (mmIpRunning) {
            byte[] buffer = new byte[8192]; // buffer to store a complete header/data frame
            int bytes = -1; // bytes returned from read()
            FIND_CONNECTION:
            {
                if (mmIpSocket == null) {
                    if (mmIpServerSocket != null) {
                        try {
                            // An accept error does not end the thread: it waits one second and
                            // retries on the next pass. If interrupted while waiting, the
                            // unlabelled break leaves the while loop and clean() runs.
                            mmIpSocket = mmIpServerSocket.accept(); // blocking...
                        } catch (IOException e) {
                            e.printStackTrace();
                            try { // wait one second and try again
                                sleep(1000L);
                            } catch (InterruptedException e1) {
                                currentThread().interrupt();
                                PclService.PclLog.d(TAG, "IpThread: Interrupted");
                                break;
                            }
                        }
                        if (mmIpSocket != null) { // accept was successful
                            PclService.PclLog.d(TAG, "IpThread: Connection accepted");
                            try {
                                // Only this app's own native stack may use the link: a peer of
                                // another uid is refused.
                                if (mmIpSocket.getPeerCredentials().getUid() != android.os.Process.myUid())
                                    throw new IOException("IpThread: peer of another uid refused");
                                // A uid mismatch lands in the catch below, so the client is
                                // closed, mmIpSocket becomes null and the next pass accepts again.
                                mmIpInStream = mmIpSocket.getInputStream();
                                mmIpOutStream = mmIpSocket.getOutputStream();
                            } catch (IOException e) {
                                e.printStackTrace();
                                closeIpStreams();
                            }
                        }
                    }
                }
                if (mmIpInStream != null) { // keep listening to M2OS InputStream while connected
                    try {
                        bytes = mmIpInStream.read(buffer); // blocking...
                        // All three exits below do the same teardown: close the streams, run the
                        // MSG_CLOSE_IP handling synchronously on this thread through
                        // dispatchMessage(), and leave the block so the next pass accepts a new
                        // client.
                        if (bytes == -1) { // -1 means end of stream
                            PclService.PclLog.d(TAG, "IpThread: End of stream");
                            closeIpStreams();
                            Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_CLOSE_IP);
                            bluetoothService.mUpdateHandler.dispatchMessage(msg);
                            break FIND_CONNECTION;
                        } else {
                            try {
                                // Queues a copy trimmed to the bytes read, so a 12-byte read
                                // queues a 12-byte array with no leftover buffer content.
                                byte[] sendMsg = Arrays.copyOf(buffer, bytes);
                                bluetoothService.IpRxQueue.put(sendMsg);
                            } catch (InterruptedException intEx) {
                                PclService.PclLog.d(TAG, "IpThread: InterruptedException(put)");
                                closeIpStreams();
                                Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_CLOSE_IP);
                                bluetoothService.mUpdateHandler.dispatchMessage(msg);
                                break FIND_CONNECTION;
                            }
                        }
                    } catch (IOException e) {
                        PclService.PclLog.d(TAG, "IpThread: IOException(read) " + e.getMessage());
                        closeIpStreams();
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_CLOSE_IP);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                        break FIND_CONNECTION;
                    }
                }
            }
        } // while (mmIpRunning)
        // Closes whatever client and server sockets are still held once the loop ends, whether
        // through cancel() or an interrupted retry.
        clean();
        PclService.PclLog.d(TAG, "IpThread: Ended");
    }

    private void clean() {
        PclService.PclLog.d(TAG, String.format("IpThread: clean"));

        if (mmIpSocket != null) {
            try {
                mmIpSocket.shutdownOutput();
                mmIpSocket.shutdownInput();
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }

        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }

    }

    /* Sends data to the connected local client */
    public void write(byte[] bytes) {
        // Holding the lock keeps closeIpStreams() from closing and nulling the stream mid-write.
        // With no client, the bytes are dropped, and flush() pushes each call out at once.
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(bytes);
                    mmIpOutStream.flush();
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "IpThread: write IOException");
                }
            }
        }
    }

    /* Shuts down the connection */
    public void cancel() {
        PclService.PclLog.d(TAG, "IpThread: cancel");
        // Sockets and the input stream are closed from the calling thread so that a blocked read()
        // returns, and interrupt() wakes the one-second retry sleep.
        mmIpRunning = false;
        // Read once: the thread clears these fields when the shutdown below ends its read.
        LocalSocket ipSocket = mmIpSocket;
        InputStream ipInStream = mmIpInStream;
        if (ipSocket != null) {
            try {
                ipSocket.shutdownOutput();
                ipSocket.shutdownInput();
                ipSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (ipInStream != null) {
            try {
                ipInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        interrupt();
    }

    /**
     * Nulls each field it closes, which is what makes the next loop pass accept a new client. The
     * output stream is nulled under the lock, so a concurrent write() sees null and drops its
     * data.
     */
    private void closeIpStreams() {
        PclService.PclLog.d(TAG, "IpThread: closeIpStreams");
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpInStream = null;
        }
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }
        if (mmIpSocket != null) {
            try {
                mmIpSocket.shutdownOutput();
                mmIpSocket.shutdownInput();
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
    }
}
