/*
 * Runs the USB path of the link service under Robolectric. A UsbTerminal registered with the
 * shadow USB manager stands for the terminal, and storing its name as the companion makes the
 * service open it. The test then writes and reads through the local socket from
 * BluetoothLinkTest.nativeStack. The first test ends by detaching the device and expects the
 * claimed interface to be released; the second starts the link again.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.LocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The USB link: UsbThread opens the activated terminal through the USB serial stand-in and
 * carries its bytes to the native stack's local socket, played by the test, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

    @Test
    public void bytesFlowBothWaysUntilTheTerminalIsDetached() throws Exception {
        UsbTerminal terminal = new UsbTerminal("/dev/bus/usb/001/002", 0x0B00, 0x0080, "TERM-USB").attach(true);
        try (TestApp app = new TestApp()) {
            app.storeCompanion("TERM-USB");
            app.bind();
            BluetoothService link = app.startLink();
            assertNotNull(link.mUsbThread);
            assertTrue("port opened", TestApp.await(terminal.end::isClaimed));

            LocalSocket local = BluetoothLinkTest.nativeStack();
            local.getOutputStream().write("TO-TERMINAL".getBytes());
            byte[] sent;
            // The service may send the terminal its name query first, so chunks equal to ATI CR
            // are skipped. A null from received ends the loop and fails the comparison below.
            do {
                sent = terminal.end.received(10000);
            } while (sent != null && new String(sent).equals("ATI\r"));
            assertArrayEquals("TO-TERMINAL".getBytes(), sent);

            terminal.end.send("FROM-TERMINAL".getBytes());
            // Thirteen is the length of FROM-TERMINAL, so the read takes exactly this message.
            assertArrayEquals("FROM-TERMINAL".getBytes(), BluetoothLinkTest.read(local.getInputStream(), 13));

            shadowOf(terminal.manager).removeUsbDevice(terminal.device);
            // The detach broadcast is sent by hand with the device as its extra; the service has
            // to release the port in answer.
            app.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, terminal.device));
            assertTrue("port closed", TestApp.await(() -> !terminal.end.isClaimed()));
            local.close();
        }
    }

    @Test
    public void aSecondStartReplacesTheLinkThread() throws Exception {
        UsbTerminal terminal = new UsbTerminal("/dev/bus/usb/001/003", 0x0B00, 0x0080, "TERM-USB").attach(true);
        try (TestApp app = new TestApp()) {
            app.storeCompanion("TERM-USB");
            app.bind();
            BluetoothService link = app.startLink();
            UsbThread first = link.mUsbThread;
            assertTrue(TestApp.await(terminal.end::isClaimed));
            app.linkController.startCommand(0, 2);
            // This is checked without waiting, so the first thread must already have ended when
            // startCommand returns.
            assertFalse("the first thread ended", first.isAlive());
            assertTrue("the new thread opened the port", TestApp.await(terminal.end::isClaimed));
        }
    }
}
