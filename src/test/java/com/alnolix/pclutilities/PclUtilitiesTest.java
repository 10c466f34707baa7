/*
 * Tests how PclUtilities finds and activates terminals over Bluetooth, USB, serial ports and IP.
 * Each test drives one transport through Robolectric shadows, the USB serial driver classes, a
 * python3 pseudo-terminal or UDP announcements on the loopback address. The activated companion is
 * stored in the app file companion.txt, read back by getActivatedCompanion, and deleted after each
 * test so no activation carries over. Results are mostly compared as maps from name to activated
 * flag built by byName.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbConstants;

import android_serialport_api.lib.SerialPortFinder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finding terminals and storing the activated one.
 */
@RunWith(RobolectricTestRunner.class)
public class PclUtilitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PclUtilities util = new PclUtilities(app, app.getPackageName(), "companion.txt");

    @After
    public void close() {
        app.deleteFile("companion.txt");
    }

    /**
     * Collectors.toMap throws on a repeated key, so comparing through this map also proves that no
     * name is listed twice.
     */
    private static <T extends PclUtilities.Companion> Map<String, Boolean> byName(Set<T> companions) {
        return companions.stream().collect(Collectors.toMap(PclUtilities.Companion::getName, PclUtilities.Companion::isActivated));
    }

    @Test
    public void bluetoothCompanionsByPrefixAndActivation() {
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance("00:03:81:11:22:33");
        shadowOf(terminal).setName("TERM-BT");
        BluetoothDevice added = ShadowBluetoothDevice.newInstance("12:34:56:00:00:01");
        shadowOf(added).setName("ADDED");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:02");
        shadowOf(headset).setName("HEADSET");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(terminal, added, headset)));

        // A full address is refused as a prefix. Before any prefix is added, only the device
        // starting 00:03:81 is listed, so that prefix is accepted already and the headset never
        // is.
        assertFalse("only a three-octet prefix", util.AddAuthorizedBTAddr("12:34:56:00:00:01"));
        assertEquals(Map.of("TERM-BT", false), byName(util.GetPairedCompanions()));
        assertFalse(PclUtilities.isIngenicoBtDevice("12:34:56:00:00:01"));
        assertTrue(util.AddAuthorizedBTAddr("12:34:56"));
        assertTrue(PclUtilities.isIngenicoBtDevice("12:34:56:00:00:01"));

        // Activation returns 1 for an address outside the known prefixes and 0 once its prefix is
        // authorized. The full address is what gets stored.
        assertEquals(1, util.ActivateCompanion("AA:BB:CC:00:00:02"));
        assertEquals(0, util.ActivateCompanion("12:34:56:00:00:01"));
        assertEquals("12:34:56:00:00:01", util.getActivatedCompanion());
        assertEquals(Map.of("TERM-BT", false, "ADDED", true), byName(util.GetPairedCompanions()));

        // With the adapter off, listing gives null rather than an empty set, and activation
        // returns 1.
        shadowOf(adapter).setEnabled(false);
        assertNull(util.GetPairedCompanions());
        assertEquals(1, util.ActivateCompanion("12:34:56:00:00:01"));
    }

    @Test
    public void usbCompanionsAreNamedByTheirAnswerToAti() throws Exception {
        com.alnolix.pclservice.UsbTerminalAccess.attach("/dev/bus/usb/001/010", 0x0B00, 0x0080, "TERM-A", UsbConstants.USB_CLASS_CDC_DATA, true);
        com.alnolix.pclservice.UsbTerminalAccess.attach("/dev/bus/usb/001/011", 0x079B, 0x0028, "TERM-B", UsbConstants.USB_CLASS_CDC_DATA, true);
        com.alnolix.pclservice.UsbTerminalAccess.attach("/dev/bus/usb/001/012", 0x1234, 0x0001, "MOUSE", UsbConstants.USB_CLASS_CDC_DATA, true);
        // All three devices have a CDC data interface, which UsbSerialProber accepts, yet only two
        // are counted. So vendor 0x1234 is left out by its ids.
        assertEquals(2, util.getUsbDevices().size());
        assertEquals(Map.of("TERM-A", false, "TERM-B", false), byName(util.getUsbCompanions()));

        assertEquals(1, util.activateUsbCompanion("NOBODY"));
        assertEquals(0, util.activateUsbCompanion("TERM-B"));
        assertEquals("TERM-B", util.getActivatedCompanion());
        assertEquals(Map.of("TERM-A", false, "TERM-B", true), byName(util.getUsbCompanions()));
        for (android.hardware.usb.UsbDevice device : util.getUsbDevices()) {
            assertNotNull(util.getUsbSerialPort(device));
            assertEquals(device.getVendorId() == 0x079B, util.getConnectedUsbCompanion(device).isActivated());
        }
    }

    @Test
    public void usbCompanionFallsBackToTheStoredNameAndVidPidsCanBeAdded() throws Exception {
        // a terminal that does not answer, behind a vendor-specific interface
        android.hardware.usb.UsbDevice silent = com.alnolix.pclservice.UsbTerminalAccess.attach("/dev/bus/usb/001/020", 0x0B00, 0x0099, null, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        // The vendor-specific interface fails the CDC data check and the pair is not in the CP21xx
        // table, so no driver is found. Once the pair is authorized, one is.
        assertNull("no driver for it yet", util.getUsbSerialPort(silent));
        assertTrue(util.getUsbDevices().isEmpty());
        assertTrue(util.AddAuthorizedVidPid(0x0B00, 0x0099));
        assertNotNull(util.getUsbSerialPort(silent));
        assertEquals(1, util.getUsbDevices().size());

        // With no answer to ATI there is no connected companion. getUsbCompanion then falls back
        // to the stored name and marks it activated, but a stored value shaped as a Bluetooth
        // address gives null.
        assertNull(util.getConnectedUsbCompanion(silent));
        try (java.io.FileOutputStream out = app.openFileOutput("companion.txt", 0)) {
            out.write("TERM-OLD".getBytes());
        }
        PclUtilities.UsbCompanion fallback = util.getUsbCompanion(silent);
        assertEquals("TERM-OLD", fallback.getName());
        assertTrue(fallback.isActivated());
        try (java.io.FileOutputStream out = app.openFileOutput("companion.txt", 0)) {
            out.write("00:03:81:11:22:33".getBytes());
        }
        assertNull("a stored Bluetooth companion is no USB name", util.getUsbCompanion(silent));
    }

    @Test
    public void serialCompanionIsNamedByItsAnswerToAti() throws Exception {
        // Needs python3 and a POSIX pseudo-terminal. The script sets the slave raw so nothing is
        // echoed or translated, prints its path, and answers each ATI CR read from the master,
        // then clears its buffer.
        Process terminal = new ProcessBuilder("python3", "-c",
                "import os,pty,tty\n"
                        + "m,s=pty.openpty()\ntty.setraw(s)\nprint(os.ttyname(s),flush=True)\nbuf=b''\n"
                        + "while True:\n d=os.read(m,64)\n if not d: break\n buf+=d\n"
                        + " if b'ATI\\r' in buf:\n  os.write(m,b'\\r\\nTERM-SERIAL\\r\\n\\r\\nOK\\r\\n')\n  buf=b''\n").start();
        try {
            String device = new BufferedReader(new InputStreamReader(terminal.getInputStream())).readLine();
            assertEquals(new HashSet<String>(Arrays.asList(new SerialPortFinder().getAllDevicesPath())), util.getSerialPortDevices());

            // A path that cannot be opened gives 1. On success, the stored value is the path, a
            // space and the name.
            assertEquals(1, util.activateSerialPortCompanion("/dev/absent-tty", "X"));
            assertEquals(0, util.activateSerialPortCompanion(device, "TERM-SERIAL"));
            assertEquals(device + " TERM-SERIAL", util.getActivatedCompanion());

            // the read that timed out ends with the query, so the next query gets its answer
            for (int i = 0; i < 2; i++) {
                PclUtilities.SerialPortCompanion companion = util.getSerialPortCompanion(device);
                assertEquals("TERM-SERIAL", companion.getName());
                assertTrue(companion.isActivated());
                // The port opened for the query is closed before the next pass opens the device
                // again.
                companion.getSerialPortDevice().close();
            }
        } finally {
            // The script only stops when a read returns nothing, so the process is ended here.
            terminal.destroy();
        }
    }

    /** Announces terminals as they do, in the stand-in's format, until stopped. */
    private static Thread announce(DatagramSocket socket, byte[]... announcements) {
        // Sends the announcements in turn every 20 ms, at most 200 times (about four seconds), to
        // port 65003 on loopback, where getIPTerminals must listen. An interrupt ends the loop at
        // the check or through the sleep's InterruptedException, which the catch takes.
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; !Thread.currentThread().isInterrupted() && i < 200; i++) {
                    byte[] a = announcements[i % announcements.length];
                    socket.send(new DatagramPacket(a, a.length, InetAddress.getByName("127.0.0.1"), 65003));
                    Thread.sleep(20);
                }
            } catch (Exception stopped) {
            }
        });
        t.start();
        return t;
    }

    static byte[] announcement(String name, int lastMacByte) {
        byte[] n = name.getBytes();
        // The layout is 0x02, the name's byte length in one byte, the name, 0x03, 6, then six MAC
        // bytes, so the array is ten bytes longer than the name. Example: TermA gives 15 bytes,
        // with the MAC at offsets 9 to 14.
        byte[] a = new byte[2 + n.length + 8];
        a[0] = 0x02;
        a[1] = (byte) n.length;
        System.arraycopy(n, 0, a, 2, n.length);
        a[2 + n.length] = 0x03;
        a[3 + n.length] = 6;
        byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) lastMacByte};
        System.arraycopy(mac, 0, a, 4 + n.length, 6);
        return a;
    }

    @Test
    public void ipTerminalsAnnouncingThemselvesAreCollectedAndActivated() throws Exception {
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The two-byte packet between the announcements has to be dropped, and repeats must
            // give each terminal once. getIPTerminals blocks while collecting, so the sender runs
            // on its own thread.
            Thread t = announce(sender, announcement("TermA", 1), new byte[] {0x7F, 0x01}, announcement("TermB", 2));
            Set<PclUtilities.IpTerminal> terminals = util.getIPTerminals();
            t.interrupt();
            t.join();
            assertEquals(Map.of("TermA", false, "TermB", false), byName(terminals));
            PclUtilities.IpTerminal termB = terminals.stream().filter(x -> x.getName().equals("TermB")).findFirst().get();
            assertEquals("127.0.0.1", termB.getIp());
            assertEquals("aa:bb:cc:dd:ee:02", termB.getMac());

            assertEquals(0, util.activateIpTerminal(termB));
            // The MAC comes back in lower case with colons. Activation stores name, IP, MAC and 0,
            // joined by underscores.
            assertEquals("TermB_127.0.0.1_aa:bb:cc:dd:ee:02_0", util.getActivatedCompanion());
            t = announce(sender, announcement("TermB", 2));
            terminals = util.getIPTerminals();
            t.interrupt();
            t.join();
            assertTrue(terminals.iterator().next().isActivated());
        }
    }

    @Test
    public void warningsAndErrorsGoToTheLogFileUnlessLogcatIsSet() throws Exception {
        // With these arguments, warnings and errors go to PclUtilitiesLog.txt in the temporary
        // folder, and logcat starts unset.
        PclUtilities logging = new PclUtilities(app, app.getPackageName(), "companion.txt", true, false, folder.getRoot().getPath());
        File log = new File(folder.getRoot(), "PclUtilitiesLog.txt");
        try {
            assertFalse(logging.getLogCatSet());
            logging.getSerialPortCompanion("/dev/absent-tty");
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.contains(" ERR PCLUTIL_2.10.00 Create SerialPort"));
            assertFalse("debug lines stay in logcat", text.contains("DBG"));

            logging.setLogCat(true);
            assertTrue(logging.getLogCatSet());
            long length = log.length();
            logging.getSerialPortCompanion("/dev/absent-tty");
            // With logcat set, the same failure adds nothing to the file.
            assertEquals(length, log.length());
        } finally {
            // The instance is dropped at once. It is made only for what its constructor does with
            // a null log folder, once the temporary folder is gone.
            new PclUtilities(app, app.getPackageName(), "companion.txt", true, false, null);
        }
    }
}
