package com.alnolix.pclservice;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: hosts the service in Robolectric as a client app would and prints what it did. Run
 * it with the README's start command; -Dcompanion= names the companion to store (a Bluetooth
 * address by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartPclService {

    @Test
    public void start() throws Exception {
        // By default the companion is a Bluetooth address.
        String companion = System.getProperty("companion", "00:03:81:11:22:33");
        try (TestApp app = new TestApp()) {
            // an IP companion's broadcast address stays on this machine
            IpLinkTest.loopbackDhcp((WifiManager) app.app.getSystemService(Context.WIFI_SERVICE), 1);
            // Stored before bind, so the bind starts the link.
            app.storeCompanion(companion);
            System.out.println("stored companion \"" + companion + "\" in " + app.app.getPackageName() + "/" + TestApp.FILE_NAME);
            PclService service = app.bind();
            System.out.println("bound PclService, got " + service.getClass().getName() + " from " + PclBinder.class.getSimpleName());
            BluetoothService link = app.startLink();
            // startLink gives null when the service started no link.
            System.out.println(link == null ? "no BluetoothService started" : "created BluetoothService from PclService's intent");
            byte[] status = new byte[1];
            // The status byte has meaning only when the call returns true.
            System.out.println("serverStatus: " + service.serverStatus(status) + " (status " + status[0] + ")");
            System.out.println("getAddonVersion: " + service.getAddonVersion());
        }
        // Closing the app destroys the service.
        System.out.println("service destroyed");
    }
}
