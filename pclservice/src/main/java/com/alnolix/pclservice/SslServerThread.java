/*
 * Runs a TLS listener on a local port and relays what each accepted client sends to a plain TCP
 * port through an SslToIpBridgeThread. run builds an SSLContext from a PKCS12 key store, plus an
 * optional trust store that turns on client-certificate checks. It then binds the server socket
 * with retries, accepts one client at a time and pumps its decrypted bytes into the bridge. Load
 * and handshake outcomes go through notifySSL, which broadcasts an SSL_NOTIFY intent only when the
 * combined state flips. All loops keep going while m_socketRunning is true, and
 * setSocketRunning(false) stops them.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

class SslServerThread extends Thread {

    private static final String TAG = "PCLSERVICELIB_2.20.00";

    int             m_sslPort;
    private int             m_tcpPort;
    private SslObject       m_sslKeyStore;
    private SslObject       m_sslTrustStore;
    Context                 m_context;
    private SSLServerSocketFactory m_factory;
    SSLServerSocket         m_sslServerSocket = null;
    SSLSocket               m_sslSocket = null;
    public DataOutputStream m_os;
    public DataInputStream  m_is;
    private boolean         m_mutualAuthentication;
    /**
     * Volatile because run reads it on this thread while setSocketRunning may write it from
     * another.
     */
    private volatile Boolean m_socketRunning = true;
    /**
     * Together with mSslLoadValid it forms the overall state "loaded and handshaken" that
     * notifySSL compares before and after each update.
     */
    private boolean         mSslHandShakeValid = false;
    private boolean         mSslLoadValid = false;

    public Boolean getSocketRunning() {
        return m_socketRunning;
    }

    /**
     * Interrupting wakes the retry sleeps early. Blocked accept and read calls still return only
     * at their 1 s or 5 s timeouts, after which the loops see the flag and exit.
     */
    public void setSocketRunning(Boolean socketRunning) {
        this.m_socketRunning = socketRunning;
        if (!m_socketRunning) {
            interrupt();
        }
    }

    public enum SslState {
        CERT_TO_LOAD,
        INVALID_LOAD,
        TO_CONNECT,
        HANDSHAKE_INVALID,
        CONNECTED
    };

    /**
     * A non-null trust store turns on mutual authentication, which createSslServerSocket applies
     * with setNeedClientAuth. The SSLContext is not built here but in run, on every pass of its
     * outer loop.
     */
    public SslServerThread(Context context, SslObject sslKeyStore, int sslPort, int tcpPort, SslObject trustStore) {
        this.m_context = context;
        this.m_sslKeyStore = sslKeyStore;
        this.m_sslTrustStore = trustStore;
        if (trustStore != null) {
            PclLog.d(TAG, "Mutual Authentification required");
            m_mutualAuthentication = true;
        }
        else
            m_mutualAuthentication = false;
        this.m_factory = null;
        this.m_sslPort = sslPort;
        this.m_tcpPort = tcpPort;
    }

    /**
     * Returns false on any failure, after logging it, and leaves m_factory unset. Missing files,
     * key store errors, out-of-date certificates and nulls broadcast INVALID_LOAD first. Other
     * exceptions fail without a broadcast. On success it stores the server socket factory and
     * reports TO_CONNECT.
     */
    private boolean initSslContext() {
        SSLContext sslContext;
        KeyManagerFactory kmf;
        KeyStore ks;

        try {
            sslContext = SSLContext.getInstance("TLS");
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ks = KeyStore.getInstance("PKCS12");
            FileInputStream fis = null;
            Exception ex = null;

            try {
                // A non-null path reads the store from the file system. Otherwise it is opened by
                // name from the private files of the package given by getPackage().
                String sslKeyLocation = m_sslKeyStore.getPath();
                if (sslKeyLocation != null) {
                    fis = new FileInputStream(sslKeyLocation);
                } else {
                    Context externalPackageContext = m_context.createPackageContext(m_sslKeyStore.getPackage(), 0);
                    fis = externalPackageContext.openFileInput(m_sslKeyStore.getName());
                }

                // The same password unlocks both the store and the private keys in it.
                ks.load(fis, m_sslKeyStore.getPassword().toCharArray());
                kmf.init(ks, m_sslKeyStore.getPassword().toCharArray());

                // check validity of the key store certificates
                Enumeration<String> es = ks.aliases();
                // Every certificate in the key store must be valid at this moment. checkValidity
                // throws the expired or not-yet-valid exceptions caught below.
                do {
                    X509Certificate myCert = (X509Certificate) ks.getCertificate(es.nextElement());
                    myCert.checkValidity();
                } while (es.hasMoreElements());

            } catch (FileNotFoundException | KeyStoreException | CertificateNotYetValidException |
                    CertificateExpiredException | NullPointerException fnfe) {
                notifySSL(SslState.INVALID_LOAD);
                ex = new Exception(fnfe);
            } catch (Exception e) {
                ex = new Exception(e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioException) {
                        PclLog.w(TAG, ioException);
                    }
                }
                // The exception is rethrown only after the stream is closed, so the outer catch
                // can log it and return false.
                if (ex != null) {
                    throw ex;
                }
            }

            X509TrustManager[] trustManagers = null;

            // Mutual Authentication
            if (m_sslTrustStore != null) {
                FileInputStream     tfis = null;

                try {
                    String sslTrustLocation = m_sslTrustStore.getPath();
                    if (sslTrustLocation != null) {
                        tfis = new FileInputStream(sslTrustLocation);
                    } else {
                        Context externalPackageContext = m_context.createPackageContext(m_sslTrustStore.getPackage(), 0);
                        tfis = externalPackageContext.openFileInput(m_sslTrustStore.getName());
                    }
                    // tfis is closed in the finally block right after construction, so any use of
                    // the stream must happen inside the PCLTrustManager constructor.
                    trustManagers = new X509TrustManager[]{new PCLTrustManager(tfis)};
                } catch (FileNotFoundException | KeyStoreException | CertificateNotYetValidException |
                        CertificateExpiredException | NullPointerException | NoSuchAlgorithmException fnfe) {
                    notifySSL(SslState.INVALID_LOAD);
                    ex = new Exception(fnfe);
                } catch (Exception e) {
                    PclLog.w(TAG, e);
                    ex = new Exception(e);
                } finally {
                    if (tfis != null) {
                        try {
                            tfis.close();
                        } catch (IOException ioException) {
                            PclLog.w(TAG, ioException);
                        }
                    }
                    if (ex != null) {
                        throw ex;
                    }
                }
            }

            KeyManager[] keymanagers = kmf.getKeyManagers();
            // When there is no trust store, trustManagers stays null and SSLContext falls back to
            // the platform's default trust managers. Clients are not asked for certificates in
            // that case.
            sslContext.init(keymanagers, trustManagers, new SecureRandom());
            m_factory = sslContext.getServerSocketFactory();
        }
        catch(Exception e) {
            PclLog.w(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " initSslContext Exception: " + Log.getStackTraceString(e));
            return false;
        }
        notifySSL(SslState.TO_CONNECT);
        return true;
    }

    /**
     * Updates the load and handshake flags and broadcasts SSL_STATE only when their AND changes.
     * Example, starting from false/false: TO_CONNECT gives true/false, AND still false, no
     * broadcast. CONNECTED gives true/true, AND becomes true, broadcast true. HANDSHAKE_INVALID
     * then broadcasts false. A repeated CONNECTED sends nothing, and CERT_TO_LOAD leaves both
     * flags as they are.
     */
    public void notifySSL(SslState state) {
        boolean sslLoadValid = mSslLoadValid;
        boolean sslHandShakeValid = mSslHandShakeValid;

        PclLog.w(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " notifySSL " + state.toString());
        Intent intent = new Intent();
        intent.setAction("com.alnolix.pclservice.intent.action.SSL_NOTIFY");

        switch (state) {
            case TO_CONNECT:
                sslLoadValid = true;
                break;
            case CONNECTED:
                sslHandShakeValid = true;
                break;
            case HANDSHAKE_INVALID:
                sslHandShakeValid = false;
                break;
            case INVALID_LOAD:
                sslLoadValid = false;
                break;
        }
        // broadcast only when the overall SSL state changes
        if ((sslLoadValid && sslHandShakeValid) != (mSslLoadValid && mSslHandShakeValid)) {
            intent.putExtra("SSL_STATE", sslLoadValid && sslHandShakeValid);
            m_context.sendBroadcast(intent);
        }
        mSslLoadValid = sslLoadValid;
        mSslHandShakeValid = sslHandShakeValid;
    }

    /**
     * Keeps retrying while running: each BindException closes the half-built socket and waits 1 s
     * before the next try. Any other exception gives up and returns false, which ends run.
     */
    private boolean createSslServerSocket() {
        while(m_socketRunning) {
            PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " CREATE sslServerSocket");
            try {
                m_sslServerSocket = (SSLServerSocket) m_factory.createServerSocket();
                // Only TLS 1.0 to 1.2 are enabled, so a client offering only TLS 1.3 fails the
                // handshake.
                m_sslServerSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                m_sslServerSocket.setNeedClientAuth(m_mutualAuthentication);
                // Address reuse has to be set before bind, so the port can be bound again soon
                // after the previous server socket closes.
                m_sslServerSocket.setReuseAddress(true);
                // A 1 s accept timeout makes accept return regularly so the loop in run can
                // re-check m_socketRunning.
                m_sslServerSocket.setSoTimeout(1000);
                m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));
                return true;
            } catch (BindException be) {
                PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " createSslServerSocket BindException: " + Log.getStackTraceString(be));
                try {
                    if (m_sslServerSocket != null)
                        m_sslServerSocket.close();
                } catch (IOException e) {
                    PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " IOException: " + Log.getStackTraceString(e));
                }
                try {
                    sleep(1000);
                } catch (InterruptedException ie) {
                    PclLog.i(TAG, ie.getMessage());
                }
            } catch (Exception e) {
                PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " createSslServerSocket Exception: " + Log.getStackTraceString(e));
                return false;
            }
        }
        PclLog.w(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " createSslServerSocket aborted");
        return false;
    }

    /**
     * The field is not cleared, so a later call closes the same socket again.
     */
    private void closeSocket() {
        try {
            if (m_sslSocket != null) {
                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " CLOSE sslSocket");
                m_sslSocket.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " IOException: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Each stream is closed in its own try, so a failure on the output side still lets the input
     * side close.
     */
    private void closeStreams() {
        try {
            if (m_os != null) {
                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " CLOSE os");
                m_os.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " IOException: " + Log.getStackTraceString(e));
        }
        try {
            if (m_is != null) {
                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " CLOSE is");
                m_is.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " IOException" + Log.getStackTraceString(e));
        }
    }

    /**
     * Closes in order: client streams, then the client socket, then the listening socket.
     */
    private void clean() {
        closeStreams();
        closeSocket();
        try {
            if (m_sslServerSocket != null) {
                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " CLOSE sslServerSocket");
                m_sslServerSocket.close();
            }
        } catch (IOException e) {
            PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " IOException" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void run() {
        PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " START THREAD");
        while(m_socketRunning) {
            if (!initSslContext())
                return;

            if (!createSslServerSocket())
                return;

            while(m_socketRunning) {
                try {
                    m_sslSocket = (SSLSocket) m_sslServerSocket.accept();
                }
                catch (SocketTimeoutException ste) {
                    // The 1 s accept timeout is routine; it only loops back to check the stop
                    // flag.
                    continue;
                }
                catch (Exception e) {
                    PclLog.w(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " Exception: " + Log.getStackTraceString(e));
                    break;
                }

                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " ACCEPTED");
                try {
                    // The 5 s timeout covers the handshake and also every later m_is.read in the
                    // relay loop below.
                    m_sslSocket.setSoTimeout(5000);
                    m_sslSocket.startHandshake();
                    m_os = new DataOutputStream(m_sslSocket.getOutputStream());
                    m_is = new DataInputStream(m_sslSocket.getInputStream());
                }
                catch (SSLHandshakeException e) {
                    PclLog.w(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " Exception: " + Log.getStackTraceString(e));
                    notifySSL(SslState.HANDSHAKE_INVALID);
                    closeStreams();
                    closeSocket();
                    try {
                        sleep(1000);
                    } catch (InterruptedException e1) {
                        Log.i(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " Exception", e1);
                    }
                    break;
                }
                catch (Exception e) {
                    PclLog.i(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " Exception: " + Log.getStackTraceString(e));
                    closeStreams();
                    closeSocket();
                    try {
                        sleep(1000);
                    } catch (InterruptedException e1) {
                        Log.w(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " Exception", e1);
                    }
                    continue;
                }

                if (m_sslSocket != null)
                    notifySSL(SslState.CONNECTED);
                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " START BRIDGE on port " + m_tcpPort);
                // The bridge is given the TCP port and this instance, and is started before any
                // client bytes are read.
                SslToIpBridgeThread bridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
                bridgeThread.start();
                // Relays client data: each read takes up to 1024 bytes and writes them to the
                // bridge's m_os, if it is set. The loop ends when stopped, when the bridge thread
                // finishes, or on an error.
                while(m_socketRunning && m_sslSocket != null && bridgeThread.isAlive())
                {
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    try {
                        len = m_is.read(buffer);
                        // A negative length means the client closed the connection. Throwing sends
                        // it down the same teardown path as a read error.
                        if(len < 0) {
                            PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " READ len=" + len);
                            throw new Exception();
                        }
                        if(bridgeThread.m_os != null && len > 0) {
                            bridgeThread.m_os.write(buffer, 0, len);
                        }
                    }
                    catch (SocketTimeoutException ste) {
                        // A 5 s read timeout with no data is normal; the loop only re-checks its
                        // exit conditions.
                        continue;
                    }
                    catch (Exception e) {
                        PclLog.i(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " Exception: " + Log.getStackTraceString(e));
                        // Closing the bridge's input stream and interrupting the bridge thread
                        // shuts down the TCP side. The client streams and socket are closed after
                        // that, and the accept loop waits for the next client.
                        try {
                            if (bridgeThread.m_is != null)
                                bridgeThread.m_is.close();
                        }
                        catch (Exception e1) {
                            PclLog.e(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " Exception: " + Log.getStackTraceString(e1));
                        }
                        PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " INTERRUPT bridgeThread");
                        bridgeThread.interrupt();
                        closeStreams();
                        closeSocket();
                        break;
                    }
                }
                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " STOP BRIDGE");
            }
            // Reached only after the accept loop breaks. Everything, including the listening
            // socket, is closed before the context is rebuilt.
            clean();
            try {
                sleep(500);
            } catch (InterruptedException ie) {
                PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " " + ie.getMessage());
                // Restores the interrupt status cleared by the caught exception. The outer loop
                // still continues unless m_socketRunning is false.
                interrupt();
            }
        }
        PclLog.d(TAG, getClass().getName() + String.format("(%d)", m_sslPort) + " STOP THREAD");
    }
}
