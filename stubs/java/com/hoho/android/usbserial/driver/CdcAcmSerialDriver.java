/*
 * Stand-in for the USB serial library's CDC ACM driver: one port on the device's CDC data
 * interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    CdcAcmSerialDriver(UsbDevice device, UsbInterface dataInterface) {
        mDevice = device;
        // Only the data interface; the library also claims the CDC control interface.
        mPort = new BulkSerialPort(this, dataInterface);
    }

    /**
     * @return the CDC data interface with bulk IN and OUT endpoints, or null
     */
    static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && BulkSerialPort.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && BulkSerialPort.bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null)
                return usbInterface;
        }
        return null;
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
