package com.alnolix.pclservice;

import android.graphics.Bitmap;

public interface IPclService {

    boolean serverStatus(byte[] status);

    boolean openPrinter(byte[] status);

    boolean closePrinter(byte[] status);

    boolean printText(String printFormat, byte[] status);

    boolean printBitmap(byte[] printerBitmap, int bitmapLength, byte[] status);

    boolean storeLogo(String logoIdentifier, int eraseFirst, byte[] storedLogos, int storedLogosLength, byte[] status);

    boolean printLogo(String logoIdentifier, byte[] status);

    boolean getPrinterStatus(byte[] autoPrint);

    boolean getTerminalTime(byte[] status);

    boolean setTerminalTime(byte[] status);

    boolean getTerminalInfo(byte[] primaryTerminalInfo, byte[] status);

    boolean getTerminalComponents(String terminalComponentInfo);

    boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut);

    boolean doTransactionEx(TransactionIn transactionIn, TransactionOut transactionOut, int timeout,
                            byte[] printText, long paymentCardsMask, byte[] paymentApplicationIds, long[] specificKeys) throws IllegalArgumentException;

    boolean doUpdate(byte[] status);

    boolean doTmsInstall(byte[] status);

    boolean doTmsCancel(byte[] status);

    boolean resetTerminal(int resetType);

    boolean powerOffTerminal(int keepPrinterOn);

    boolean inputSimul(byte[] keys);

    boolean sendMessage(byte[] msg, int[] msgLength);

    boolean receiveMessage(byte[] msg, int[] maxLength);

    boolean flushMessages();

    boolean launchM2OSShortcut(byte[] id);

    void setSignatureCaptureResult(int result);

    boolean openBarcode(byte[] status);

    boolean closeBarcode(byte[] status);

    int addDynamicBridge(int apiId, int callerId);

    boolean isPrinterBatteryLow(byte[] status);

    boolean isPrinterConnected(byte[] status);

    boolean getLastInfo(API_ID apiId, byte[] infoBuffer);

    void registerCallback(IPclServiceCallback cb);

    void unregisterCallback(IPclServiceCallback cb);

    void submitSignatureWithImage(Bitmap bitmap);

    boolean getFullSerialNumber(byte[] fullSerialNumber);

    boolean printBitmapObject(Bitmap printerBitmap, byte[] status);

    int addDynamicBridgeLocal(int apiId, int callerId);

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

    String bcrSymbologyToText(int symbologyId);

    boolean bcrGetFirmwareVersion(byte[] status);

    boolean bcrSetNonVolatileMode(int nonVolatileMode, byte[] status);

    boolean bcrSetSettingsVersion(byte[] version, byte[] status);

    boolean bcrGetSettingsVersion(byte[] status);

    boolean tmsReadParam(String[] ctToTerminal, String[] ttToTerminal, String[] ctToApplication, String[] ttToApplication, String[] noContent, byte[] retCode);

    boolean tmsWriteParam(String ctToTerminal, String ttToTerminal, String ctToApplication, String ttToApplication, byte[] retCode);

    boolean getSPMCIVersion(byte[] status);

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
