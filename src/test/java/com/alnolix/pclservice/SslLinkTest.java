/*
 * Checks the TLS bridge that the service runs for an IP companion. The test makes key stores with
 * the JDK's keytool and binds the service with them as extras, then starts the link. It then acts
 * as both ends: the terminal, a TLS client on port 5188, and the local stack, a plain server
 * socket on port 5181. The setup's loopback network must be in place before start() stores the IP
 * companion, and close() ends both services after each test. The tests cover bytes passing both
 * ways, client certificates checked against a trust store, replacement of the server threads on a
 * second start, and refusal of an expired key.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.alnolix.pclutilities.SslObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL link: with an SSL IP companion, the two SslServerThreads accept the terminal's TLS
 * connections and bridge them to the native stack's local TCP ports, played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SslLinkTest {
    /**
     * Store and key password for every generated key store, also handed to the service inside each
     * SslObject.
     */
    static final String PASSWORD = "secret";
    /**
     * A fresh folder for each test holds the .p12 stores and .pem certificates, so names such as
     * "terminal-service" can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final TestApp app = new TestApp();

    /**
     * Runs before each test through IpLinkTest's loopback helper, so the IP companion that start()
     * stores is reached on this machine.
     */
    @Before
    public void loopback() {
        IpLinkTest.loopbackDhcp((WifiManager) app.app.getSystemService(Context.WIFI_SERVICE), 1);
    }

    /**
     * Destroys whatever services TestApp created and deletes the companion file.
     */
    @After
    public void close() {
        app.close();
    }

    /** Makes a PKCS12 key store with one self-signed key, and its certificate in PEM. */
    File keystore(String name, String... dates) throws Exception {
        // The certificate export below writes name.pem beside this store, and start() can take
        // that file as a trust store.
        File store = new File(folder.getRoot(), name + ".p12");
        // keytool comes from the JDK running the tests, so no tool on the PATH is needed.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + name, "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        // Extra arguments replace the default 30-day validity. For example, "-startdate -3d
        // -validity 1" gives a certificate that ended two days ago.
        pb.command().addAll(java.util.Arrays.asList(dates.length > 0 ? dates : new String[] {"-validity", "30"}));
        // A nonzero exit fails the test here rather than later with a missing file; inheritIO
        // shows keytool's output in the test log.
        assertTrue(pb.inheritIO().start().waitFor() == 0);
        // -rfc writes the certificate as PEM text.
        Process export = new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", name, "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-file", new File(folder.getRoot(), name + ".pem").getPath()).inheritIO().start();
        assertTrue(export.waitFor() == 0);
        return store;
    }

    /**
     * Stores an IP companion, binds the service with the key store and optional trust store as
     * extras, then creates the link service from the intent that the bind started.
     */
    PclService start(File keystore, File truststore) throws Exception {
        app.storeCompanion("term_127.0.0.1_" + IpLinkTest.MAC + "_1");
        Intent intent = app.bindIntent().putExtra("SSL_KEYSTORE", new SslObject(keystore.getPath(), PASSWORD));
        // Only with a trust store does the service get SSL_TRUSTSTORE. Here that is a PEM
        // certificate file, passed with the same password.
        if (truststore != null)
            intent.putExtra("SSL_TRUSTSTORE", new SslObject(truststore.getPath(), PASSWORD));
        PclService service = app.bind(intent);
        // Must follow bind, since it reads the service intent that the bind left queued.
        app.startLink();
        return service;
    }

    /** Plays the terminal: a TLS client that trusts the service and shows the given key, if any. */
    static SSLSocket terminal(File clientKeys) throws Exception {
        // Stays null when no client key is given, so no key from this test is offered.
        KeyManager[] keys = null;
        if (clientKeys != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(clientKeys)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            keys = kmf.getKeyManagers();
        }
        // Accepts any server chain, so the service's self-signed certificate passes without a
        // trust store on the terminal side.
        TrustManager trustService = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys, new TrustManager[] {trustService}, null);
        // The server thread may not be listening yet when start() returns. Refused connections are
        // retried every 100 ms for up to 10 s, and other errors propagate at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", 5188);
                // A 10 s read timeout keeps a stuck bridge from hanging the test.
                socket.setSoTimeout(10000);
                // Handshaking here makes handshake failures surface from terminal() itself; they
                // are not retried, as only ConnectException is.
                socket.startHandshake();
                return socket;
            } catch (java.net.ConnectException notYet) {
                if (System.currentTimeMillis() > deadline)
                    throw notYet;
                Thread.sleep(100);
            }
        }
    }

    static byte[] read(java.io.InputStream in, int n) throws Exception {
        return BluetoothLinkTest.read(in, n);
    }

    /**
     * Marks the SSL state invalid by broadcast, checks that one bridged connection carries bytes
     * both ways, then expects the state to return to valid.
     */
    @Test
    public void tlsIsBridgedToTheLocalPortAndReportedValid() throws Exception {
        File keys = keystore("terminal-service");
        // Listens on the local stack's port, on the local host address, with a backlog of one. It
        // is opened before start() so it is ready whenever the bridge connects.
        try (ServerSocket nativeStack = new ServerSocket(5181, 1, InetAddress.getLocalHost())) {
            nativeStack.setSoTimeout(10000);
            PclService service = start(keys, null);
            // as the server thread tells a state that turned invalid
            app.app.sendBroadcast(new Intent("com.alnolix.pclservice.intent.action.SSL_NOTIFY").putExtra("SSL_STATE", false));
            // Runs the main looper so the broadcast is delivered before the check.
            TestApp.idle();
            assertTrue(service.isSslCertificateKo());
            try (SSLSocket terminal = terminal(null)) {
                try (Socket local = nativeStack.accept()) {
                    // bytes that come before the bridge holds the local socket are dropped: the stack speaks first
                    local.setSoTimeout(10000);
                    local.getOutputStream().write("WORLD".getBytes());
                    assertArrayEquals("WORLD".getBytes(), read(terminal.getInputStream(), 5));
                    terminal.getOutputStream().write("HELLO".getBytes());
                    assertArrayEquals("HELLO".getBytes(), read(local.getInputStream(), 5));
                }
            }
            // The valid state arrives asynchronously, so await polls while running the looper.
            assertTrue("the valid state reached the service", TestApp.await(() -> !service.isSslCertificateKo()));
        }
    }

    /**
     * With terminal.pem as trust store, the terminal's own key is accepted and the stranger's is
     * refused; the refusal must then mark the certificate state invalid.
     */
    @Test
    public void withATruststoreTheTerminalMustShowATrustedCertificate() throws Exception {
        File keys = keystore("terminal-service");
        File client = keystore("terminal");
        File stranger = keystore("stranger");
        PclService service = start(keys, new File(folder.getRoot(), "terminal.pem"));
        try (SSLSocket terminal = terminal(client)) {
            terminal.getOutputStream().write("HELLO".getBytes());
        }
        // The refusal may show in the handshake inside terminal(), at the write or at the read.
        // Each throws an IOException caught below, so fail runs only if all three succeed.
        try (SSLSocket untrusted = terminal(stranger)) {
            untrusted.getOutputStream().write("HELLO".getBytes());
            untrusted.getInputStream().read();
            fail("an untrusted certificate is refused");
        } catch (IOException refused) {
        }
        assertTrue("the refusal reached the service", TestApp.await(service::isSslCertificateKo));
    }

    /**
     * A second start command must stop both threads of the first start, and terminal(null) then
     * shows that a new server accepts TLS.
     */
    @Test
    public void aSecondStartReplacesTheServerThreads() throws Exception {
        start(keystore("terminal-service"), null);
        // References are kept because the static fields are replaced by the second start.
        SslServerThread first = BluetoothService.ipcomthread;
        SslServerThread firstReceipts = BluetoothService.recservthread;
        // Delivers a second start command (flags 0, start id 2) to the same link service.
        app.linkController.startCommand(0, 2);
        assertTrue("the first servers stopped", TestApp.await(() -> !first.isAlive() && !firstReceipts.isAlive()));
        terminal(null).close();
    }

    /**
     * An expired certificate does not make start() fail, but both server threads must end.
     */
    @Test
    public void anExpiredKeystoreStartsNoServer() throws Exception {
        start(keystore("expired", "-startdate", "-3d", "-validity", "1"), null);
        assertTrue(TestApp.await(() -> !BluetoothService.ipcomthread.isAlive() && !BluetoothService.recservthread.isAlive()));
    }
}
