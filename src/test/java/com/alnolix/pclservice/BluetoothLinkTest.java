/*
 * Exercises the Bluetooth link under Robolectric. Each test bonds a shadow terminal device, stores
 * it as companion, binds PclService and starts BluetoothService through TestApp. It then drives
 * the shadow Bluetooth socket on one side and a LocalSocket on the other. The tests cover relaying
 * bytes both ways, shutdown when the local peer closes, a restart that replaces the worker thread,
 * a device without Bluetooth, and an adapter that is turned on later.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;

/**
 * The Bluetooth link: BluetoothThread carries the terminal's bytes to the native stack's local
 * socket, played by the test, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    static final String ADDRESS = "00:03:81:11:22:33";
    private final TestApp app = new TestApp();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void close() {
        app.close();
    }

    /**
     * The adapter state and the bonded set are put in place before bind and startLink, so the link
     * sees them when it starts. The method returns the started BluetoothService.
     */
    private BluetoothService startWithBondedTerminal(boolean adapterOn) throws Exception {
        shadowOf(adapter).setEnabled(adapterOn);
        BluetoothDevice terminal = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        app.storeCompanion(ADDRESS);
        app.bind();
        return app.startLink();
    }

    /**
     * Reads BluetoothThread's private mmBtSocket by reflection and waits until it is set and
     * connected, because the thread connects after start returns. An IllegalAccessException just
     * counts as not ready yet.
     */
    static BluetoothSocket terminalSocket(BluetoothService link) throws Exception {
        Field f = BluetoothThread.class.getDeclaredField("mmBtSocket");
        f.setAccessible(true);
        assertTrue(TestApp.await(() -> {
            try {
                BluetoothSocket s = (BluetoothSocket) f.get(link.mBtThread);
                return s != null && s.isConnected();
            } catch (IllegalAccessException e) {
                return false;
            }
        }));
        return (BluetoothSocket) f.get(link.mBtThread);
    }

    /** Plays the native stack: connects to the link's local socket. */
    static LocalSocket nativeStack() throws Exception {
        LocalSocket local = new LocalSocket();
        // Retries every 50 ms for up to 10 seconds, because the link's listening side comes up
        // asynchronously. After the deadline the last IOException is rethrown.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                local.connect(new LocalSocketAddress("127.0.0.1.5184"));
                return local;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. At end of stream it stops early and
     * returns the array with its remaining bytes left zero, so a short stream shows up as an
     * assertion mismatch rather than a hang.
     */
    static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0)
                break;
            got += r;
        }
        return b;
    }

    @Test
    public void bytesFlowBothWaysAndAClosedLocalPeerClosesTheTerminalStream() throws Exception {
        BluetoothService link = startWithBondedTerminal(true);
        BluetoothSocket socket = terminalSocket(link);
        ShadowBluetoothSocket terminal = shadowOf(socket);
        LocalSocket local = nativeStack();

        local.getOutputStream().write("TO-TERMINAL".getBytes());
        assertArrayEquals("TO-TERMINAL".getBytes(), read(terminal.getOutputStreamSink(), 11));

        terminal.getInputStreamFeeder().write("FROM-TERMINAL".getBytes());
        assertArrayEquals("FROM-TERMINAL".getBytes(), read(local.getInputStream(), 13));

        // Closing the native side must make the link close the terminal stream. The probe writes
        // one byte to the shadow feeder until that write throws IOException, which means the
        // stream was closed.
        local.close();
        assertTrue("terminal stream closed", TestApp.await(() -> {
            try {
                terminal.getInputStreamFeeder().write(0);
                return false;
            } catch (java.io.IOException closed) {
                return true;
            }
        }));
    }

    @Test
    public void aSecondStartReplacesTheLinkThread() throws Exception {
        BluetoothService link = startWithBondedTerminal(true);
        BluetoothThread first = link.mBtThread;
        terminalSocket(link);
        // Sends a second start command to the running BluetoothService. The first thread must
        // already have ended when this call returns, and terminalSocket below then waits for the
        // new thread's socket.
        app.linkController.startCommand(0, 2);
        assertFalse("the first thread ended", first.isAlive());

        ShadowBluetoothSocket terminal = shadowOf(terminalSocket(link));
        nativeStack().getOutputStream().write("TO-TERMINAL".getBytes());
        assertArrayEquals("TO-TERMINAL".getBytes(), read(terminal.getOutputStreamSink(), 11));
    }

    @Test
    public void withoutBluetoothTheLinkStartsNoThread() throws Exception {
        // The shadow adapter now reports no Bluetooth support, so startLink must leave mBtThread
        // null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        app.storeCompanion(ADDRESS);
        app.bind();
        assertNull(app.startLink().mBtThread);
    }

    @Test
    public void adapterOffAsksForBluetoothAndStartsOnceItIsOn() throws Exception {
        BluetoothService link = startWithBondedTerminal(false);
        assertNull(link.mBtThread);
        // With the adapter off, starting the link launches the system request-enable activity
        // instead of a thread.
        Intent request = shadowOf(app.app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        // Simulates the STATE_ON broadcast. The link reacts to it asynchronously, which is why the
        // test awaits mBtThread.
        app.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(TestApp.await(() -> link.mBtThread != null));
        assertNotNull(terminalSocket(link));
    }
}
