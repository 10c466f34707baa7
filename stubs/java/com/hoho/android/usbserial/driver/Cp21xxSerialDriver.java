/*
 * Stand-in for the USB serial library's CP21xx driver: one port on the device's first interface,
 * for the vendor/product pairs of its table.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cp21xxSerialDriver implements UsbSerialDriver {
    private static final Set<Long> sVidPids = new HashSet<Long>();

    static {
        AddAuthorizedVidPid(0x10C4, 0xEA60);
        AddAuthorizedVidPid(0x10C4, 0xEA70);
        AddAuthorizedVidPid(0x10C4, 0xEA71);
        AddAuthorizedVidPid(0x10C4, 0xEA80);
    }

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    Cp21xxSerialDriver(UsbDevice device) {
        mDevice = device;
        // One port on interface 0 only; the library makes a port per interface.
        mPort = new BulkSerialPort(this, device.getInterface(0));
    }

    private static long key(int vid, int pid) {
        return ((long) vid << 16) | (pid & 0xFFFF);
    }

    /**
     * @return true once the pair is in the table
     */
    public static boolean AddAuthorizedVidPid(int vid, int pid) {
        synchronized (sVidPids) {
            sVidPids.add(key(vid, pid));
        }
        return true;
    }

    static boolean isSupported(UsbDevice device) {
        synchronized (sVidPids) {
            return device.getInterfaceCount() > 0 && sVidPids.contains(key(device.getVendorId(), device.getProductId()));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }
}
