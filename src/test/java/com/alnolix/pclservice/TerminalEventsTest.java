/*
 * Checks the callbacks PclService runs for the terminal and the device facts it reports. Barcode
 * and connection events go out as broadcasts, which lastBroadcast reads back from Robolectric's
 * shadow application. Connection status, SIM number and battery come from shadowed system services
 * that each test sets up. bind() seeds ANDROID_ID before binding so that getSerialNumber has a
 * value to return.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/**
 * Notices and facts that the terminal asks for: barcode events, connection notices and the
 * device's connection, SIM, battery and serial number.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalEventsTest {
    private final TestApp app = new TestApp();
    private PclService service;

    @Before
    public void bind() throws Exception {
        // Must precede the bind; getSerialNumber is expected to return this value.
        Settings.Secure.putString(app.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        app.storeCompanion("00:03:81:11:22:33");
        service = app.bind();
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * The newest broadcast is the last in Robolectric's list of sent intents; an empty list makes
     * get throw.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void barcodeEventsAreBroadcastWithTheirSymbology() throws Exception {
        // The first event goes through CallbackTest.fromTerminal; the later ones are called
        // directly.
        CallbackTest.fromTerminal(() -> { service.barcodeEvent("https://shop.test/a%20b".getBytes()); return 0; });
        Intent event = lastBroadcast();
        assertEquals(PclService.ACTION_BARCODE_EVENT, event.getAction());
        // The bytes pass through unchanged, escapes included, and a plain event carries no
        // symbology extra.
        assertArrayEquals("https://shop.test/a%20b".getBytes(), event.getByteArrayExtra(PclService.EXTRA_BARCODE));
        assertFalse(event.hasExtra(PclService.EXTRA_BARCODE_SYMBOLOGY));

        // The second argument selects the symbology: "D1" gives QRCode, "FF" gives EAN8 and "Z9"
        // gives Unknown.
        service.barcodeEventExt("456".getBytes(), "D1".getBytes());
        assertEquals(Symbologies.ICBarCode_QRCode.toInt(), lastBroadcast().getIntExtra(PclService.EXTRA_BARCODE_SYMBOLOGY, 0));
        service.barcodeEventExt("456".getBytes(), "FF".getBytes());
        assertEquals(Symbologies.ICBarCode_EAN8.toInt(), lastBroadcast().getIntExtra(PclService.EXTRA_BARCODE_SYMBOLOGY, 0));
        service.barcodeEventExt("456".getBytes(), "Z9".getBytes());
        assertEquals(Symbologies.ICBarCode_Unknown.toInt(), lastBroadcast().getIntExtra(PclService.EXTRA_BARCODE_SYMBOLOGY, 0));

        service.barcodeEventClose();
        assertEquals(PclService.ACTION_BARCODE_CLOSED, lastBroadcast().getAction());
    }

    @Test
    public void connectionNoticesAreBroadcast() {
        service.notifyConnection();
        assertEquals("com.alnolix.pclservice.intent.action.STATE_CHANGED", lastBroadcast().getAction());
        assertEquals("CONNECTED", lastBroadcast().getStringExtra("state"));
        service.notifyDisconnection();
        assertEquals("DISCONNECTED", lastBroadcast().getStringExtra("state"));
    }

    @Test
    public void connectionStatusGivesStateAndAddressBytes() {
        ConnectivityManager cm = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi connected and mobile disconnected, with a mixed-case MAC, so the byte parsing must
        // ignore case.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("0a:1B:2c:3D:4e:5F");
        shadowOf((WifiManager) app.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:03:81:AB:CD:EF");

        // Each result is a state byte followed by six address bytes. Argument 0 gives 1 and the
        // Wi-Fi MAC, argument 1 gives seven zero bytes, and argument 3 gives 1 and the Bluetooth
        // adapter's address.
        assertArrayEquals(new byte[] {1, 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f}, service.getConnectionStatus(0));
        assertArrayEquals(new byte[7], service.getConnectionStatus(1));
        assertArrayEquals(new byte[] {1, 0, 3, (byte) 0x81, (byte) 0xab, (byte) 0xcd, (byte) 0xef}, service.getConnectionStatus(3));
    }

    @Test
    public void simBatteryAndSerialNumber() {
        // Without a SIM the result is 20 zero bytes.
        assertArrayEquals("no SIM", new byte[20], service.getSimCardNumber());
        shadowOf((TelephonyManager) app.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8933123456789012345678");
        byte[] sim = service.getSimCardNumber();
        // The 22-digit serial is cut to its first 20 digits.
        assertEquals("89331234567890123456", new String(sim));

        // Every extra has a distinct value, so the expected array fixes the order: health, level,
        // plugged, scale, status, temperature, voltage.
        app.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("health", 2).putExtra("level", 57)
                .putExtra("plugged", 1).putExtra("scale", 100).putExtra("status", 3).putExtra("temperature", 250).putExtra("voltage", 4100));
        // The broadcast reaches the service through the main looper, so await runs it until the
        // level shows up.
        TestApp.await(() -> service.getBatteryInfo()[1] == 57);
        assertArrayEquals(new int[] {2, 57, 1, 100, 3, 250, 4100}, service.getBatteryInfo());

        assertEquals("a1b2c3", service.getSerialNumber());
    }
}
