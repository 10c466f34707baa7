/*
 * Runs a background thread that keeps sending a natively encoded connect request by UDP to one
 * terminal, about every 500 ms, while no PCL connection is flagged and NetworkUtils reports a
 * network. The target starts as the given IP, or the WiFi broadcast address if none resolves. If
 * the target is unreachable, the thread looks for a known IP terminal with the same MAC and
 * retargets to it. If the target stays reachable but no connection arrives, the thread falls back
 * to broadcast. Other threads retarget with setBroadcastAdress, pause sending with
 * setPclIsConnected and stop the loop with cancel.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class SendConnectIpTerminals extends Thread {

    /**
     * Worked count: the check tests the counter before incrementing it, so values 0 to 5 fail and
     * the switch to broadcast happens on the seventh reachable pass in a row.
     */
    static final int TRIES_ON_REACHABLE_BEFORE_BROADCAST = 5;
    static final String TAG = "PCLSERVICELIB_2.20.00";
    private static final int DISCOVER_SEND_PORT = 65004;
    String name;
    String macAddress;
    Context context;
    boolean isSSL = false;
    /**
     * Volatile because run reads and rewrites it while setBroadcastAdress may replace it from
     * another thread.
     */
    volatile InetAddress connectRequestAdress;
    private volatile boolean exitTask = false;
    private volatile boolean pclIsConnected = false;
    private PclUtilities pclUtilities;

    public SendConnectIpTerminals(Context context, PclUtilities pclUtilities, String name, String ip, String macAddress, boolean isSSL) {
        this.context = context;
        this.pclUtilities = pclUtilities;
        this.name = name;
        // A null or unresolvable ip falls through to the WiFi broadcast address.
        this.connectRequestAdress = getInetAddress(context, ip);
        this.macAddress = macAddress;
        this.isSSL = isSSL;
    }

    /**
     * Stops the thread
     */
    public void cancel() {
        // The flag ends the loop at its next check, and the interrupt cuts short a pending sleep.
        exitTask = true;
        this.interrupt();
    }

    /**
     * Points the requests at another address, such as the broadcast address of a new WiFi network.
     */
    public void setBroadcastAdress(InetAddress address) {
        this.connectRequestAdress = address;
    }

    public void setPclIsConnected(boolean pclIsConnected) {
        this.pclIsConnected = pclIsConnected;
    }

    public void run() {
        boolean ret = false;
        int tryOnReachableAddress = 0;
        DatagramSocket socketSend = null;
        while ( !exitTask ) {
            try {
                // While connected, or with no network, nothing is sent and the reachable-try
                // counter is reset.
                if ( !pclIsConnected && NetworkUtils.isConnected(context) ) {
                    socketSend = new DatagramSocket();
                    long start = System.currentTimeMillis();
                    // an ARP request or ICMP request (ping)
                    // may be used
                    if ( !connectRequestAdress.isReachable(500) ) {
                        // Only the first terminal with this exact MAC whose IP resolves is used;
                        // with no match the request still goes to the old address.
                        PclLog.i(TAG, connectRequestAdress.getHostAddress() + " unreachable");
                        Set<PclUtilities.IpTerminal> ipTerminals = pclUtilities.getIPTerminals();
                        for ( PclUtilities.IpTerminal ipTerminal : ipTerminals ) {
                            if ( macAddress.equals(ipTerminal.getMac()) ) {
                                PclLog.d(TAG, "same mac address found: %s", ipTerminal);
                                try {
                                    connectRequestAdress = InetAddress.getByName(ipTerminal.getIp());
                                    ipTerminal.activate();
                                    break;
                                } catch ( UnknownHostException e ) {
                                    PclLog.w(TAG, e);
                                }
                            }
                        }
                        // An unreachable pass restarts the count of reachable passes.
                        tryOnReachableAddress = 0;
                    } else {
                        if ( tryOnReachableAddress++ > TRIES_ON_REACHABLE_BEFORE_BROADCAST ) {
                            PclLog.i(TAG, "reachable address does not connect. Trying broadcast");
                            // The WiFi broadcast address is recomputed here from the current DHCP
                            // info.
                            connectRequestAdress = getInetAddress(context, null);
                            // reset the counter
                            socketSend.setBroadcast(true);
                            tryOnReachableAddress = 0;
                        }
                    }

                    Log.w(TAG, "isreachable " + (System.currentTimeMillis() - start));
                    // len is a one-element array so the native encoder can hand back how many of
                    // the 200 bytes it filled.
                    int len[] = new int[1];
                    byte encoded[] = new byte[200];

                    // Yields 0 when no site-local IPv4 address is found, and the cast keeps its
                    // low 32 bits.
                    long myIp = getIPAddress();
                    byte[] mac = macStringToByteArray(macAddress);
                    // The name's length is its byte count, which a name with multi-byte
                    // characters needs.
                    byte[] nameBytes = name.getBytes();
                    // A false result raises an exception that the catch below only logs, so the
                    // next pass tries again.
                    ret = encodeConnectRequestC((int) myIp, nameBytes,
                            nameBytes.length, mac, mac.length, isSSL ? 1 : 0, encoded,
                            len);
                    PclLog.d(TAG, "encodeConnectRequest:name=%s mac=%s to %s", name,
                            macAddress, connectRequestAdress.getHostAddress());
                    if ( !ret ) {
                        throw new Exception("Unable to encode TLV_Tree");
                    } else {
                        // Only the first len[0] bytes are sent, to port 65004.
                        socketSend.send(new DatagramPacket(encoded, len[0], connectRequestAdress, DISCOVER_SEND_PORT));
                    }
                } else {
                    // nothing to send: reset the counter
                    tryOnReachableAddress = 0;
                }
            } catch ( InterruptedException e ) {
                // Restores the interrupt status that the exception cleared.
                this.interrupt();
                Log.e(TAG, Log.getStackTraceString(e));
            } catch ( Exception e ) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                // close the socket and wait before the next attempt
                if ( socketSend != null ) {
                    // Each pass opens its own socket, so it is closed here on success and on
                    // failure alike.
                    socketSend.close();
                    socketSend = null;
                }
                try {
                    Thread.sleep(500);
                } catch ( InterruptedException e ) {
                    this.interrupt();
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    private native boolean encodeConnectRequestC(int ourIp, byte[] name, int nameLen,
                                                 byte[] mac, int macLen,
                                                 int sslEnable, byte[] encoded,
                                                 int[] encodedLen);

    /**
     * Parses colon-separated hex pairs, for example "00:1a:2b:3c:4d:5e" gives the bytes 0x00,
     * 0x1a, 0x2b, 0x3c, 0x4d, 0x5e; fewer than six groups leave the trailing bytes zero.
     */
    private static byte[] macStringToByteArray(String macAdd) {
        macAdd = macAdd.toLowerCase();
        String[] mac = macAdd.split(":");
        byte[] macAddress = new byte[6];
        for ( int j = 0; j < mac.length; j++ ) {
            macAddress[j] = (byte) Integer.parseInt(mac[j], 16);
        }
        return macAddress;
    }

    /**
     * Returns the first site-local address with no colon in its text (an IPv4 one), in the order
     * the interfaces enumerate, or 0 if none is found or lookup fails.
     */
    public long getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for ( NetworkInterface intf : interfaces ) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for ( InetAddress addr : addrs ) {
                    if ( addr.isSiteLocalAddress() ) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if ( isIPv4 )
                            return ipToLong(sAddr);
                    }
                }
            }
        } catch ( Exception ex ) {
            Log.d(this.getClass().getName(), "Error:" + ex);
        }
        return 0;

    }

    public long ipToLong(String ipAddress) {

        String[] ipAddressInArray = ipAddress.split("\\.");

        long result = 0;
        for ( int i = 0; i < ipAddressInArray.length; i++ ) {

            int ip = Integer.parseInt(ipAddressInArray[i]);
            result += ip * Math.pow(256, i);
        }
        return result;
    }

    private InetAddress getInetAddress(Context mContext, String ip) {
        if ( ip != null ) {
            try {
                return InetAddress.getByName(ip);
            } catch ( UnknownHostException e ) {
                PclLog.w(TAG, e);
            }
        }
        // broadcast address of the WiFi network
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wifi.getDhcpInfo();
        int broadcast = (d.ipAddress & d.netmask) | ~d.netmask;
        byte[] quads = new byte[4];
        for ( int k = 0; k < 4; k++ )
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        try {

            return InetAddress.getByAddress(quads);
        } catch ( UnknownHostException e ) {
            Log.i(this.getClass().getName(), "Error" + e);
            // A null here leaves the caller without a target address.
            return null;
        }

    }

}
