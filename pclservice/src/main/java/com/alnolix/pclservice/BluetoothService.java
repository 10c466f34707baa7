package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;

public class BluetoothService extends Service {



	static final String TAG = "PCLSERVICELIB_2.10.00";
	
	
    // NOTIFICATION
    static final int NOTIFICATION_BLUETOOTH = 0;
    static final int REQUEST_ENABLE_BT = 1;
    // Bluetooth Indicator
    BluetoothAdapter mBtAdapter = null;
    private int mBtEnabled;
    String mBtRemoteAddress;
    
    // Serial Port Profile UUID
    static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  
    boolean mBtConnected;
    private boolean mBtReceiverRegistered = false;
    private boolean mNetworkInfoReceiverRegistered = false;
    
    // Data Queue to Send To Terminal
    BlockingQueue<byte[]> IpTxQueue;
    // Data Queue to Receive From Terminal
    BlockingQueue<byte[]> IpRxQueue;
    
    private static String mPackageName = "com.alnolix.btpairing";
    private static String mFileName = "pairing_addr.txt";

    
	private SendConnectIpTerminals mIpSendConnectTask = null;
	BluetoothThread mBtThread = null;
	IpThread mIpThread = null;
	IpTxThread mIpTxThread = null;
	IpRxThread mIpRxThread = null;

	CountDownLatch mLatch;
    
  
	PclUtilities mPclUtil;
	String mActivatedCompanion;
	UsbThread mUsbThread = null;

	/**
	 * The Intent to indicate a Usb device is attached
	 */
	public static final String ACTION_USB_DEVICE_ATTACHED = "com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED";
	    
	
	@Override
	public void onCreate() {
		PclService.PclLog.d(TAG,"onCreate(BluetoothService)");
		// Both queues are fair SynchronousQueues with no capacity, so every put blocks until the
		// other side takes the buffer. A producer therefore stalls until the matching IpTxThread
		// or IpRxThread is running and taking.
		IpTxQueue = new SynchronousQueue<byte[]>(true);
		IpRxQueue = new SynchronousQueue<byte[]>(true);		
	}



	@Override
	public void onDestroy() {
		PclService.PclLog.d(TAG,"onDestroy(BluetoothService)");

		
		// The SSL server threads are static fields, so they outlive this instance until they are
		// stopped here.
		if(ipcomthread != null)
			ipcomthread.setSocketRunning(false);
		if(recservthread != null)
			recservthread.setSocketRunning(false);

		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();

		if (mBtThread != null)
			if (mBtThread.isAlive())
				mBtThread.cancel();

		// Only the USB thread is joined, so onDestroy waits for it to finish. The other threads
		// are cancelled without waiting for them.
		if (mUsbThread!= null){

			if (mUsbThread.isAlive()){
				mUsbThread.cancel();
				try {
					mUsbThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (mIpThread != null)
			if (mIpThread.isAlive()) {
				mIpThread.cancel();
			}
		if (mIpTxThread != null)
			if (mIpTxThread.isAlive()) {
				mIpTxThread.cancel();
			}
		if (mIpRxThread != null)
			if (mIpRxThread.isAlive()) {
				mIpRxThread.cancel();
			}
	    
        // Each unregister call is guarded by its flag because unregisterReceiver throws for a
        // receiver that was never registered.
        if (mBtReceiverRegistered)        	
        	unregisterReceiver(mBtReceiver);
        
        if (mNetworkInfoReceiverRegistered) {
        	unregisterReceiver(networkInfoReceiver);
        	unregisterReceiver(stateReceiver);
        }
        
        // Stopping the connect task after the receivers are gone means neither receiver can reach
        // it once it has quit.
        if (mIpSendConnectTask != null) {
        	mIpSendConnectTask.cancel();
        }
        
        
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) {
		 return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 
								
		SslObject sslTrust = null;
		SslObject sslKey = null;		
		

		if (intent != null) {

			PclService.PclLog.d(TAG,"onStartCommand(BluetoothService)");
				 
			String s = intent.getStringExtra("PACKAGE_NAME");
			 
			if(s != null)
				mPackageName = s;
			
			s = intent.getStringExtra("FILE_NAME");
			boolean isSSL = intent.getBooleanExtra("IS_SSL", false);
			sslKey = (SslObject)intent.getSerializableExtra("SSL_KEYSTORE");
			sslTrust = (SslObject)intent.getSerializableExtra("SSL_TRUSTSTORE");
			  
			if(s != null)
				mFileName = s;
			
			PclService.PclLog.d(TAG,"onStartCommand(BluetoothService):" + mPackageName + "/" + mFileName);
			

			// Instantiate the utility class
			mPclUtil = new PclUtilities(this, mPackageName, mFileName);
			
			mActivatedCompanion = mPclUtil.getActivatedCompanion();
			if ((mActivatedCompanion != null) && (!mActivatedCompanion.isEmpty())) {
				PclService.PclLog.d(TAG,"onStartCommand(BluetoothService): activated = %s", mActivatedCompanion);
				// Read IP info when activated
				String[] termIpInfos = mActivatedCompanion.split("_");
				if (termIpInfos.length > 2) {

					if(!termIpInfos[1].equals("255.255.255.255")){
					// A new start replaces the connect task of an earlier one.
					if (mIpSendConnectTask != null)
						mIpSendConnectTask.cancel();
					mIpSendConnectTask = new SendConnectIpTerminals(getApplicationContext(), mPclUtil, termIpInfos[0], termIpInfos[1], termIpInfos[2].toLowerCase(), isSSL);
					
					// Register to network changes
					if (!mNetworkInfoReceiverRegistered) {
					registerReceiver( networkInfoReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION) );
					registerReceiver( stateReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED") );										
					// onDestroy reads this flag to unregister both receivers together, so it must
					// only be set once both are registered.
					mNetworkInfoReceiverRegistered = true;
					}
					mIpSendConnectTask.start();
					}
					if(isSSL){
					if(sslKey != null){
					// A new start replaces the server threads of an earlier one.
					if(ipcomthread != null)
						ipcomthread.setSocketRunning(false);
					if(recservthread != null)
						recservthread.setSocketRunning(false);
					ipcomthread = new SslServerThread(getApplicationContext(),sslKey,SSL_PORT_2, TCP_PORT_2, sslTrust);
					ipcomthread.start();

					//Thread used for the Transaction Receipt Service
					recservthread = new SslServerThread(getApplicationContext(),sslKey,SSL_PORT_1, TCP_PORT_1,sslTrust);
					recservthread.start();
					}else{
						try {
							throw new Exception("SslObject must not be null");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					}
					
				} else {
					// Bluetooth link
					if (mActivatedCompanion.charAt(2) == ':') {
						PclService.isUsbBt = true;
						// Get local Bluetooth adapter
						mBtAdapter = BluetoothAdapter.getDefaultAdapter();
						// getBluetoothAddress looks for the address among the bonded devices only
						// when the device has an adapter.
						mBtRemoteAddress = getBluetoothAddress();

						if (mBtAdapter != null) {
							// If the adapter is null, then Bluetooth is not
							// supported
							if (!mBtAdapter.isEnabled()) {
								mBtEnabled = 0; // false

								// Register BT enabling request
								IntentFilter filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
								// The receiver is registered before the enable request is shown,
								// so the STATE_ON broadcast cannot be missed. It stays registered
								// until onDestroy.
								registerReceiver(mBtReceiver, filter);
								mBtReceiverRegistered = true;

								// If BT is not on, request that it be enabled.
								// The command thread is then started by mBtReceiver
								// once the adapter is on
								Intent enableBtIntent = new Intent(
										BluetoothAdapter.ACTION_REQUEST_ENABLE);
								enableBtIntent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(enableBtIntent);
							} else {
								mBtEnabled = 1; // true
								// Bluetooth chip is already active, so we can
								// start the command thread
								startBtThread();
							}
						}
					}
					else {
						PclService.isUsbBt = true;
						startUsbThread();
					}
				}
			}
		} else {
			PclService.PclLog.d(TAG,"onStartCommand(BluetoothService): Intent is NULL!!!!");
		}

		
		// The return value of the base class decides how the system restarts this service, which
		// is why the null-intent branch above can be reached.
		return super.onStartCommand(intent, flags, startId);
	}

	private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				// When Bluetooth has been turned on
				if (BluetoothAdapter.STATE_ON == state) {
					mBtEnabled = 1;
					// start BT command thread
					startBtThread();
				}
			}

		}
	};
	private static final String SSL_PROPERTIES_FILENAME = "ssl.properties";
	private static final int SSL_PORT_1 = 5186;
	private static final int TCP_PORT_1 = 5182;
	private static final int SSL_PORT_2 = 5188;
	private static final int TCP_PORT_2 = 5181;
	
	
	private	InetAddress getBroadcastAdress(Context mContext) {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		// handle null somehow
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		// Byte k is taken from bits k*8 upward, so quads[0] receives the lowest byte.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		InetAddress addr = null;
		try {
			addr = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			Log.i(this.getClass().getName(), "Error:" + e);
		}
		return addr;
	}

	private final BroadcastReceiver networkInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals( WifiManager.NETWORK_STATE_CHANGED_ACTION )) {
				NetworkInfo info =
						intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
				// This receiver is registered only after mIpSendConnectTask has been assigned, so
				// the task is never null here.
				if( info.isConnected()) {
					PclService.PclLog.d(TAG,String.format("wifi connected now!!!!!"));
					InetAddress broadcastAdress = getBroadcastAdress(getApplicationContext());
					mIpSendConnectTask.setBroadcastAdress(broadcastAdress);
				}
			}
		
		}
	};
	
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra("state");
			// A state extra other than "CONNECTED", including a missing extra, counts as
			// disconnected. A missing extra throws on equals.
			if (mIpSendConnectTask != null) {
				// Send connection state update
				if (state.equals("CONNECTED")) {
					mIpSendConnectTask.setPclIsConnected(true);
				} else {
					mIpSendConnectTask.setPclIsConnected(false);
				}
			}
		}
	};

	public static SslServerThread ipcomthread = null;
	public static SslServerThread recservthread = null;
	
    private void startBtThread() {
        if (mBtAdapter != null) {
        	// mBtEnabled is set to 1 only once the adapter is on. This check keeps the command
        	// thread from starting while Bluetooth is still off.
        	if (mBtEnabled == 1) { 

        		// A new start replaces the thread of an earlier one, once that has ended.
        		if ((mBtThread != null) && mBtThread.isAlive()) {
        			mBtThread.cancel();
        			try {
        				mBtThread.join();
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
        		}
        		// Launch the Bluetooth Command Thread
        		mBtThread = new BluetoothThread(this);
        		mBtThread.start();
        	}
        }
    }  

    private void startUsbThread() {
    	PclService.PclLog.d(TAG,"startUsbThread");
    	// A new start replaces the thread of an earlier one, once that has ended.
    	if ((mUsbThread != null) && mUsbThread.isAlive()) {
    		mUsbThread.cancel();
    		try {
    			mUsbThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}

        		// Launch the Usb Command Thread
        		mUsbThread = new UsbThread(this);
        		mUsbThread.start();
    }      

    /**
     * Returns the companion Bluetooth address stored in the pairing file,
     * if that device is among the paired devices; otherwise null.
     */
    String getBluetoothAddress()
    {
        //-- Read the file that contains the last Bluetooth address of the companion
		// open the pairing file of the companion application 
		FileInputStream fIn = null;
		int readSize = 0;
		try {
		fIn = createPackageContext(mPackageName, 0).openFileInput(mFileName);
		} catch( FileNotFoundException e) {
			return null;
		} catch( PackageManager.NameNotFoundException e) {
			return null;
		}

		if (fIn != null) {
			char[] inputBuffer = new char[17];
			InputStreamReader isr = new InputStreamReader( fIn );
			try {
				readSize = isr.read(inputBuffer);
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					isr.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}

			// Only a read of exactly 17 characters is accepted, which is the length of a MAC in
			// "XX:XX:XX:XX:XX:XX" form. A single read may return fewer characters, and then the
			// address is rejected.
			if (readSize == 17) 
			{			        
				String strBtAddress = new String(inputBuffer);


				// Bonded devices can only be listed while the adapter is on. If it is off, or the
				// device has no adapter, this returns null even when the file is valid.
				if ((mBtAdapter != null) && mBtAdapter.isEnabled()) {
					//-- Search if some BT have been paired previously
					Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
					if (pairedDevices.size() > 0) {

						//-- Search if an old interface device is available
						for (BluetoothDevice pairedDevice : pairedDevices) {
							// The address string must match the bonded device's address exactly,
							// including letter case.
							if (pairedDevice.getAddress().equals(strBtAddress)){
								PclService.PclLog.d(TAG,String.format("strBtAddress=%s",strBtAddress) );
								return strBtAddress;
								
							}
						}
					}
				}
			}
		}
			
    	return null;
    }

    
    
    /**
     * Forwards the data of the Tx queue to the IP thread until an empty
     * buffer is received or the thread is interrupted.
     */
    class IpTxThread extends Thread {
        private BlockingQueue<byte[]> privIpTxQueue;


        public IpTxThread(BlockingQueue<byte[]> txQueue) {
        	privIpTxQueue = txQueue;

        }

        @Override
		public void run() {
			PclService.PclLog.d(TAG, "IpTxThread: Started");
			// Each forwarding thread counts the latch down once it is running. This lets a waiter
			// know the thread is ready to take from the synchronous queue.
			mLatch.countDown();
			
			PclService.PclLog.d(TAG, String.format("IpTxQueue wait"));
			// Keep listening to the Tx Queue while connected
            while (true) {
            	try {
					byte[] inBuf = privIpTxQueue.take();
					// A zero-length buffer is the stop signal. Putting new byte[0] ends the thread
					// without an interrupt.
					if (inBuf.length > 0) {
						// mIpThread must already be set before any data reaches the Tx queue.
						mIpThread.write(inBuf);
					} else break;
				} catch (InterruptedException intEx) {
					PclService.PclLog.d(TAG, "IpTxThread: Interrupted");
					break;
				}

            }
            

			PclService.PclLog.d(TAG, "IpTxThread: Ended");
        }

        public void cancel() {
        	interrupt();
        }
    }
    
    /** 
     * Forwards the data of the Rx queue to the Bluetooth or Usb thread until
     * an empty buffer is received or the thread is interrupted.
     */
    class IpRxThread extends Thread {
        private BlockingQueue<byte[]> privIpRxQueue;
		

        public IpRxThread(BlockingQueue<byte[]> rxQueue) {
        	privIpRxQueue = rxQueue;

        }

        @Override
		public void run() {
			PclService.PclLog.d(TAG, "IpRxThread: Started");
			mLatch.countDown();
			PclService.PclLog.d(TAG, String.format("IpRxThread wait"));
            // Keep listening to the Rx Queue while connected
            while (true) {
            	try {
            		byte[] inBuf = privIpRxQueue.take();
					// Data goes to the Bluetooth thread if there is one, otherwise to the USB
					// thread. If neither exists, the buffer is dropped.
					if (inBuf.length > 0) {
						if (mBtThread!=null) mBtThread.write(inBuf);
						else	
							if (mUsbThread!=null) mUsbThread.write(inBuf);
					} else break;
				} catch (InterruptedException intEx) {
					PclService.PclLog.d(TAG, "IpRxThread: Interrupted");
					break;
				}
            }
			PclService.PclLog.d(TAG, "IpRxThread: Ended");
        }

        public void cancel() {
        	interrupt();
        }
    }

	protected static final int MSG_CLOSE_IP = 4920;

	Handler mUpdateHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what)
			{
				case MSG_CLOSE_IP:
				{

					// Closing the input stream of the active link unblocks its reader when the IP
					// side closes. Bluetooth takes precedence over USB here as well.
					if (mBtThread != null) mBtThread.closeInStream();
					else

						if (mUsbThread != null) mUsbThread.closeUsbSerialPort();

					break;
				}
				default:
				{
					break;
				}
			}
			super.handleMessage(msg);
		}

	};


}
