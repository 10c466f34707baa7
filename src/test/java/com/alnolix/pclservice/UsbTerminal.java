/*
 * Builds a USB terminal for Robolectric tests: a UsbDevice with one configuration holding one
 * interface with a bulk IN and a bulk OUT endpoint. Its far end, a ShadowUsbBulkConnection device
 * end, answers the ATI query with the terminal's name. The constructor builds the device and its
 * answerer, and the device stays invisible to the code under test until attach registers it with
 * the shadow UsbManager.
 */
package com.alnolix.pclservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.alnolix.stubs.ShadowUsbBulkConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

/**
 * A USB terminal attached to the device: a CDC data interface with bulk endpoints, whose far end
 * answers "ATI" with its name, as a terminal does.
 */
class UsbTerminal {
    final UsbDevice device;
    final ShadowUsbBulkConnection.UsbDeviceEnd end;
    final UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    UsbTerminal(String deviceName, int vendorId, int productId, String name) {
        this(deviceName, vendorId, productId, name, UsbConstants.USB_CLASS_CDC_DATA);
    }

    UsbTerminal(String deviceName, int vendorId, int productId, String name, int interfaceClass) {
        // Interface id 1, alternate setting 0. With the default class, CDC data,
        // CdcAcmSerialDriver.dataInterface accepts the device. A vendor-specific class makes the
        // prober depend on the CP21xx vendor/product table.
        UsbInterface data = new UsbInterface(1, 0, "data", interfaceClass, 0, 0);
        // 0x81 has the direction bit 0x80 set, so it is the IN endpoint and 0x01 is OUT. Both are
        // bulk with 64-byte packets, which is what BulkSerialPort.bulkEndpoint looks for.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[] {data});
        // The UsbDevice constructor is not public API, so it is reached by reflection. This
        // parameter list must match the platform class the tests run against, or the call fails at
        // runtime.
        device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, deviceName), ClassParameter.from(int.class, vendorId),
                ClassParameter.from(int.class, productId), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "terminal"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {config}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        end = ShadowUsbBulkConnection.endOf(device);
        // Only a chunk that is exactly ATI CR gets a reply, and a null name leaves the terminal
        // silent. Example: TERM-USB answers CR LF TERM-USB CR LF CR LF OK CR LF.
        if (name != null)
            end.answer(sent -> new String(sent, StandardCharsets.US_ASCII).equals("ATI\r")
                    ? ("\r\n" + name + "\r\n\r\nOK\r\n").getBytes(StandardCharsets.US_ASCII) : null);
    }

    UsbTerminal attach(boolean permitted) {
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
        return this;
    }
}
