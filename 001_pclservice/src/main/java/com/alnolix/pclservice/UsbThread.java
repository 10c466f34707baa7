/*
 * Bridges a USB serial companion to the service. run() polls once a second until a companion is
 * activated and plugged in, then opens its serial port. It reads up to 8192 bytes per 100 ms read
 * and queues each non-empty chunk on IpTxQueue, while write() pushes outgoing bytes to the same
 * port. The port is static, so a new instance closes any port left by an earlier one. Separate
 * read and write locks guard the port, and connect and closeUsbSerialPort take both in
 * read-then-write order. onUsbDeviceDetached, called from another thread, shares the instance
 * monitor with connect and with the device cleanup in run.
 */
package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

/**
 * This thread connects to the activated USB companion and forwards the data read from it
 */
class UsbThread extends ComDriverThread {
	
	private UsbManager mUsbManager;
	private boolean mUsbConnected;
    /**
     * Static, so it outlives an instance. Reads hold mUsbSerialPortReadLock and writes hold
     * mUsbSerialPortWriteLock, so the two can overlap, while replacing or closing the port needs
     * both.
     */
    private static UsbSerialPort mUsbSerialPort;
    private static final Object mUsbSerialPortWriteLock = new Object();
    private static final Object mUsbSerialPortReadLock = new Object();
	
    private PclUtilities.UsbCompanion mUsbCompanion = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public UsbThread(BluetoothService service) {
		super(service) ;
		mUsbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
		// Closes a port left open by an earlier instance before this one starts.
		if (mUsbSerialPort != null) {
			try {
				mUsbSerialPort.close();
			} catch (IOException e) {
				Log.e("PCLSERVICELIB_2.20.00", Log.getStackTraceString(e));
			}
			mUsbSerialPort = null;
		}	
	}

	@Override
	public void close() {
		closeUsbSerialPort();
	}

	// Synchronized with onUsbDeviceDetached, which clears mUsbCompanion from another thread.
	private synchronized boolean connect() {
		UsbDevice device = null;
		// Cleared first so every failure path below returns with mUsbConnected false; it becomes
		// true only after the port opens.
		mUsbConnected = false;
		if (mUsbCompanion != null) {
			device = mUsbCompanion.getUsbDevice();
		}
		if (device != null)	{
			PclLog.d("PCLSERVICELIB_2.20.00", "UsbThread: connect to " + mUsbCompanion.getName());
			if (mUsbManager.hasPermission(device)) {
				mUsbDeviceConnection = mUsbCompanion.openDevice();
				if (mUsbDeviceConnection != null) {
					// Both locks are taken in the same read-then-write order as
					// closeUsbSerialPort, so the port is never swapped under a running read or
					// write.
					synchronized (mUsbSerialPortReadLock) {
						synchronized (mUsbSerialPortWriteLock) {
							mUsbSerialPort = mUsbCompanion.getUsbSerialPort();
							if (mUsbSerialPort != null) {
								try {
									mUsbSerialPort.open(mUsbDeviceConnection);
								} catch (IOException e) {
									if (mUsbCompanion != null) {
										mUsbCompanion.closeDevice();
									}
									return false;
								}
								mUsbConnected = true;
								return true;
							}
							PclLog.e("PCLSERVICELIB_2.20.00", "UsbThread: connect getUsbSerialPort returns null!");
							mUsbCompanion.closeDevice();
						}
					}
				}
				else {
				   PclLog.e("PCLSERVICELIB_2.20.00", "UsbThread: connect openDevice returns null!");
				}
			}
			else {
				PclLog.e("PCLSERVICELIB_2.20.00", "UsbThread: connect hasPermission returns false!");
			}
		}
		else {
			PclLog.e("PCLSERVICELIB_2.20.00", "UsbThread: connect device is null!");
		}
		return false;
	}

	boolean findCompanion() throws InterruptedException {
		if (bluetoothService.mPclUtil != null) {
			Set<PclUtilities.UsbCompanion> usbComps = bluetoothService.mPclUtil.getUsbCompanions();
			
			checkIdle(new InterruptedException());
				
			if(usbComps != null) {
				for(PclUtilities.UsbCompanion usbComp : usbComps) {
					// The first activated companion met is kept; if several are activated, the
					// set's iteration order decides which one.
					if(usbComp.isActivated()) {
						mUsbCompanion = usbComp;
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void run() {
		PclLog.d("PCLSERVICELIB_2.20.00", "UsbThread: Started");		
		String activatedCompanion = "";
		try {
			// Each pass of the outer loop is one session, so after a disconnect the thread waits
			// for the companion again until it goes idle.
			while(!checkIdle(new InterruptedException())) {
				while (bluetoothService.mPclUtil != null) {
					activatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
					if(activatedCompanion != null) {
						break;
					}
					
					if (checkIdle(new InterruptedException())) {
						break;
					}
					else {
						sleep(1000);
						continue;
					}
				}

				PclLog.i("PCLSERVICELIB_2.20.00", "UsbThread: Activated companion = " + activatedCompanion);

				while (!findCompanion()) {
					if (checkIdle(new InterruptedException())) {
						break;
					}
					else {
						sleep(1000);
						continue;
					}
				}

				PclLog.i("PCLSERVICELIB_2.20.00", "UsbThread: Activated companion is plugged!");
				if(!connect() && !checkIdle(new InterruptedException())) {
					PclLog.e("PCLSERVICELIB_2.20.00", "UsbThread: connect failed!");
					sleep(1000);
					continue;
				}
				
				manageConnectedSocket();
				
				byte[] buffer = new byte[8192];
				// Each pass reads into a zeroed buffer with a 100 ms timeout. The loop ends once
				// closeUsbSerialPort clears mUsbConnected, whether it is called below on failure,
				// by cancel or on detach.
				while (!checkInterruption(new InterruptedException()) && mUsbConnected) {
					int bytes = -1;
					Arrays.fill(buffer, (byte) 0);
			        synchronized (mUsbSerialPortReadLock) {
			        	if (mUsbSerialPort != null) {
							try {
								bytes = mUsbSerialPort.read(buffer, 100);
							} catch (IOException e) {
								PclLog.d("PCLSERVICELIB_2.20.00", "UsbThread: read IOException (serial port closed)");
								bytes = -1;
							}
			        	}
			        }

					// bytes stays -1 when the port is gone or the read threw. A zero-byte read is
					// a timeout and just loops again.
					if (bytes != -1 && !checkInterruption(new InterruptedException())) {
						if (bytes > 0) {
							// Copies only the bytes read, e.g. a 12-byte read queues a 12-byte
							// array, because the buffer is reused on the next pass.
							byte[] sendMsg = Arrays.copyOf(buffer, bytes);
							IpTxQueue.put(sendMsg);
						}
					}
					else {
						closeUsbSerialPort();
						manageDisconnectedSocket();
					}
				}

				PclLog.w("PCLSERVICELIB_2.20.00", "UsbThread: After Running && Connected");
				manageDisconnectedSocket();
			
				synchronized (this) {
					if (mUsbCompanion != null) {
						mUsbCompanion.closeDevice();
					}
				}
			}
		} catch (InterruptedException e) {
			PclLog.i("PCLSERVICELIB_2.20.00", e);
		} finally {
			// Runs on interruption as well as normal exit, so the port, device and socket state
			// are always released.
			closeUsbSerialPort();
			
			synchronized (this) {
				if (mUsbCompanion != null) {
					mUsbCompanion.closeDevice();
				}
			}
			
			manageDisconnectedSocket();
			PclLog.d("PCLSERVICELIB_2.20.00", "UsbThread: Ended");
		}
	}
	
	@Override
	public void write(byte[] buffer) throws InterruptedException {
    	synchronized (mUsbSerialPortWriteLock) {
	    	if (mUsbSerialPort != null) {
	    		int nWritten = 0; 
	    		// Repeats until every byte is accepted or the thread is interrupted. For a
	    		// 300-byte buffer where the first write returns 256, the next pass sends the
	    		// remaining 44 from offset 256. An IOException abandons the rest.
	    		do {
					try {
						ByteBuffer bb = ByteBuffer.wrap(buffer, nWritten, buffer.length - nWritten);
						// Send only the bytes not written yet
						byte[] remaining = new byte[bb.remaining()];
						bb.get(remaining);
						nWritten += mUsbSerialPort.write(remaining, 100);
					} catch (IOException e) {
						PclLog.w("PCLSERVICELIB_2.20.00", "UsbThread: write IOException (stream closed)");
						break;
					}
	    		} while (!checkInterruption(new InterruptedException()) && nWritten < buffer.length);
	    	}
    	}
	}

	@Override
	void cancel() {
		super.cancel();
		// The port is closed before interrupting, so the read loop sees mUsbConnected false and
		// leaves.
		closeUsbSerialPort();
		interrupt();
	}

	/**
	 * Close the USB serial port and the USB device connection
	 */
	void closeUsbSerialPort() {
		PclLog.w("PCLSERVICELIB_2.20.00", "UsbThread: closeUsbSerialPort");
		// Cleared before taking the locks, so the read loop stops even while this call waits for
		// them.
		mUsbConnected = false;
		synchronized (mUsbSerialPortReadLock) {
	    	synchronized (mUsbSerialPortWriteLock) {
				if (mUsbSerialPort != null) {
					try {
						mUsbSerialPort.close();
					} catch (IOException e) {
						PclLog.w("PCLSERVICELIB_2.20.00", e);
					}
					mUsbSerialPort = null;
				}
	    	}
		}
		// This runs outside the locks, and the field keeps its reference after closing; connect
		// replaces it in the next session.
		if (mUsbDeviceConnection != null) {
			mUsbDeviceConnection.close();
		}
	}

	public synchronized void onUsbDeviceDetached(UsbDevice device) {
		if (device != null) {
			PclLog.w("PCLSERVICELIB_2.20.00", "UsbThread: Device detached\n" + device);
			// Only the companion in use is torn down, and other detached devices are ignored.
			// Clearing mUsbCompanion makes a later connect return false until findCompanion picks
			// a companion again.
			if (mUsbCompanion != null && device.equals(mUsbCompanion.getUsbDevice())) {
				closeUsbSerialPort();
				mUsbCompanion.closeDevice();
				mUsbCompanion = null;
			}
		}
	}

}
