/*
 * Stand-in for Robolectric's USB device connection, whose bulk transfers only go out: this one
 * also brings bytes in, with the transfer's timeout. The far end of each device is a
 * UsbDeviceEnd, which a test plays.
 */
package com.alnolix.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keeps one UsbDeviceEnd per device name, shared by all connections to that device until the
 * reset, and routes each bulk transfer through its queues: OUT bytes go to the test and may draw a
 * reply, while IN reads take queued chunks.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbBulkConnection extends ShadowUsbDeviceConnection {
    private static final Map<String, UsbDeviceEnd> sEnds = new ConcurrentHashMap<String, UsbDeviceEnd>();

    /** The device's end of its bulk endpoints. */
    public static class UsbDeviceEnd {
        final BlockingDeque<byte[]> mToHost = new LinkedBlockingDeque<byte[]>();
        final BlockingQueue<byte[]> mFromHost = new LinkedBlockingQueue<byte[]>();
        volatile Function<byte[], byte[]> mAnswer;
        volatile int mClaimed;

        /** Bytes that the device sends to the host. */
        public void send(byte[] data) {
            mToHost.add(data.clone());
        }

        /** The next bytes that the host sent, or null after the timeout. */
        public byte[] received(long timeoutMillis) throws InterruptedException {
            return mFromHost.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        /** Answers what the host sends, when the function gives bytes back. */
        public void answer(Function<byte[], byte[]> answer) {
            mAnswer = answer;
        }

        public boolean isClaimed() {
            return mClaimed > 0;
        }
    }

    public static UsbDeviceEnd endOf(UsbDevice device) {
        return sEnds.computeIfAbsent(device.getDeviceName(), name -> new UsbDeviceEnd());
    }

    @Resetter
    public static void reset() {
        sEnds.clear();
    }

    @RealObject
    private UsbDeviceConnection mRealConnection;

    private UsbDeviceEnd end() {
        return endOf((UsbDevice) ReflectionHelpers.getField(mRealConnection, "mDevice"));
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        end().mClaimed++;
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        end().mClaimed--;
        return super.releaseInterface(intf);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDeviceEnd end = end();
        // An OUT transfer ignores the timeout and always reports the full length as sent, where
        // Android's can fail or time out with a negative result.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
            end.mFromHost.add(data);
            Function<byte[], byte[]> answer = end.mAnswer;
            byte[] reply = answer == null ? null : answer.apply(data);
            if (reply != null)
                end.send(reply);
            return length;
        }
        try {
            byte[] chunk = timeout > 0 ? end.mToHost.poll(timeout, TimeUnit.MILLISECONDS) : end.mToHost.take();
            if (chunk == null)
                return -1;
            int n = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, offset, n);
            if (n < chunk.length)
                end.mToHost.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
