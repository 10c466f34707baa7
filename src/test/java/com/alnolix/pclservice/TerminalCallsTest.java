/*
 * Drives IPclService calls on a bound service and checks return values, the status byte and the
 * bytes the last call passed down, read back through getLastInfo. bind() stores a
 * Bluetooth-address companion before each test. close() clears the two system properties that
 * printerStatusBitsAndUnknownStatus sets and destroys the service. One status array is reused by
 * all calls of a test, so each status[0] check reads only the most recent call.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * IPclService calls that reach the terminal, through a bound service and the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalCallsTest {
    private final TestApp app = new TestApp();
    private PclService service;
    /**
     * One-element out array that each call fills with its status code.
     */
    private final byte[] status = new byte[1];

    /**
     * Only binds: startLink is never called, so the calls run on the bound service alone.
     */
    @Before
    public void bind() throws Exception {
        app.storeCompanion("00:03:81:11:22:33");
        service = app.bind();
    }

    @After
    public void close() {
        // System properties are JVM-wide, so values set by one test would otherwise leak into the
        // next.
        System.clearProperty("pclstandin.battery");
        System.clearProperty("pclstandin.printer");
        app.close();
    }

    /**
     * Reads what was kept for the last call of the given API into a buffer of the given length,
     * failing the test if getLastInfo returns false. In the uses below the payload starts at index
     * 1.
     */
    private byte[] lastInfo(API_ID api, int length) {
        byte[] info = new byte[length];
        assertTrue(service.getLastInfo(api, info));
        return info;
    }

    @Test
    public void printTextIsEncodedInTheCharsetOfTheFontSet() throws Exception {
        assertTrue(service.openPrinter(status));
        // The font is chosen by its Fonts ordinal.
        assertTrue(service.setPrinterFont(Fonts.ISO8859_5.ordinal(), status));
        assertTrue(service.printText("Жук", status));
        assertEquals(0, status[0]);
        byte[] info = lastInfo(API_ID.PRINT_TEXT, 4);
        // ISO-8859-5 encodes each of the three Cyrillic letters in one byte, so they fill indices
        // 1 to 3.
        assertArrayEquals("Жук".getBytes("ISO-8859-5"), Arrays.copyOfRange(info, 1, 4));

        // values().length is one past the last ordinal, so it is refused with false.
        assertFalse("unknown font", service.setPrinterFont(Fonts.values().length, status));
        assertTrue(service.setPrinterFont(Fonts.ISO8859_15.ordinal(), status));
        // Opening the drawer records the bytes 0, ESC, 'p' as the last PRINT_TEXT info.
        assertTrue(service.openCashDrawer(status));
        assertArrayEquals(new byte[] {0, 0x1B, 'p'}, lastInfo(API_ID.PRINT_TEXT, 3));

        assertTrue(service.closePrinter(status));
        // After closePrinter, printText still returns true but reports status 1.
        assertTrue(service.printText("x", status));
        assertEquals("printer closed", 1, status[0]);
    }

    @Test
    public void printBitmapObjectSendsTheMonochromeBmp() {
        assertTrue(service.openPrinter(status));
        // A white 10×2 bitmap, so the expected header values are easy to check.
        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        assertTrue(service.printBitmapObject(bmp, status));
        assertEquals(0, status[0]);
        // Dropping index 0 of the 63-byte info leaves a 62-byte BMP header. The checks read 'B' at
        // offset 0, file size at 2, width at 18 and height at 22.
        byte[] header = Arrays.copyOfRange(lastInfo(API_ID.PRINT_BITMAP, 63), 1, 63);
        assertEquals('B', header[0]);
        // Each 1-bit row of 10 pixels needs 2 bytes, padded to 4, so the size is 62 + 2 × 4 = 70.
        assertEquals("file size: header and two rows padded to 4 bytes", 70, header[2]);
        assertEquals(10, header[18]);
        assertEquals(2, header[22]);

        // The header alone is 62 bytes while its size field says 70, which gives status 2.
        assertTrue(service.printBitmap(header, header.length, status));
        assertEquals("header alone is shorter than its file size", 2, status[0]);
    }

    @Test
    public void logosAreStoredThenPrintedAndLongNamesRefused() {
        assertTrue(service.openPrinter(status));
        byte[] bmp = PclService.convertBitmapToByteArray(Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888));
        // A nine-character name is refused with false by both calls. The unknown but shorter
        // "UNKNOWN" returns true with status 2.
        assertFalse(service.storeLogo("NINECHARS", 0, bmp, bmp.length, status));
        assertFalse(service.printLogo("NINECHARS", status));
        assertTrue(service.printLogo("UNKNOWN", status));
        assertEquals(2, status[0]);
        // Once stored, the same name prints with status 0.
        assertTrue(service.storeLogo("LOGO1", 0, bmp, bmp.length, status));
        assertEquals(0, status[0]);
        assertTrue(service.printLogo("LOGO1", status));
        assertEquals(0, status[0]);
    }

    @Test
    public void printerStatusBitsAndUnknownStatus() {
        // Starts at 42 so the test can see that a false call leaves it untouched.
        byte[] flag = {42};
        assertFalse("status 0xFF while the printer is closed", service.isPrinterConnected(flag));
        assertFalse(service.isPrinterBatteryLow(flag));
        assertEquals(42, flag[0]);

        // With the printer open, connected reads 1 and battery low reads 0.
        assertTrue(service.openPrinter(status));
        assertTrue(service.isPrinterConnected(flag));
        assertEquals(1, flag[0]);
        assertTrue(service.isPrinterBatteryLow(flag));
        assertEquals(0, flag[0]);

        // With these properties set, the status byte reads 0xC0, connected reads 0, battery low
        // reads 1 and the battery level reads 10.
        System.setProperty("pclstandin.printer", "disconnected");
        System.setProperty("pclstandin.battery", "10");
        assertTrue(service.getPrinterStatus(status));
        assertEquals((byte) 0xC0, status[0]);
        assertTrue(service.isPrinterConnected(flag));
        assertEquals(0, flag[0]);
        assertTrue(service.isPrinterBatteryLow(flag));
        assertEquals(1, flag[0]);
        int[] level = new int[1];
        assertTrue(service.getBatteryLevel(level));
        assertEquals(10, level[0]);
    }

    @Test
    public void terminalFactsAndControl() {
        byte[] time = new byte[12];
        // Sets the terminal clock, then reads it back as 12 ASCII bytes. Only the first eight,
        // yyMMddHH in UTC, are compared, so a minute boundary between the calls cannot fail the
        // check.
        assertTrue(service.setTerminalTime(status));
        assertTrue(service.getTerminalTime(time));
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = f.format(new Date());
        assertEquals(now.substring(0, 8), new String(time, 0, 8, StandardCharsets.US_ASCII));

        byte[] serial = new byte[4], product = new byte[4];
        assertTrue(service.getTerminalInfo(serial, product));
        // Only the product bytes are checked; serial is filled but not compared.
        assertArrayEquals(new byte[] {0, 0, 8, 0x42}, product);

        byte[] full = new byte[16];
        assertTrue(service.getFullSerialNumber(full));
        // Trimming and removing NUL bytes strips the padding around the ten characters.
        assertEquals("4711084200", new String(full, StandardCharsets.US_ASCII).trim().replace("\0", ""));
        assertEquals("cut at the first non-alphanumeric byte", 0, full[10]);

        byte[] version = new byte[4];
        assertTrue(service.getSPMCIVersion(version));
        assertEquals("0312", new String(version, StandardCharsets.US_ASCII));

        assertTrue(service.inputSimul(new byte[] {'1'}));
        assertTrue(service.launchM2OSShortcut(new byte[] {'9'}));
        assertTrue(service.setBacklightLock(1, status));
        assertTrue(service.setexchangeWaitTime1us(1000));
        // A zero wait time is refused.
        assertFalse(service.setexchangeWaitTime1us(0));
        assertEquals(BuildConfig.VersionAddon, service.getAddonVersion());
        assertFalse("no buffer, no native call", service.getLastInfo(API_ID.SERVER_STATUS, null));

        assertTrue(service.openPrinter(status));
        // A reset closes the printer, and power-off makes serverStatus return false.
        assertTrue(service.resetTerminal(0));
        assertFalse("reset closed the printer", service.isPrinterConnected(status));
        assertTrue(service.powerOffTerminal(0));
        assertFalse(service.serverStatus(status));
    }

    /**
     * Copies the ASCII bytes of value into the start of field and leaves the rest as is. A value
     * longer than the field makes System.arraycopy throw.
     */
    private static void put(byte[] field, String value) {
        System.arraycopy(value.getBytes(StandardCharsets.US_ASCII), 0, field, 0, value.length());
    }

    @Test
    public void transactionsPackAndUnpackFieldByField() {
        TransactionIn in = new TransactionIn();
        put(in.cAmount, "00001250");
        put(in.cCurrencyCode, "978");
        put(in.cAmount2, "00000000");
        put(in.cCurrencyCode2, "840");
        TransactionOut out = new TransactionOut();
        // The amounts and currency codes come back unchanged, with response code '0'.
        assertTrue(service.doTransaction(in, out));
        assertEquals("00001250", new String(out.cAmount, StandardCharsets.US_ASCII));
        assertEquals("978", new String(out.cCurrencyCode, StandardCharsets.US_ASCII));
        assertEquals("840", new String(out.cCurrencyCode2, StandardCharsets.US_ASCII));
        assertEquals('0', out.cReponseCode[0]);

        // With a zero amount, doTransactionEx returns response '7' and echoes the four input bytes
        // into outBuffer, with outSize 4.
        put(in.cAmount, "00000000");
        byte[] outBuffer = new byte[8];
        long[] outSize = new long[1];
        assertTrue(service.doTransactionEx(in, out, 1, "DATA".getBytes(), 4, outBuffer, outSize));
        assertEquals('7', out.cReponseCode[0]);
        assertEquals(4, outSize[0]);
        assertEquals("DATA", new String(outBuffer, 0, 4, StandardCharsets.US_ASCII));
        // A null output buffer or a null size holder throws IllegalArgumentException instead of
        // returning false.
        try {
            service.doTransactionEx(in, out, 1, null, 0, null, outSize);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            service.doTransactionEx(in, out, 1, null, 0, outBuffer, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tmsParametersReadBackAndUpdateCycle() {
        assertTrue(service.tmsWriteParam("127.0.0.1", "7004", "T1", "PROFILE_A", status));
        // The second write replaces ip, port and the current profile. Profiles keeps both in write
        // order and leaves the unused slots null.
        assertTrue(service.tmsWriteParam("127.0.0.1", "7005", "T1", "PROFILE_B", status));
        String[] ip = new String[1], port = new String[1], id = new String[1], current = new String[1];
        String[] profiles = new String[4];
        assertTrue(service.tmsReadParam(ip, port, id, profiles, current, status));
        assertEquals("127.0.0.1", ip[0]);
        assertEquals("7005", port[0]);
        assertEquals("T1", id[0]);
        assertEquals("PROFILE_B", current[0]);
        assertEquals("PROFILE_A", profiles[0]);
        assertEquals("PROFILE_B", profiles[1]);
        assertNull(profiles[2]);
        // A null profiles array makes the read fail.
        assertFalse(service.tmsReadParam(ip, port, id, null, current, status));

        // With nothing to cancel the call still returns true, with status 1.
        assertTrue(service.doTmsCancel(status));
        assertEquals("nothing to cancel", 1, status[0]);
        assertTrue(service.doUpdate(status));
        assertEquals(0, status[0]);
        assertTrue(service.doTmsInstall(status));
        assertEquals(0, status[0]);
    }

    @Test
    public void messagesComeBackAndFlush() {
        int[] n = new int[1];
        // n receives the count sent, here 4.
        assertTrue(service.sendMessage("PING".getBytes(), n));
        assertEquals(4, n[0]);
        byte[] msg = new byte[16];
        assertTrue(service.receiveMessage(msg, n));
        assertEquals("PING", new String(msg, 0, n[0]));
        // The flush drops this queued message, so the next receive returns false with n set to 0.
        assertTrue(service.sendMessage("LOST".getBytes(), n));
        assertTrue(service.flushMessages());
        assertFalse(service.receiveMessage(msg, n));
        assertEquals(0, n[0]);
    }

    @Test
    public void barcodeReaderSettingsAndSymbologies() {
        // Scanning before the reader is opened returns true with status 1.
        assertTrue(service.bcrStartScan(status));
        assertEquals("reader closed", 1, status[0]);
        assertTrue(service.openBarcode(status));
        assertEquals(0, status[0]);
        assertTrue(service.closeBarcode(status));
        // Opening with an inactivity timeout works after closeBarcode, and the settings calls
        // below follow on that open reader.
        assertTrue(service.openBarcodeWithInactivityTo(1000, status));
        assertTrue(service.bcrSetReaderMode(1, status));
        assertTrue(service.bcrSetGoodScanBeep(1, status));
        assertTrue(service.bcrEnableTrigger(1, status));
        assertTrue(service.bcrSetImagerMode(1, status));
        assertTrue(service.bcrSetBeep(2000, 100, status));
        assertTrue(service.bcrSetLightingMode(1, status));
        assertTrue(service.bcrSetNonVolatileMode(1, status));
        assertTrue(service.bcrStartScan(status));
        assertTrue(service.bcrStopScan(status));
        assertEquals(0, status[0]);
        // Settings version round-trip: only the first three of the sixteen bytes are compared.
        assertTrue(service.bcrSetSettingsVersion("S-7".getBytes(), status));
        byte[] version = new byte[16];
        assertTrue(service.bcrGetSettingsVersion(version));
        assertEquals("S-7", new String(version, 0, 3));
        assertTrue(service.bcrGetFirmwareVersion(version));
        assertTrue(new String(version).startsWith("BCR"));

        // An empty list with count 0 is refused.
        assertFalse(service.bcrEnableSymbologies(new int[0], 0, status));
        // AllSymbologies expands to the supported list. Index 0 holds 0, indices 1 to 38 hold the
        // 38 ids from EAN13 to Aztec, and index 39 holds 0.
        assertTrue(service.bcrEnableSymbologies(new int[] {Symbologies.ICBarCode_AllSymbologies.toInt()}, 1, status));
        byte[] ids = lastInfo(API_ID.BCR_ENABLE_SYMBOLOGIES, 64);
        assertEquals(0, ids[0]);
        assertEquals(38, Symbologies.supportedSymbologiesCount());
        assertEquals(Symbologies.ICBarCode_EAN13.toInt(), ids[1]);
        assertEquals(Symbologies.ICBarCode_Aztec.toInt(), ids[38]);
        assertEquals("no more than the supported list", 0, ids[39]);
        // A plain id is passed down as given, at index 1.
        assertTrue(service.bcrDisableSymbologies(new int[] {13}, 1, status));
        assertEquals(13, lastInfo(API_ID.BCR_DISABLE_SYMBOLOGIES, 2)[1]);

        // The mapping checked here is 41 to QRCode and 14 to Unknown.
        assertEquals("ICBarCode_QRCode", service.bcrSymbologyToText(41));
        assertEquals("ICBarCode_Unknown", service.bcrSymbologyToText(14));
        assertTrue(service.bcrSoftReset(status));
        assertTrue(service.closeBarcode(status));
    }

    @Test
    public void bridgesAddOnceAndNeedTheRunningService() throws Exception {
        // Adding the same port again gives -3, yet the local variant still accepts that port.
        // After disconnectPcl both variants return -101.
        assertEquals(0, service.addDynamicBridge(6000, 0));
        assertEquals("already bridged", -3, service.addDynamicBridge(6000, 1));
        assertEquals(0, service.addDynamicBridgeLocal(6000, 1));
        assertTrue(service.disconnectPcl());
        assertEquals(-101, service.addDynamicBridge(6001, 0));
        assertEquals(-101, service.addDynamicBridgeLocal(6001, 0));
    }
}
