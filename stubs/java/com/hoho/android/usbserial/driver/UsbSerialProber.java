/*
 * Stand-in for the USB serial library's prober: a CP21xx driver for a device whose vendor/product
 * pair is in the CP21xx table, else a CDC ACM driver for a device with a CDC data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber sDefault = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return sDefault;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null)
                drivers.add(driver);
        }
        return drivers;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (Cp21xxSerialDriver.isSupported(device))
            return new Cp21xxSerialDriver(device);
        UsbInterface dataInterface = CdcAcmSerialDriver.dataInterface(device);
        if (dataInterface != null)
            return new CdcAcmSerialDriver(device, dataInterface);
        return null;
    }
}
