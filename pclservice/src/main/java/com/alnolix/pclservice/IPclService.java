/*
 * Declares the operations the service offers its clients: printing, logos, barcode reader control,
 * terminal time and information, transactions, update and TMS calls, raw message exchange,
 * callbacks, debug logging and connection control. Most members return a boolean and hand further
 * results back through array parameters such as status, time, version or the int[] and long[]
 * counters. Java passes primitives by value, so an array is the only way such a signature can
 * return a count or size.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;

public interface IPclService {

    boolean serverStatus(byte[] status);

    boolean openPrinter(byte[] status);

    boolean closePrinter(byte[] status);

    boolean printText(String text, byte[] status);

    boolean printBitmap(byte[] printerBitmap, int bitmapLength, byte[] status);

    boolean storeLogo(String logoIdentifier, int type, byte[] bmpBuf, int bmpSize, byte[] status);

    boolean printLogo(String logoIdentifier, byte[] status);

    boolean getPrinterStatus(byte[] status);

    boolean getTerminalTime(byte[] time);

    boolean setTerminalTime(byte[] status);

    boolean getTerminalInfo(byte[] serialNumber, byte[] productNumber);

    boolean getTerminalComponents(String fileName);

    boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut);

    /**
     * Adds an application number and raw in and out buffers to doTransaction. outBufferSize is an
     * array so that a size can come back to the caller. IllegalArgumentException is unchecked, so
     * its declaration does not force callers to catch it.
     */
    boolean doTransactionEx(TransactionIn transactionIn, TransactionOut transactionOut, int appNumber,
                            byte[] inBuffer, long inBufferSize, byte[] outBuffer, long[] outBufferSize) throws IllegalArgumentException;

    boolean doUpdate(byte[] status);

    boolean doTmsInstall(byte[] status);

    boolean doTmsCancel(byte[] status);

    boolean resetTerminal(int resetType);

    boolean powerOffTerminal(int keepPrinterOn);

    boolean inputSimul(byte[] keys);

    /**
     * Both report the number of bytes moved through a one-slot-style int array, since the boolean
     * carries only success.
     */
    boolean sendMessage(byte[] msg, int[] byteSent);

    boolean receiveMessage(byte[] msg, int[] byteReceived);

    boolean flushMessages();

    boolean launchM2OSShortcut(byte[] id);

    void setSignatureCaptureResult(int result);

    boolean openBarcode(byte[] status);

    boolean closeBarcode(byte[] status);

    /**
     * Unlike most members, this returns an int rather than a success flag; addDynamicBridgeLocal
     * has the same port and direction parameters.
     */
    int addDynamicBridge(int port, int direction);

    boolean isPrinterBatteryLow(byte[] status);

    boolean isPrinterConnected(byte[] status);

    boolean getLastInfo(API_ID apiId, byte[] infoBuffer);

    void registerCallback(IPclServiceCallback cb);

    void unregisterCallback(IPclServiceCallback cb);

    void submitSignatureWithImage(Bitmap bitmap);

    boolean getFullSerialNumber(byte[] fullSerialNumber);

    boolean printBitmapObject(Bitmap printerBitmap, byte[] status);

    int addDynamicBridgeLocal(int port, int direction);

    boolean openBarcodeWithInactivityTo(int inactivityTimeout, byte[] status);

    boolean bcrStartScan(byte[] status);

    boolean bcrStopScan(byte[] status);

    boolean bcrSetReaderMode(int activeReader, byte[] status);

    boolean bcrSetGoodScanBeep(int mode, byte[] status);

    boolean bcrEnableTrigger(int enable, byte[] status);

    boolean bcrSetImagerMode(int aimOnMode, byte[] status);

    boolean bcrSetBeep(int freq, int duration, byte[] status);

    boolean bcrSetLightingMode(int mode, byte[] status);

    boolean bcrSoftReset(byte[] status);

    boolean bcrEnableSymbologies(int[] symbologies, int length, byte[] status);

    boolean bcrDisableSymbologies(int[] symbologies, int length, byte[] status);

    /**
     * One of the few members that returns a value directly, mapping a numeric symbology id to a
     * String.
     */
    String bcrSymbologyToText(int symbologyId);

    boolean bcrGetFirmwareVersion(byte[] version);

    boolean bcrSetNonVolatileMode(int nonVolatileMode, byte[] status);

    boolean bcrSetSettingsVersion(byte[] version, byte[] status);

    boolean bcrGetSettingsVersion(byte[] version);

    boolean tmsReadParam(String[] ipAddr, String[] port, String[] identifier, String[] sslProfiles, String[] currentSslProfile, byte[] retCode);

    boolean tmsWriteParam(String ipAddr, String port, String identifier, String sslProfile, byte[] retCode);

    boolean getSPMCIVersion(byte[] version);

    boolean setPrinterFont(int font, byte[] status);

    boolean setBacklightLock(int isLocked, byte[] status);

    String getAddonVersion();

    boolean getBatteryLevel(int[] chargePercentage);

    void enableDebugLog(boolean enabled);

    boolean isDebugLogEnabled();

    boolean isSslCertificateKo();

    boolean openCashDrawer(byte[] status);

    boolean stopPcl();

    boolean connectPcl();

    boolean disconnectPcl();
}
