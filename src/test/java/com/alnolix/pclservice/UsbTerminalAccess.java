package com.alnolix.pclservice;

import android.hardware.usb.UsbDevice;

/**
 * Lets tests of other packages attach a UsbTerminal.
 */
public class UsbTerminalAccess {
    /**
     * Public because UsbTerminal is package-private and PclUtilitiesTest lives in another package.
     */
    public static UsbDevice attach(String deviceName, int vendorId, int productId, String name, int interfaceClass, boolean permitted) {
        return new UsbTerminal(deviceName, vendorId, productId, name, interfaceClass).attach(permitted).device;
    }
}
