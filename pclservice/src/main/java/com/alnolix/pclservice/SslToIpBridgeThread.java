/*
 * Bridges a local TCP port to the SSL connection held by an SslServerThread, in one direction:
 * bytes read from a socket opened to this host on the given port are written to the SSL thread's
 * output stream. While the SSL thread reports it is running, the local connection is retried once
 * a second until it succeeds. Data is then copied until that flag clears or the local stream ends.
 * Every exit closes this thread's streams and the SSL thread's input stream and socket, so the SSL
 * side is torn down with the bridge.
 */
package com.alnolix.pclservice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class SslToIpBridgeThread extends Thread {
    private static final String TAG = BluetoothService.TAG;
    /**
     * Local port to connect to; the SSL thread's port is read from m_sslServerThread only for log
     * messages.
     */
    private int m_port;
    public SslServerThread m_sslServerThread;
    /**
     * Streams over the local socket, set once it connects and closed in the finally block.
     */
    public DataInputStream m_is;
    public DataOutputStream m_os;
    public SslToIpBridgeThread(int p_port, SslServerThread p_sslServerThread) {
        this.m_port = p_port;
        this.m_sslServerThread = p_sslServerThread;
    }

    public void run() {
        Socket socket = null;
        PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) START THREAD", this.m_sslServerThread.m_sslPort, this.m_port));
        try {
            while (true) {
                // When the flag is false the connect step is skipped and socket stays null, so the
                // stream setup below throws a NullPointerException that is caught further down and
                // ends the thread.
                if (m_sslServerThread.getSocketRunning()) {
                    try {
                        socket = new Socket(InetAddress.getLocalHost(), this.m_port);
                        PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) CONNECTED", this.m_sslServerThread.m_sslPort, this.m_port));
                    } catch (IOException e) {
                        PclService.PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", this.m_sslServerThread.m_sslPort, this.m_port) + Log.getStackTraceString(e));
                        try {
                            // Waits a second before retrying; an interrupt only cuts the wait
                            // short and the loop tries again.
                            sleep(1000);
                        } catch (InterruptedException e2) {
                        }
                        continue;
                    }
                }
                this.m_is = new DataInputStream(socket.getInputStream());
                this.m_os = new DataOutputStream(socket.getOutputStream());
                PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) START BRIDGE", this.m_sslServerThread.m_sslPort, this.m_port));
                // Forward everything read from the local socket to the SSL stream
                while (m_sslServerThread.getSocketRunning() && socket != null) {
                    byte[] readbuffer;
                    readbuffer = new byte[1024];
                    // Blocks until data arrives and returns only what is available, e.g. 300
                    // waiting bytes give len 300 and exactly those 300 are forwarded; end of
                    // stream gives -1.
                    int len = this.m_is.read(readbuffer);
                    if (this.m_sslServerThread.m_os != null && len > 0) {
                        this.m_sslServerThread.m_os.write(readbuffer, 0, len);
                    } else {
                        if (this.m_sslServerThread.m_os == null) {
                            PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION os == null", this.m_sslServerThread.m_sslPort, this.m_port));
                        } else {
                            PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION len=%d", this.m_sslServerThread.m_sslPort, this.m_port, len));
                        }
                        // Sends a closed local stream or a missing SSL output stream down the
                        // outer IOException path so cleanup runs.
                        throw new IOException();
                    }
                }
                PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) STOP BRIDGE", this.m_sslServerThread.m_sslPort, this.m_port));
                // Reached only when the running flag clears; no reconnect follows a finished
                // bridge session.
                break;
            }
        } catch (IOException e) {
            PclService.PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", this.m_sslServerThread.m_sslPort, this.m_port) + Log.getStackTraceString(e));
        } catch (NullPointerException e) {
            PclService.PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", this.m_sslServerThread.m_sslPort, this.m_port) + Log.getStackTraceString(e));
        } finally
        {
            try {
                if (this.m_is != null) {
                    this.m_is.close();
                }
            } catch (IOException e) {
                PclService.PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) IOException: ", this.m_sslServerThread.m_sslPort, this.m_port) + Log.getStackTraceString(e));
            }

            try {
                if (this.m_os != null) {
                    this.m_os.close();
                }
            } catch (IOException e) {
                PclService.PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) Exception: ", this.m_sslServerThread.m_sslPort, this.m_port) + Log.getStackTraceString(e));
            }

            try {
                // Closing the SSL thread's input stream and socket here ends the SSL session
                // however the bridge stopped.
                if (this.m_sslServerThread.m_is != null)
                    this.m_sslServerThread.m_is.close();
                if (this.m_sslServerThread.m_sslSocket != null)
                    this.m_sslServerThread.m_sslSocket.close();
            } catch (Exception e) {
                PclService.PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) Exception: ", this.m_sslServerThread.m_sslPort, this.m_port) + Log.getStackTraceString(e));
            }
            try {
                if (socket != null) {
                    socket.close();
                }
                PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) Socket closed", this.m_sslServerThread.m_sslPort, this.m_port));
            } catch (IOException e) {
                PclService.PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) Exception:", this.m_sslServerThread.m_sslPort, this.m_port) + Log.getStackTraceString(e));
            }
        }

        PclService.PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) STOP THREAD", this.m_sslServerThread.m_sslPort, this.m_port));
    }

}
