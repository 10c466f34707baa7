/*
 * Stand-in for the USB serial library: a port that moves bytes with bulk transfers on the bulk IN
 * and OUT endpoints of one interface of the device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * The library's ports also offer setParameters for speed and framing. This class has no such
 * method, so the line settings are never sent to the device.
 */
class BulkSerialPort implements UsbSerialPort {
    private final UsbSerialDriver mDriver;
    private final UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    BulkSerialPort(UsbSerialDriver driver, UsbInterface usbInterface) {
        mDriver = driver;
        mInterface = usbInterface;
    }

    static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction)
                return ep;
        }
        return null;
    }

    @Override
    public UsbSerialDriver getDriver() {
        return mDriver;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null)
            throw new IOException("Already open");
        if (!connection.claimInterface(mInterface, true))
            throw new IOException("Could not claim interface " + mInterface.getId());
        mReadEndpoint = bulkEndpoint(mInterface, UsbConstants.USB_DIR_IN);
        mWriteEndpoint = bulkEndpoint(mInterface, UsbConstants.USB_DIR_OUT);
        mConnection = connection;
    }

    @Override
    public void close() throws IOException {
        if (mConnection == null)
            throw new IOException("Already closed");
        mConnection.releaseInterface(mInterface);
        mConnection = null;
    }

    private UsbDeviceConnection connection() throws IOException {
        if (mConnection == null)
            throw new IOException("Port not open");
        return mConnection;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        int n = connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(n, 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int n = connection().bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
        if (n < 0)
            throw new IOException("Error writing " + src.length + " bytes");
        return n;
    }

    @Override
    public boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
        connection();
        return false;
    }
}
