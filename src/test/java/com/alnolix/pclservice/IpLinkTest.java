/*
 * Runs PclService's IP link against UDP sockets bound on loopback addresses. A companion stored as
 * a term_ string with an IP and a MAC makes the link send connect requests to UDP port 65004. The
 * tests check the request's name, MAC and SSL fields, that requests stop after notifyConnection,
 * and that a Wi-Fi broadcast moves them to a new address. They also check that a second start
 * leaves a single sender, which stops with the service.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;


/**
 * The IP link: connect requests by UDP to the terminal at 127.0.0.1, and the SSL servers that
 * bridge the terminal's TLS connections to the native stack's local TCP ports, played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class IpLinkTest {
    static final String MAC = "00:11:22:33:44:55";
    private final TestApp app = new TestApp();
    private final WifiManager wifi = (WifiManager) app.app.getSystemService(Context.WIFI_SERVICE);

    /** Keeps every computed broadcast address on this machine. */
    static void loopbackDhcp(WifiManager wifi, int lastOctet) {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte, so 0x7F is 127 and lastOctet lands in
        // the top byte; for example, 1 gives 127.0.0.1. With an all-ones netmask, the broadcast
        // address equals the address itself.
        dhcp.ipAddress = (lastOctet << 24) | 0x7F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Before
    public void loopback() {
        loopbackDhcp(wifi, 1);
    }

    @After
    public void close() {
        app.close();
    }

    static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** True once no packet has come for 1.5 s, within 10 packets. */
    static boolean quiet(DatagramSocket socket) throws Exception {
        socket.setSoTimeout(1500);
        // Packets sent earlier may still arrive. Each one received restarts the 1.5 s wait, and 10
        // of them without a gap means the requests have not stopped.
        for (int i = 0; i < 10; i++) {
            try {
                receive(socket);
            } catch (SocketTimeoutException quiet) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectRequestsGoToTheTerminalUntilThePclReportsConnected() throws Exception {
        try (DatagramSocket terminal = new DatagramSocket(new InetSocketAddress("127.0.0.1", 65004));
             DatagramSocket moved = new DatagramSocket(new InetSocketAddress("127.0.0.2", 65004))) {
            terminal.setSoTimeout(10000);
            app.storeCompanion("term_127.0.0.1_" + MAC + "_0");
            PclService service = app.bind();
            assertTrue(service.serverStatus(new byte[1]));
            app.startLink();

            // Bytes 6 to 22 hold type-length-value fields. Type 2 carries the companion string's
            // first part, type 3 the 6-byte MAC, and type 4 a single byte, 0. Bytes 0 to 5 are not
            // checked.
            byte[] request = receive(terminal);
            byte[] name = {0x02, 4, 't', 'e', 'r', 'm'};
            byte[] mac = {0x03, 6, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
            assertArrayEquals(name, Arrays.copyOfRange(request, 6, 12));
            assertArrayEquals(mac, Arrays.copyOfRange(request, 12, 20));
            assertArrayEquals("no SSL", new byte[] {0x04, 1, 0}, Arrays.copyOfRange(request, 20, 23));

            // TestApp.idle lets the service handle notifyConnection before the check.
            service.notifyConnection();
            TestApp.idle();
            assertTrue("requests stop once connected", quiet(terminal));

            // The Wi-Fi address is moved to last octet 2 and a connected network state is
            // broadcast. After notifyDisconnection the requests resume toward the second socket,
            // and they must match the first request byte for byte.
            loopbackDhcp(wifi, 2);
            app.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
            service.notifyDisconnection();
            TestApp.idle();
            moved.setSoTimeout(10000);
            assertArrayEquals("wifi receiver set the new target", request, receive(moved));

            // Destroying the service must stop the sender. quiet allows for packets that were
            // already sent.
            app.linkController.destroy();
            app.linkController = null;
            assertTrue("requests stop with the service", quiet(moved));
        }
    }

    @Test
    public void aSecondStartLeavesOneConnectTaskWhichStopsWithTheService() throws Exception {
        try (DatagramSocket terminal = new DatagramSocket(new InetSocketAddress("127.0.0.1", 65004))) {
            terminal.setSoTimeout(10000);
            app.storeCompanion("term_127.0.0.1_" + MAC + "_0");
            app.bind();
            app.startLink();
            // Sends a second start command while the link runs. Had the first sender kept running,
            // one sender would outlive destroy and quiet would fail.
            app.linkController.startCommand(0, 2);
            receive(terminal);

            app.linkController.destroy();
            app.linkController = null;
            assertTrue("requests stop with the service", quiet(terminal));
        }
    }
}
