/*
 * Stand-in for the USB serial library's port type.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * @return the number of bytes read, 0 when nothing came before the timeout
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * @return the number of bytes written
     */
    int write(byte[] src, int timeoutMillis) throws IOException;

    boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;
}
