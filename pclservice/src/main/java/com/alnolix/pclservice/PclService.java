/*
 * Runs as an Android Service that connects the app to an external terminal through JNI. The static
 * block loads the native libraries, start() picks the transport from the activated companion
 * string and starts the native stack, and most public methods are thin wrappers that return false
 * unless mServiceRunning is 3, then hand their buffers to a private native counterpart.
 * mServiceRunning goes 0→2→3 while starting and 3→1→0 while stopping, and connectPcl/disconnectPcl
 * repeat that cycle after the first start. Print, receipt and signature requests enter through the
 * should* methods, which post a Message to the static mHandler and block on mHandlerSync until the
 * handler has called the registered IPclServiceCallback and stored an outcome in mHandlerResult.
 * Logging goes through PclLog to logcat and, through the single-threaded LogManager, to a rotating
 * file.
 */
package com.alnolix.pclservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PclService extends Service implements IPclService {

	/**
	 * Guards mLogManager: every access shown (PclLog, start, connectPcl, the logcat getters and
	 * setters, onDestroy) takes this lock, so a log call never meets a LogManager that onDestroy
	 * is shutting down and nulling.
	 */
	static Object mLock = new Object();
	/**
	 * Gates both logcat and file output in PclLog; start() overwrites it from the ENABLE_LOG extra
	 * and enableDebugLog changes it later, also passing it on to the native side.
	 */
	static boolean mLogEnabled = true;
	/**
	 * Log facade used across the service: each level writes to android.util.Log and, while
	 * mLogEnabled is set, also queues the same entry for the LogManager file.
	 */
	static class PclLog {

		/**
		 * The timestamp is taken before locking, so it records the call time rather than the time
		 * the lock was won. CR LF in the message becomes "&|" because writeLogFile ends each entry
		 * with CR LF, which keeps one entry per line. With no LogManager (before start or after
		 * onDestroy) the entry reaches logcat only.
		 */
		private static void logToFile(int level, String tag, String msgFormat, Object... args) {
			String timestamp =  getDateTimeStamp();
			synchronized(mLock) {
				if (mLogManager != null)
					mLogManager.log(level,tag,String.format(msgFormat, args).replace("\r\n", "&|"), timestamp);
			}
		}
		/**
		 * All five level methods share this pattern: the text is formatted once for logcat, and
		 * logToFile receives the raw format and arguments and formats them again for the file.
		 */
		public static void v(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.v(tag, String.format(msgFormat, args));
				logToFile(Log.VERBOSE,tag,msgFormat, args);
			}
		}
		public static void d(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.d(tag, String.format(msgFormat, args));
				logToFile(Log.DEBUG,tag,msgFormat, args);
			}
		}
		public static void i(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.i(tag, String.format(msgFormat, args));
				logToFile(Log.INFO,tag,msgFormat, args);
			}
		}
		public static void w(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.w(tag, String.format(msgFormat, args));
				logToFile(Log.WARN,tag,msgFormat, args);
			}
		}
		public static void e(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.e(tag, String.format(msgFormat, args));
				logToFile(Log.ERROR,tag,msgFormat, args);
			}
		}

		/**
		 * The stack trace goes in as the argument of "%s", so '%' characters inside it are not
		 * read as format specifiers.
		 */
		public static void d(String tag, Throwable tr) {
			d(tag, "%s", Log.getStackTraceString(tr));
		}
		public static void w(String tag, Throwable tr) {
			w(tag, "%s", Log.getStackTraceString(tr));
		}
		public static void e(String tag, Throwable tr) {
			e(tag, "%s", Log.getStackTraceString(tr));
		}

		/**
		 * Unknown levels fall through to VERBOSE. The bytes are decoded with the platform charset
		 * and logged as they are: a '%' in the message is not read as a format specifier.
		 */
		public static void logMessage(int level, String tag, byte[] message) {
			switch (level) {
				default:
				case Log.VERBOSE:
					v(tag,"%s",new String(message));
					break;
				case Log.DEBUG:
					d(tag,"%s",new String(message));
					break;
				case Log.INFO:
					i(tag,"%s",new String(message));
					break;
				case Log.WARN:
					w(tag,"%s",new String(message));
					break;
				case Log.ERROR:
					e(tag,"%s",new String(message));
					break;
			}

		}

	}

	/**
	 * Produces month-day hour:minute:second.millis with no year, matching the first column of each
	 * file entry; a new SimpleDateFormat per call means no formatter instance is shared between
	 * logging threads.
	 */
	private static String getDateTimeStamp() {
		Date dateNow = Calendar.getInstance().getTime();
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

		return df.format(dateNow);
	}

	/**
	 * Gives the three-letter level column of the log file; levels outside the five known ones
	 * print as "VRB", the same fallback logMessage uses.
	 */
	private static String getLevel(int level) {
		switch(level) {
			case Log.VERBOSE:
				return "VRB";
			case Log.ERROR:
				return "ERR";
			case Log.DEBUG:
				return "DBG";
			case Log.WARN:
				return "WRN";
			case Log.INFO:
				return "INF";
			default:
				return "VRB";
		}
	}

	/**
	 * Hands the enclosing service to PclBinder; onBind returns the single mBinder instance to
	 * every client.
	 */
	public class LocalBinder extends PclBinder {
		public LocalBinder() {
			super(PclService.this);
		}
	}
	private final IBinder mBinder = new LocalBinder();

	static {
		// Loaded in this order when the class is first initialized, which happens before any
		// native method below can run; a missing library makes class initialization fail.
		System.loadLibrary("tlvtree");
		System.loadLibrary("pcltools");
		System.loadLibrary("pclnetwork");
		System.loadLibrary("pclapi");
	}

	/**
	 * Single static callback slot shared by all instances: registerCallback replaces it, and
	 * mHandler and checkSignatureTimeout read it. When it is null, the handler reports 1 to the
	 * waiting should* caller.
	 */
	static IPclServiceCallback mCallbacks;

	static final String ADDON_VERSION = "1.20.00";
	/**
	 * startLogcat builds its logcat filter from TAG, so the service's own lines keep reaching the
	 * logcat file whatever TAG holds.
	 */
	static final String TAG = "PCLSERVICELIB_2.10.00";

	/**
	 * Actions and extra keys of the broadcasts sent by barcodeEvent, barcodeEventExt and
	 * barcodeEventClose; receivers must use the same strings.
	 */
	static final String ACTION_BARCODE_EVENT = "com.alnolix.pclservice.action.BARCODE_EVENT";
	static final String ACTION_BARCODE_CLOSED = "com.alnolix.pclservice.action.BARCODE_CLOSED";
	static final String EXTRA_BARCODE = "barcode";
	static final String EXTRA_BARCODE_SYMBOLOGY = "barcode_symbology";

	static final byte EMPTY_CHARACTER_CODE = 0x20;
	static final int SIGNATURE_ACTIVITY = 1;
	static final int MSG_SIGNATURE_RESULT = 1;
	static final int MAX_SIMCARDNUMBER_SIZE = 20;

	/**
	 * Bits of the status byte from getPrinterStatus: CONNECT_KO set means not connected,
	 * PRINTER_BAT_LOW set means battery low.
	 */
	static final int CONNECT_KO = 0x40;
	static final int PRINTER_BAT_LOW = 0x80;

	/**
	 * Text mode bits read in MSG_PRINT_TEXT; on each axis the double bit is tested before the quad
	 * bit, so mode 0x12 (double and quad height) yields a height factor of 2.
	 */
	static final int MODE_QUAD_HEIGHT = 0x02;
	static final int MODE_QUAD_WIDTH = 0x04;
	static final int MODE_DOUBLE_HEIGHT = 0x10;
	static final int MODE_DOUBLE_WIDTH = 0x20;
	static final int MODE_UNDERLINED = 0x80;

	/**
	 * Message codes for mHandler; each should* method posts one and then waits on mHandlerSync for
	 * the handler's answer.
	 */
	static final int MSG_FEED_PAPER = 1;
	static final int MSG_CUT_PAPER = 2;
	static final int MSG_PRINT_TEXT = 3;
	static final int MSG_PRINT_IMAGE = 4;
	static final int MSG_SIGN = 5;
	static final int MSG_ADD_SIGNATURE = 6;
	static final int MSG_START_RECEIPT = 7;
	static final int MSG_END_RECEIPT = 8;

	/**
	 * Charset codes carried in TextObject; MSG_PRINT_TEXT maps them to Java charset names, and any
	 * value outside 0–13 is decoded as UTF-8.
	 */
	static final int ISMP_CHARSET_USA = 0;
	static final int ISMP_CHARSET_FRANCE = 1;
	static final int ISMP_CHARSET_GERMANY = 2;
	static final int ISMP_CHARSET_UK = 3;
	static final int ISMP_CHARSET_DENMARK1 = 4;
	static final int ISMP_CHARSET_SWEDEN = 5;
	static final int ISMP_CHARSET_ITALY = 6;
	static final int ISMP_CHARSET_SPAIN1 = 7;
	static final int ISMP_CHARSET_JAPAN = 8;
	static final int ISMP_CHARSET_NORWAY = 9;
	static final int ISMP_CHARSET_DENMARK2 = 10;
	static final int ISMP_CHARSET_SPAIN2 = 11;
	static final int ISMP_CHARSET_LATIN_AMERICA = 12;
	static final int ISMP_CHARSET_UTF8 = 13;

	/**
	 * Bounds each should* wait on mHandlerSync; getSignatureCapture adds the capture timeout on
	 * top of it.
	 */
	static final int CALLBACK_DEFAULT_TIMEOUT_MS = 5000;
	/**
	 * Inactivity timeout that openBarcode passes on, in the same unit as
	 * openBarcodeWithInactivityTo's argument.
	 */
	static final int DEFAULT_BARCODE_INACTIVITY_TO = 60000;

	/**
	 * Filled once in onCreate from Settings.Secure and returned by getSerialNumber.
	 */
	private static String mstrAndroidId;
	/**
	 * The battery fields are written by batteryInfoReceiver and read by getBatteryInfo; because
	 * the battery broadcast is sticky, they are filled as soon as onCreate registers the receiver.
	 */
	private static int mBatteryHealth;
	private static int mBatteryLevel;
	private static int mBatteryPlugged;
	private static int mBatteryScale;
	private static int mBatteryStatus;
	private static int mBatteryTemperature;
	private static int mBatteryVoltage;

	/**
	 * System service handles cached in onCreate in static fields, so they are shared by every
	 * instance and stay set after onDestroy.
	 */
	private static WifiManager mWifiMgr;
	private static TelephonyManager mTelMgr;
	private static BluetoothAdapter mBtAdapter;
	private static WindowManager mWindowMgr;
	/**
	 * Set to the service in onCreate; used for broadcasts, for reading another package's file in
	 * getBluetoothInfo and for the LogManager's default path.
	 */
	private static Context mContext;
	/**
	 * 0xFF marks a capture in progress: getSignatureCaptureResult polls until another value
	 * arrives from setSignatureCaptureResult, submitSignatureWithImage (0 with an image, 1
	 * without) or the timeout check (1).
	 */
	private static int mSignatureCaptureResult;
	private static Bitmap mSignatureCaptureBitmap = null;
	/**
	 * Uptime start and limit in milliseconds of the current capture, read by checkSignatureTimeout
	 * on the Timer thread.
	 */
	private long mStartTime;
	private long mTimeout;
	/**
	 * True from getSignatureCapture until the first of submit, set or timeout; the other two then
	 * find it false and do nothing, so only the first outcome is stored. Those three paths change
	 * it under mWaitingForSignatureLock.
	 */
	private static boolean mWaitingForSignature = false;
	static final Object mWaitingForSignatureLock =  new Object(); 

	/**
	 * A new Timer per capture, cancelled by whichever path ends the wait; it is only set once a
	 * capture has started, which is also the only time mWaitingForSignature becomes true.
	 */
	private static Timer timeoutCheck;
	/**
	 * Result mailbox between the should* callers and mHandler, read and written under
	 * mHandlerSync; callers preset 1 (or -1 for signature capture) before posting.
	 */
	private static int mHandlerResult;
	private static final Object mHandlerSync = new Object();

	/**
	 * Set once by start() and cleared only in onDestroy, so later start calls are ignored;
	 * connectPcl also requires it.
	 */
	private static boolean mServiceStarted = false;
	/**
	 * Connection state: 0 idle, 1 stopping, 2 starting or waiting for a companion, 3 running. Only
	 * 3 lets the wrappers reach native code; volatile because WaitThread sets it from its own
	 * thread.
	 */
	private static volatile byte mServiceRunning = 0;
	/**
	 * Ordinal of the Fonts entry last accepted by setPrinterFont; printText picks its byte
	 * encoding from it.
	 */
	private static int mPrinterFont = Fonts.ISO8859_15.ordinal();

	static boolean isUsbBt = false;

	/**
	 * Taken from the start intent and passed on every (re)connect to PclUtilities and
	 * BluetoothService.
	 */
	private String mPackageName = null;
	private String mFileName = null;
	/**
	 * Key and trust stores from the start intent's extras, forwarded to BluetoothService for SSL
	 * connections.
	 */
	private SslObject sslKey = null;
	/**
	 * Written by sslInfoReceiver and reported by isSslCertificateKo; false until the first
	 * SSL_NOTIFY broadcast.
	 */
	private boolean sslIssue = false;
	private SslObject sslTrust = null;

	/**
	 * Used when start() or connectPcl found no activated companion: polls once per second and,
	 * when one appears, performs the same start-up as start() and ends. The companion rules exist
	 * in three places (here, start, connectPcl) and must be changed together.
	 */
	class WaitThread extends Thread {
		PclService mService;
		PclUtilities mPclUtil;
		boolean mIsSSL = false;
		boolean mIsIpTerminal = false;
		public WaitThread(PclService service, PclUtilities pclUtil) {
			mPclUtil = pclUtil;
			mService = service;
			// Clears the stop flag so a thread created after an earlier disconnect or destroy is
			// not ended at once by the flag left set.
			mWaitThreadStop=false;
		}
		public void run() {
			boolean lltMode=false;
			while(!mWaitThreadStop) {
				PclLog.d(TAG,"Waiting for companion activation...");
				String activatedCompanion = mPclUtil.getActivatedCompanion();
				// Only the exact string "LLT" turns on lltMode; it is then also non-empty, so
				// start-up proceeds with it.
				if (activatedCompanion != null && activatedCompanion.equals("LLT"))
					lltMode = true;
				if (activatedCompanion != null && !activatedCompanion.isEmpty()) {
					// More than two '_'-separated parts marks an IP terminal, and a trailing '1'
					// adds SSL: "A_B_1" splits into three parts and gives IP with SSL, "A_B" gives
					// neither.
					if (activatedCompanion.split("_").length > 2) {
						mIsIpTerminal=true;
						if (activatedCompanion.endsWith("1")) {
							mIsSSL=true;
						}
					}
					// A companion starting with "/dev/" is a serial device and skips
					// BluetoothService; any other value starts BluetoothService with the stored
					// package, file and SSL extras.
					if (!activatedCompanion.startsWith("/dev/")) {
						PclLog.d(TAG,"Start BluetoothService with "+mPackageName+" "+mFileName);
						Intent intent = new Intent(mService, BluetoothService.class);
						if (mPackageName != null)
							intent.putExtra("PACKAGE_NAME", mPackageName);
						if (mFileName != null)
							intent.putExtra("FILE_NAME", mFileName);
						intent.putExtra("IS_SSL", mIsSSL);
						intent.putExtra("SSL_KEYSTORE", sslKey);
						intent.putExtra("SSL_TRUSTSTORE", sslTrust);
						// BluetoothService starts before the native stack; for IP terminals the
						// native PCL start is skipped and only startServiceC runs below.
						startService(intent);
						if (!mIsIpTerminal) {
							PclLog.d(TAG,"Start StartPCLFromJNI");
							StartPCLFromJNI(mLogEnabled, lltMode, null);
						}
					}
					else {
						// The device path is the first space-separated token: "/dev/ttyS1 9600"
						// opens "/dev/ttyS1".
						String[] devices = activatedCompanion.split(" ");
						PclLog.d(TAG,"RS232 on "+devices[0]);
						StartPCLFromJNI(mLogEnabled, lltMode, devices[0]);
					}
					PclLog.d(TAG,"Calling startServiceC IP:"+(mIsIpTerminal?"YES":"NO")+" SSL:"+(mIsSSL?"YES":"NO"));
					// startServiceC runs after the transport has been started, and only then does
					// the state become 3, unlocking the wrappers.
					startServiceC(mLogEnabled, mIsIpTerminal,mIsSSL);
					mServiceRunning = 3;
					break;
				}
				// disconnectPcl and onDestroy interrupt this sleep; the exception is swallowed and
				// the loop re-checks mWaitThreadStop.
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * The latest waiter, kept so disconnectPcl and onDestroy can flag and interrupt it.
	 */
	private WaitThread mWaitThread=null;
	private boolean mWaitThreadStop=false;

	/**
	 * First start of the native stack, reached from both onStartCommand and onBind; only the first
	 * call with a non-null intent has any effect.
	 */
	private void start(Intent intent) {
		// A test build refuses to start once the current time exceeds the build's LimitTimeUsed
		// value; mServiceStarted stays false then.
		if (BuildConfig.isTestVersion && com.alnolix.pclservice.BuildConfig.LimitTimeUsed < System.currentTimeMillis()) {
			PclLog.e(TAG,"PCL in Test Version: try to use after the deadline");
			return;
		}

		if (mServiceStarted || intent == null)
			return;

		// Marked started and in state 2 before any native work, so wrapper calls during start-up
		// return false and a second start call returns at once.
		mServiceStarted = true;
		mServiceRunning = 2;

		// Keep the service in the foreground with an ongoing notification
		if (intent.getBooleanExtra("FOREGROUND",true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and later the service runs in the foreground under a minimal-importance
			// channel, unless the FOREGROUND extra is false; the notification id is the process
			// id, which is never 0.
			NotificationChannel channel = new NotificationChannel("PCL","PCL", NotificationManager.IMPORTANCE_MIN);
			channel.setDescription("service running");
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			NotificationCompat.Builder b = new NotificationCompat.Builder(this, "PCL");
			b.setOngoing(true).setContentTitle("PCL").setContentText("service running").setSmallIcon(android.R.drawable.ic_notification_overlay).setTicker("PCL");
			startForeground(android.os.Process.myPid(), b.build());
		}

		mPackageName = intent.getStringExtra("PACKAGE_NAME");
		mFileName = intent.getStringExtra("FILE_NAME");

		// ENABLE_LOG defaults to true, so a start intent without it enables logging.
		mLogEnabled = intent.getBooleanExtra("ENABLE_LOG",true);
		sslKey = (SslObject)intent.getSerializableExtra("SSL_KEYSTORE");
		sslTrust = (SslObject)intent.getSerializableExtra("SSL_TRUSTSTORE");

		// A null LOGGER_HOME_DIR lets LogManager fall back to the app's external files directory;
		// LOGGER_LOGCAT chooses a logcat capture process over direct file writes.
		String logPath=intent.getStringExtra("LOGGER_HOME_DIR");
		boolean logcat=intent.getBooleanExtra("LOGGER_LOGCAT",false);

		if (logPath != null)
			Log.i(TAG,"Change Log repository to "+logPath);

		// The LogManager is created before PclUtilities and the native start so their early log
		// lines reach the file.
		synchronized(mLock) {
			mLogManager = new LogManager(mLogEnabled,logPath,logcat);
		}

		boolean mIsSSL = false;
		boolean mIsIpTerminal = false;
		// PclUtilities receives the same logging options; a null or empty companion from it sends
		// start-up to the WaitThread branch below.
		PclUtilities mPclUtil = new PclUtilities(this,mPackageName,mFileName,mLogEnabled,logcat,logPath);
		String activatedCompanion = mPclUtil.getActivatedCompanion();
		boolean lltMode=false;
		if (activatedCompanion != null && activatedCompanion.equals("LLT"))
			lltMode = true;

		if (activatedCompanion != null && !activatedCompanion.isEmpty()) {
			if (activatedCompanion.split("_").length > 2) {
				mIsIpTerminal=true;
				if (activatedCompanion.endsWith("1")) {
					mIsSSL=true;
				}
			}
			if (!activatedCompanion.startsWith("/dev/")) {
				PclLog.d(TAG,"Start BluetoothService with "+mPackageName+" "+mFileName);
				Intent serviceIntent = new Intent(this, BluetoothService.class);
				if (mPackageName != null)
					serviceIntent.putExtra("PACKAGE_NAME", mPackageName);
				if (mFileName != null)
					serviceIntent.putExtra("FILE_NAME", mFileName);
				serviceIntent.putExtra("IS_SSL", mIsSSL);
				serviceIntent.putExtra("SSL_KEYSTORE", sslKey);
				serviceIntent.putExtra("SSL_TRUSTSTORE", sslTrust);
				startService(serviceIntent);
				if (!mIsIpTerminal) {
					StartPCLFromJNI(mLogEnabled, lltMode, null);
				}
			}
			else {
				String[] devices = activatedCompanion.split(" ");
				PclLog.d(TAG,"RS232 on "+devices[0]);
				StartPCLFromJNI(mLogEnabled, lltMode, devices[0]);
			}
			PclLog.d(TAG,"Calling startServiceC IP:"+(mIsIpTerminal?"YES":"NO")+" SSL:"+(mIsSSL?"YES":"NO"));
			startServiceC(mLogEnabled, mIsIpTerminal,mIsSSL);
			mServiceRunning = 3;
		} else {
			// Wait for companion activation
			mWaitThread = new WaitThread(this, mPclUtil);
			// start() returns while the thread waits, leaving mServiceRunning at 2 until a
			// companion is found.
			mWaitThread.start();
		}
	}

	/**
	 * Binding also starts the service using the bind intent's extras, so a client that only binds
	 * still gets a running stack.
	 */
	public IBinder onBind(Intent intent) {
		start(intent);
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The return value is whatever Service.onStartCommand gives; start() does not change it.
		start(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// System handles are cached here, before any start(), because later code uses them from
		// other threads through static fields.
		mstrAndroidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mWindowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mContext = this;

		// register receiver that handles battery state changes
		registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Both receivers registered here are unregistered in onDestroy; the SSL receiver listens
		// for this service's own SSL_NOTIFY action.
		registerReceiver(sslInfoReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.SSL_NOTIFY"));
	}

	private native boolean serverStatusC(byte[] result);
	@Override
	public boolean serverStatus(byte[] result) {
		// Every wrapper below uses this gate: in any state other than 3 (idle, stopping, starting
		// or waiting for a companion) it returns false without calling native code.
		if (mServiceRunning != 3)
			return false;
		return serverStatusC(result);
	}

	private native String startServiceC(boolean logEnabled,boolean isIpTerminal,boolean isSsl);

	native void StartPCLFromJNI(boolean LogEnabled, boolean lltEnabled, String serialPort);

	private native String stopServiceC();

	native void StopPCLFromJNI();

	/**
	 * Time in microseconds; setexchangeWaitTime1us treats any non-zero return as success.
	 */
	native int SetExchangeWaitTime1us(int exchangeWaitTime1us);

	/**
	 * Returned unchanged by addDynamicBridge, which substitutes -101 when the service is not
	 * running.
	 */
	native int AddDynamicBridge(int port, int direction);

	native int AddDynamicBridgeLocal(int port, int direction);

	native boolean encodeConnectRequestC(int iPortNumber,byte[] cBTAddress,byte[] cConnectionString, int iString_size,int iMACAddress,byte[] dummy,int[] dummy1);
	public boolean encodeConnectRequest(int pIpPC, byte[] name, byte[] mac, int macSize, int conType, byte[] response, int[] byteReceived)
	{
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:encodeConnectRequest");
		// Arguments are passed by position, so name lands in cBTAddress, mac in cConnectionString
		// and conType in iMACAddress, while response and byteReceived fill the parameters declared
		// as dummy and dummy1.
		return encodeConnectRequestC(pIpPC,name,mac,macSize,conType,response,byteReceived);
	}

	private native boolean openPrinterC(byte[] result);
	@Override
	public boolean openPrinter(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:openPrinter");
		return openPrinterC(result);
	}

	private native boolean closePrinterC(byte[] result);
	@Override
	public boolean closePrinter(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:closePrinter");
		return closePrinterC(result);
	}

	/**
	 * Header template copied in front of every image built by convertBitmapToByteArray, which
	 * overwrites its length, width and height bytes in place; being static, those patched values
	 * persist into the next call.
	 */
	static byte[] headbmp = { 0x42,0x4D,0x66,0x24,0,0,0,0,0,0,0x3E,0,0,0,0x28,0,0,0,(byte) 0x90,0x01,0,0,(byte) 0xB2,0,0,0,0x01,0,0x01,0,0,0,0,0,0x28,0x24,0,0,(byte) 0xC4,0x0E,0,0,(byte) 0xC4,0x0E,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,0 };

	private native boolean printTextC(byte[] text, byte[] result);
	@Override
	public boolean printText(String strText, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:printText");

		String strFont;
		if (mPrinterFont == Fonts.ISO8859_1.ordinal()) {
			strFont = "ISO-8859-1";
		} else if (mPrinterFont == Fonts.ISO8859_2.ordinal()) {
			strFont = "ISO-8859-2";
		} else if (mPrinterFont == Fonts.ISO8859_3.ordinal()) {
			strFont = "ISO-8859-3";
		} else if (mPrinterFont == Fonts.ISO8859_5.ordinal()) {
			strFont = "ISO-8859-5";
		} else if (mPrinterFont == Fonts.ISO8859_6.ordinal()) {
			strFont = "ISO-8859-6";
		}  else if (mPrinterFont == Fonts.ISO8859_7.ordinal()) {
			strFont = "ISO-8859-7";
		} else if (mPrinterFont == Fonts.ISO8859_15.ordinal()) {
			strFont = "ISO-8859-15";
		} else {
			strFont = "ISO-8859-15";
		}
		try {
			byte[] tmp = strText.getBytes(strFont);
			byte[] text = new byte[tmp.length+1];
			System.arraycopy(tmp, 0, text, 0, tmp.length);
			text[tmp.length] = 0;

			return printTextC(text,result);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	private native boolean printBitmapC(ByteBuffer bmpBuf,int bmpSize,byte[] result);
	@Override
	public boolean printBitmap(byte[] bmpBuf, int bmpSize, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:printBitmap");
		ByteBuffer bmpByteBuf = ByteBuffer.allocateDirect(bmpSize);
		bmpByteBuf.put(bmpBuf, 0, bmpSize);
		bmpByteBuf.rewind();
		return printBitmapC(bmpByteBuf,bmpSize,result);
	}

	@Override
	public boolean printBitmapObject(Bitmap bmp, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:printBitmapObject");
		BitmapConvertor convertor = new BitmapConvertor();
		ByteBuffer bmpByteBuf=convertor.convertBitmap(bmp);
		return printBitmapC(bmpByteBuf,bmpByteBuf.capacity(),result);
	}

	private native boolean storeLogoC(String name,int bit_mode,ByteBuffer imageData,int imageSize,byte[] result);
	@Override
	public boolean storeLogo(String name, int type, byte[] bmpBuf, int bmpSize, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		if (name.length() > 8) {
			PclLog.d(TAG,"Java:storeLogo name too long");
			return false;
		}
		PclLog.d(TAG,"Java:storeLogo");
		ByteBuffer bmpByteBuf = ByteBuffer.allocateDirect(bmpSize);
		bmpByteBuf.put(bmpBuf, 0, bmpSize);
		bmpByteBuf.rewind();
		return storeLogoC(name, type, bmpByteBuf, bmpSize, result);
	}

	private native boolean printLogoC(String name, byte[] result);
	@Override
	public boolean printLogo(String name, byte[] result) {
		// Uses the same eight-character name limit as storeLogo, so any name accepted there can be
		// printed here.
		if (mServiceRunning != 3)
			return false;
		if (name.length() > 8) {
			PclLog.d(TAG,"Java:printLogo name too long");
			return false;
		}
		PclLog.d(TAG,"Java:printLogo");
		return printLogoC(name,result);
	}

	private native boolean getPrinterStatusC(byte[] result);
	@Override
	public boolean getPrinterStatus(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:getPrinterStatus");
		return getPrinterStatusC(result);
	}

	@Override
	public boolean isPrinterBatteryLow(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:isPrinterBatteryLow");
		byte[] res = new byte[1];
		if (getPrinterStatus(res)) {
			if (res[0] == (byte)0xFF) {
				return false;
			}
			if ((res[0] & PRINTER_BAT_LOW) == PRINTER_BAT_LOW)
				result[0] = 1;
			else
				result[0] = 0;
			return true;
		}
		return false;
	}

	@Override
	public boolean isPrinterConnected(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:isPrinterConnected");
		byte[] res = new byte[1];
		if (getPrinterStatus(res)) {
			if (res[0] == (byte)0xFF) {
				return false;
			}
			if ((res[0] & CONNECT_KO) == CONNECT_KO)
				result[0] = 0;
			else
				result[0] = 1;
			return true;
		}
		return false;
	}

	private native boolean setPrinterFontC(byte[] font,byte[] result);
	@Override
	public boolean setPrinterFont(int font, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:setPrinterFont");
		String strFont;
		if (font == Fonts.ISO8859_1.ordinal()) {
			strFont = "/SYSTEM/ISO1.SGN";
		} else if (font == Fonts.ISO8859_2.ordinal()) {
			strFont = "/SYSTEM/ISO2.SGN";
		} else if (font == Fonts.ISO8859_3.ordinal()) {
			strFont = "/SYSTEM/ISO3.SGN";
		} else if (font == Fonts.ISO8859_5.ordinal()) {
			strFont = "/SYSTEM/ISO5.SGN";
		} else if (font == Fonts.ISO8859_6.ordinal()) {
			strFont = "/SYSTEM/ISO6.SGN";
		}  else if (font == Fonts.ISO8859_7.ordinal()) {
			strFont = "/SYSTEM/ISO7.SGN";
		} else if (font == Fonts.ISO8859_15.ordinal()) {
			strFont = "/SYSTEM/ISO15.SGN";
		} else {
			return false;
		}
		mPrinterFont = font;
		byte[] tmp = strFont.getBytes();
		byte[] text = new byte[tmp.length+1];
		for(int i=0;i<tmp.length;i++) text[i] = tmp[i];
		text[tmp.length] = 0;
		return setPrinterFontC(text,result);
	}

	/**
	 * Prints an escape sequence in order to open the cash drawer
	 */
	@Override
	public boolean openCashDrawer(byte[] result) {
		// ESC followed by 'p' goes through printText, so it inherits the running-state gate and
		// the current font encoding.
		return printText("\u001Bp",result);
	}

	private native boolean getTerminalTimeC(byte[] time);
	@Override
	public boolean getTerminalTime(byte[] time) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:getTerminalTime");
		return getTerminalTimeC(time);
	}

	private native boolean setTerminalTimeC(byte[] result);
	@Override
	public boolean setTerminalTime(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:setTerminalTime");
		return setTerminalTimeC(result);
	}

	private native boolean getTerminalInfoC(byte[] response);
	@Override
	public boolean getTerminalInfo(byte[] serialNumber, byte[] productNumber) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:getTerminalInfo");
		byte[] response = new byte[8];
		boolean bRet = getTerminalInfoC(response);
		PclLog.d(TAG, String.format("bRet=%s response=%02x%02x%02x%02x%02x%02x%02x%02x",
				bRet?"true":"false",response[0],response[1],response[2],response[3],response[4],response[5],response[6],response[7]));
		if (bRet) {
			for(int i=0;i<4;i++) {
				serialNumber[i] = response[i];
				productNumber[i] = response[i+4];
			}
		} else {
			for(int i=0;i<4;i++) {
				serialNumber[i] = 0;
				productNumber[i] = 0;
			}
		}
		return bRet;
	}

	private native boolean getTerminalComponentsC(String outFileName);
	@Override
	public boolean getTerminalComponents(String strFileName) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:getTerminalComponents");

		// Create a file to save terminal components
		try {
			openFileOutput(strFileName, Context.MODE_PRIVATE).close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Get file full path
		return getTerminalComponentsC(getFileStreamPath(strFileName).getAbsolutePath());
	}

	private native boolean doTransactionC(byte[] inData,byte[] outData);
	@Override
	public boolean doTransaction(TransactionIn transIn, TransactionOut transOut) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:doTransaction");

		// The put order defines the byte layout handed to native code; reordering, adding or
		// removing a field changes that layout.
		byte[] request = new byte[transIn.getLength()];
		ByteBuffer bbReq = ByteBuffer.wrap(request);
		bbReq.put(transIn.cAmount);
		bbReq.put(transIn.cCurrencyCode);
		bbReq.put(transIn.cAmount2);
		bbReq.put(transIn.cCurrencyCode2);
		bbReq.put(transIn.cOperation);
		bbReq.put(transIn.cTenderType);
		bbReq.put(transIn.cReaderType);
		bbReq.put(transIn.cCustomerPresent);
		bbReq.put(transIn.cTermNum);
		bbReq.put(transIn.cCashNum);
		bbReq.put(transIn.cTrnsNum);
		bbReq.put(transIn.cPan);
		bbReq.put(transIn.cCryptoVAD);
		bbReq.put(transIn.cDateInitValidite);
		bbReq.put(transIn.cDateFinValidite);
		bbReq.put(transIn.cIso2);
		bbReq.put(transIn.cAutoType);
		bbReq.put(transIn.cNumContexte);
		bbReq.put(transIn.cNumAuto);
		bbReq.put(transIn.cCtrlCheque);
		bbReq.put(transIn.cIdentCheque);
		bbReq.put(transIn.cCmc7);
		bbReq.put(transIn.cUserData1);
		bbReq.put(transIn.cUserData2);
		bbReq.put(transIn.cOption);
		bbReq.put(transIn.cTutorialMode);
		bbReq.put(transIn.cNumTicket);
		bbReq.put(transIn.cNumDossier);
		bbReq.put(transIn.cTypeFacture);
		bbReq.put(transIn.FFU);
		bbReq.rewind();

		byte[] response = new byte[transOut.getLength()];
		ByteBuffer bbResp = ByteBuffer.wrap(response);
		// The reply is unpacked whatever bRet says, so on failure transOut holds whatever bytes
		// the native call left, zeros if it wrote none.
		boolean bRet = doTransactionC(request,response);
		bbResp.get(transOut.cAmount);
		bbResp.get(transOut.cCurrencyCode);
		bbResp.get(transOut.cAmount2);
		bbResp.get(transOut.cCurrencyCode2);
		bbResp.get(transOut.cReponseCode);
		bbResp.get(transOut.cC3Error);
		bbResp.get(transOut.cTicketAvailable);
		bbResp.get(transOut.cPan);
		bbResp.get(transOut.cNumAuto);
		bbResp.get(transOut.cSignatureDemande);
		bbResp.get(transOut.cNumTerm);
		bbResp.get(transOut.cTypeMedia);
		bbResp.get(transOut.cIso2);
		bbResp.get(transOut.cCmc7);
		bbResp.get(transOut.cCardType);
		bbResp.get(transOut.cSSCarte);
		bbResp.get(transOut.cTimeLoc);
		bbResp.get(transOut.cCardEndValidityDate);
		bbResp.get(transOut.cCodeService);
		bbResp.get(transOut.cTypeForcage);
		bbResp.get(transOut.cTenderIdent);
		bbResp.get(transOut.cCertificateVA);
		bbResp.get(transOut.cDateTrns);
		bbResp.get(transOut.cHeureTrns);
		bbResp.get(transOut.cPisteK);
		bbResp.get(transOut.cDepassPuce);
		bbResp.get(transOut.cIncidentCam);
		bbResp.get(transOut.cCondSaisie);
		bbResp.get(transOut.cOptionChoisie);
		bbResp.get(transOut.cOptionLibelle);
		bbResp.get(transOut.cNumContexte);
		bbResp.get(transOut.cCodeRejet);
		bbResp.get(transOut.cCAI_Emetteur);
		bbResp.get(transOut.cCAI_Auto);
		bbResp.get(transOut.cTrnsNum);
		bbResp.get(transOut.cNumFile);
		bbResp.get(transOut.cUserData1);
		bbResp.get(transOut.cUserData2);
		bbResp.get(transOut.cNumDossier);
		bbResp.get(transOut.cTypeFacture);
		bbResp.get(transOut.cAxis);
		bbResp.get(transOut.cNumFileV5);
		bbResp.get(transOut.FFU);

		return bRet;
	}

	private native boolean doTransactionExC(byte[] inData,byte[] outData,int appNumber,byte[] inBuffer,long inBufferSize,byte[] outBuffer,long[] outBufferSize);
	@Override
	public boolean doTransactionEx(TransactionIn transIn,
								   TransactionOut transOut, int appNumber,
								   byte[] inBuffer, long inBufferSize, byte[] outBuffer,
								   long[] outBufferSize) throws IllegalArgumentException {

		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:doTransactionEx");

		// These checks come after the running-state gate, so while not running a null outBuffer
		// returns false instead of throwing.
		if (outBuffer == null)
			throw new IllegalArgumentException("outBuffer is null");
		if (outBufferSize == null)
			throw new IllegalArgumentException("outBufferSize is null");

		byte[] request = new byte[transIn.getLength()];
		ByteBuffer bbReq = ByteBuffer.wrap(request);
		bbReq.put(transIn.cAmount);
		bbReq.put(transIn.cCurrencyCode);
		bbReq.put(transIn.cAmount2);
		bbReq.put(transIn.cCurrencyCode2);
		bbReq.put(transIn.cOperation);
		bbReq.put(transIn.cTenderType);
		bbReq.put(transIn.cReaderType);
		bbReq.put(transIn.cCustomerPresent);
		bbReq.put(transIn.cTermNum);
		bbReq.put(transIn.cCashNum);
		bbReq.put(transIn.cTrnsNum);
		bbReq.put(transIn.cPan);
		bbReq.put(transIn.cCryptoVAD);
		bbReq.put(transIn.cDateInitValidite);
		bbReq.put(transIn.cDateFinValidite);
		bbReq.put(transIn.cIso2);
		bbReq.put(transIn.cAutoType);
		bbReq.put(transIn.cNumContexte);
		bbReq.put(transIn.cNumAuto);
		bbReq.put(transIn.cCtrlCheque);
		bbReq.put(transIn.cIdentCheque);
		bbReq.put(transIn.cCmc7);
		bbReq.put(transIn.cUserData1);
		bbReq.put(transIn.cUserData2);
		bbReq.put(transIn.cOption);
		bbReq.put(transIn.cTutorialMode);
		bbReq.put(transIn.cNumTicket);
		bbReq.put(transIn.cNumDossier);
		bbReq.put(transIn.cTypeFacture);
		bbReq.put(transIn.FFU);
		bbReq.rewind();

		byte[] response = new byte[transOut.getLength()];
		ByteBuffer bbResp = ByteBuffer.wrap(response);
		// Besides the packed request and reply, the native call receives the application number
		// and the caller's raw exchange buffers, which it fills directly.
		boolean bRet = doTransactionExC(request,response,appNumber,inBuffer,inBufferSize,outBuffer,outBufferSize);
		bbResp.get(transOut.cAmount);
		bbResp.get(transOut.cCurrencyCode);
		bbResp.get(transOut.cAmount2);
		bbResp.get(transOut.cCurrencyCode2);
		bbResp.get(transOut.cReponseCode);
		bbResp.get(transOut.cC3Error);
		bbResp.get(transOut.cTicketAvailable);
		bbResp.get(transOut.cPan);
		bbResp.get(transOut.cNumAuto);
		bbResp.get(transOut.cSignatureDemande);
		bbResp.get(transOut.cNumTerm);
		bbResp.get(transOut.cTypeMedia);
		bbResp.get(transOut.cIso2);
		bbResp.get(transOut.cCmc7);
		bbResp.get(transOut.cCardType);
		bbResp.get(transOut.cSSCarte);
		bbResp.get(transOut.cTimeLoc);
		bbResp.get(transOut.cCardEndValidityDate);
		bbResp.get(transOut.cCodeService);
		bbResp.get(transOut.cTypeForcage);
		bbResp.get(transOut.cTenderIdent);
		bbResp.get(transOut.cCertificateVA);
		bbResp.get(transOut.cDateTrns);
		bbResp.get(transOut.cHeureTrns);
		bbResp.get(transOut.cPisteK);
		bbResp.get(transOut.cDepassPuce);
		bbResp.get(transOut.cIncidentCam);
		bbResp.get(transOut.cCondSaisie);
		bbResp.get(transOut.cOptionChoisie);
		bbResp.get(transOut.cOptionLibelle);
		bbResp.get(transOut.cNumContexte);
		bbResp.get(transOut.cCodeRejet);
		bbResp.get(transOut.cCAI_Emetteur);
		bbResp.get(transOut.cCAI_Auto);
		bbResp.get(transOut.cTrnsNum);
		bbResp.get(transOut.cNumFile);
		bbResp.get(transOut.cUserData1);
		bbResp.get(transOut.cUserData2);
		bbResp.get(transOut.cNumDossier);
		bbResp.get(transOut.cTypeFacture);
		bbResp.get(transOut.cAxis);
		bbResp.get(transOut.cNumFileV5);
		bbResp.get(transOut.FFU);

		return bRet;
	}

	private native boolean doUpdateC(byte[] result);
	@Override
	public boolean doUpdate(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:doUpdate");
		return doUpdateC(result);
	}

	private native boolean doTmsInstallC(byte[] result);
	@Override
	public boolean doTmsInstall(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:doTmsInstall");
		return doTmsInstallC(result);
	}

	private native boolean doTmsCancelC(byte[] result);
	@Override
	public boolean doTmsCancel(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:doTmsCancel");
		return doTmsCancelC(result);
	}

	private native boolean resetTerminalC(int delaySecond);
	@Override
	public boolean resetTerminal(int resetInfo) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:resetTerminal");
		return resetTerminalC(resetInfo);
	}

	private native boolean powerOffTerminalC(int delaySecond);
	@Override
	public boolean powerOffTerminal(int powerOffInfo) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:powerOffTerminal");
		return powerOffTerminalC(powerOffInfo);
	}

	private native boolean inputSimulC(byte[] keyStrokes);
	@Override
	public boolean inputSimul(byte[] key) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:inputSimul");
		return inputSimulC(key);
	}

	private native boolean sendMessageC(byte[] message,int messageSize,int[] byteSent);
	@Override
	public boolean sendMessage(byte[] message, int[] byteSent) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:sendMessage");
		// message.length is passed as the size, so the whole array is sent; the caller sizes the
		// array to the message.
		return sendMessageC(message,message.length,byteSent);
	}

	private native boolean receiveMessageC(byte[] message,int messageSize,int[] byteReceived);
	@Override
	public boolean receiveMessage(byte[] message, int[] byteReceived) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:receiveMessage");
		// The log line below reads message[0..2] and byteReceived[0], so the buffer needs at least
		// three bytes.
		boolean bRet = receiveMessageC(message,message.length,byteReceived);
		PclLog.d(TAG, String.format("Java:receiveMessage Len=%d Msg=%02x%02x%02x",byteReceived[0],message[0],message[1],message[2]));
		return bRet;
	}

	private native boolean flushMessagesC();
	@Override
	public boolean flushMessages() {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:flushMessages");
		return flushMessagesC();
	}

	private native boolean launchM2OSShortcutC(byte[] shortcut);
	@Override
	public boolean launchM2OSShortcut(byte[] shortcut) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG, "launchM2OSShortcut");
		return launchM2OSShortcutC(shortcut);
	}

	@Override
	public void setSignatureCaptureResult(int result) {
		PclLog.d(TAG, String.format("setSignatureCaptureResult %d",result));
		synchronized(mWaitingForSignatureLock) {
			if (mWaitingForSignature) {
				timeoutCheck.cancel();
				mWaitingForSignature = false;
				mSignatureCaptureResult = result;
				mSignatureCaptureBitmap = null;
			}
		}
	}

	@Override
	public void submitSignatureWithImage(Bitmap bmp) {
		PclLog.d(TAG, "submitSignatureWithImage");
		synchronized(mWaitingForSignatureLock) {
			if (mWaitingForSignature) {
				timeoutCheck.cancel();
				mWaitingForSignature = false;
				if (bmp != null) {
					PclLog.d(TAG, "submitSignatureWithImage bmp!=null");
					mSignatureCaptureResult = 0;
					mSignatureCaptureBitmap = bmp;
				}
				else {
					PclLog.d(TAG, "submitSignatureWithImage bmp==null");
					mSignatureCaptureResult = 1;
					mSignatureCaptureBitmap = null;
				}
			}
		}
	}

	private native boolean openBarcodeC(int barcodeInactivityTimeout,byte[] result);

	@Override
	public boolean openBarcodeWithInactivityTo(int inactivityTimeout,byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:openBarcode");
		return openBarcodeC(inactivityTimeout,result);
	}

	@Override
	public boolean openBarcode(byte[] result) {
		// Same as openBarcodeWithInactivityTo with DEFAULT_BARCODE_INACTIVITY_TO.
		return openBarcodeWithInactivityTo(DEFAULT_BARCODE_INACTIVITY_TO, result);
	}

	private native boolean closeBarcodeC(byte[] result);
	@Override
	public boolean closeBarcode(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG,"Java:closeBarcode");
		return closeBarcodeC(result);
	}

	@Override
	public int addDynamicBridge(int port, int direction) {
		// -101 is the value returned while the service is not running; any other value comes from
		// native code.
		if (mServiceRunning != 3)
			return -101;
		PclLog.d(TAG,"Java:addDynamicBridge");
		return AddDynamicBridge(port,direction);
	}

	@Override
	public void registerCallback(IPclServiceCallback cb) {
		if (cb != null) {
			PclLog.d(TAG,"Java:registerCallback");
			mCallbacks = cb;
		}
	}

	@Override
	public void unregisterCallback(IPclServiceCallback cb) {
		// Only the client's own callback is removed, not one that another client registered since.
		if ((cb != null) && (cb == mCallbacks)) {
			PclLog.d(TAG, "Java:unregisterCallback");
			mCallbacks = null;
		}
	}

	private native boolean getFullSerialNumberC(byte[] fullSerialNumber);

	@Override
	public boolean getFullSerialNumber(byte[] fullSerialNumber) {
		if (mServiceRunning != 3)
			return false;
		PclLog.d(TAG, "Java:getFullSerialNumber");

		int length=0;
		Arrays.fill(fullSerialNumber, (byte) 0);
		boolean bRet = getFullSerialNumberC(fullSerialNumber);
		for(int i=0;i<fullSerialNumber.length;i++)
		{
			if (!Character.isLetterOrDigit(fullSerialNumber[i]))
			{
				fullSerialNumber[i] = 0;
				length = i;
				break;
			}
		}
		PclLog.d(TAG, String.format("getFullSerialNumber returns %s. fullSerialNumber=%s",bRet?"true":"false", new String(fullSerialNumber,0,length)));
		return bRet;
	}

	@Override
	public int addDynamicBridgeLocal(int port, int direction) {
		// Same -101 convention as addDynamicBridge.
		if (mServiceRunning != 3)
			return -101;
		PclLog.d(TAG,"Java:addDynamicBridgeLocal");
		return AddDynamicBridgeLocal(port,direction);
	}

	private native boolean bcrStartScanC(byte[] result);
	@Override
	public boolean bcrStartScan(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrStartScanC(result);
	}

	private native boolean bcrStopScanC(byte[] result);
	@Override
	public boolean bcrStopScan(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrStopScanC(result);
	}

	private native boolean bcrSetReaderModeC(int readerMode,byte[] result);
	@Override
	public boolean bcrSetReaderMode(int mode, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSetReaderModeC(mode, result);
	}

	private native boolean bcrSetGoodScanBeepC(int goodScanBeepMode,byte[] result);
	@Override
	public boolean bcrSetGoodScanBeep(int beepMode, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSetGoodScanBeepC(beepMode, result);
	}

	private native boolean bcrEnableTriggerC(int enable,byte[] result);
	@Override
	public boolean bcrEnableTrigger(int isEnable, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrEnableTriggerC(isEnable, result);
	}

	private native boolean bcrSetImagerModeC(int read_mode,byte[] result);
	@Override
	public boolean bcrSetImagerMode(int imagerMode,byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSetImagerModeC(imagerMode, result);
	}

	private native boolean bcrSetIlluminationModeC(int illumination,byte[] result);
	private native boolean bcrSetBeepC(int freq,int duration,byte[] result);
	private native boolean bcrSetLightingGoalC(int goal,byte[] result);
	private native boolean bcrSetIlluminationLevelC(int level,byte[] result);

	@Override
	public boolean bcrSetBeep(int freq, int length, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSetBeepC(freq, length, result);
	}

	private native boolean bcrSetLightingModeC(int lightingGoal, byte[] result);
	@Override
	public boolean bcrSetLightingMode(int mode, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSetLightingModeC(mode, result);
	}

	private native boolean bcrSoftResetC(byte[] result);
	@Override
	public boolean bcrSoftReset(byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSoftResetC(result);
	}

	private native boolean bcrEnableSymbologiesC(int[] symbArray,int symbNum,byte[] result);
	@Override
	public boolean bcrEnableSymbologies(int[] symbologies,
										int symbologyCount, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		if (symbologyCount <= 0)
			return false;
		for(int i=0;i<symbologyCount;i++) {
			if (symbologies[i] == Symbologies.ICBarCode_AllSymbologies.toInt()) {
				int size = Symbologies.supportedSymbologiesCount();
				int[] tmp = new int[size];
				int j = 0;
				for (Symbologies symbo : Symbologies.values()) {
					if (symbo.toInt() > 0 && symbo.compareTo(Symbologies.ICBarCode_MaxIndex) < 0) {
						tmp[j++] = symbo.toInt();
					}
				}
				return bcrEnableSymbologiesC(tmp, j, result);
			}
		}
		return bcrEnableSymbologiesC(symbologies,symbologyCount,result);
	}

	private native boolean bcrDisableSymbologiesC(int[] symbArray,int symbNum,byte[] result);
	@Override
	public boolean bcrDisableSymbologies(int[] symbologies,
										 int symbologyCount, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrDisableSymbologiesC(symbologies,symbologyCount,result);
	}

	/**
	 * Numeric codes not listed, such as 14 or 44, map to ICBarCode_Unknown's text.
	 */
	@Override
	public String bcrSymbologyToText(int symbology) {
		switch(symbology) {
			case 1:
				return Symbologies.ICBarCode_EAN13.toString();
			case 2:
				return Symbologies.ICBarCode_EAN8.toString();
			case 3:
				return Symbologies.ICBarCode_UPCA.toString();
			case 4:
				return Symbologies.ICBarCode_UPCE.toString();
			case 5:
				return Symbologies.ICBarCode_EAN13_2.toString();
			case 6:
				return Symbologies.ICBarCode_EAN8_2.toString();
			case 7:
				return Symbologies.ICBarCode_UPCA_2.toString();
			case 8:
				return Symbologies.ICBarCode_UPCE_2.toString();
			case 9:
				return Symbologies.ICBarCode_EAN13_5.toString();
			case 10:
				return Symbologies.ICBarCode_EAN8_5.toString();
			case 11:
				return Symbologies.ICBarCode_UPCA_5.toString();
			case 12:
				return Symbologies.ICBarCode_UPCE_5.toString();
			case 13:
				return Symbologies.ICBarCode_Code39.toString();
			case 15:
				return Symbologies.ICBarCode_Interleaved2of5.toString();
			case 16:
				return Symbologies.ICBarCode_Standard2of5.toString();
			case 17:
				return Symbologies.ICBarCode_Matrix2of5.toString();
			case 19:
				return Symbologies.ICBarCode_CodaBar.toString();
			case 21:
				return Symbologies.ICBarCode_MSI.toString();
			case 22:
				return Symbologies.ICBarCode_Plessey.toString();
			case 23:
				return Symbologies.ICBarCode_Code128.toString();
			case 25:
				return Symbologies.ICBarCode_93.toString();
			case 26:
				return Symbologies.ICBarCode_11.toString();
			case 27:
				return Symbologies.ICBarCode_Telepen.toString();
			case 29:
				return Symbologies.ICBarCode_Code39_ItalianCPI.toString();
			case 30:
				return Symbologies.ICBarCode_CodaBlockA.toString();
			case 31:
				return Symbologies.ICBarCode_CodaBlockF.toString();
			case 33:
				return Symbologies.ICBarCode_PDF417.toString();
			case 34:
				return Symbologies.ICBarCode_GS1_128.toString();
			case 35:
				return Symbologies.ICBarCode_ISBT128.toString();
			case 36:
				return Symbologies.ICBarCode_MicroPDF.toString();
			case 37:
				return Symbologies.ICBarCode_GS1_DataBarOmni.toString();
			case 38:
				return Symbologies.ICBarCode_GS1_DataBarLimited.toString();
			case 39:
				return Symbologies.ICBarCode_GS1_DataBarExpanded.toString();
			case 40:
				return Symbologies.ICBarCode_DataMatrix.toString();
			case 41:
				return Symbologies.ICBarCode_QRCode.toString();
			case 42:
				return Symbologies.ICBarCode_Maxicode.toString();
			case 43:
				return Symbologies.ICBarCode_UPCE1.toString();
			case 74:
				return Symbologies.ICBarCode_Aztec.toString();
			default:
				return Symbologies.ICBarCode_Unknown.toString();
		}
	}

	private native boolean getFirmwareVersionC(byte[] fwVersion,int length);
	@Override
	public boolean bcrGetFirmwareVersion(byte[] version) {
		if (mServiceRunning != 3)
			return false;
		// version.length tells the native call how many bytes it may write.
		return getFirmwareVersionC(version,version.length);
	}

	private native boolean bcrSetNonVolatileModeC(int mode,byte[] result);
	@Override
	public boolean bcrSetNonVolatileMode(int set, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSetNonVolatileModeC(set, result);
	}

	private native boolean bcrSetSettingsVersionC(byte[] version,byte[] result);
	@Override
	public boolean bcrSetSettingsVersion(byte[] version, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return bcrSetSettingsVersionC(version, result);
	}

	private native boolean bcrGetSettingsVersionC(byte[] version,int length);
	@Override
	public boolean bcrGetSettingsVersion(byte[] version) {
		if (mServiceRunning != 3)
			return false;
		return bcrGetSettingsVersionC(version, version.length);
	}

	private native boolean readTmsParamC(StringBuffer ipAddr,StringBuffer port,StringBuffer identifier,StringBuffer[] sslProfiles,
										 StringBuffer currentSslProfile,byte[] result);
	/**
	 * Each output slot is filled only when the native read succeeds. The number of SSL profiles
	 * requested equals ssl_profiles.length, and entries the native side leaves empty keep the
	 * caller's existing values.
	 */
	@Override
	public boolean tmsReadParam(String[] ip_addr, String[] port,
								String[] identifier, String[] ssl_profiles,
								String[] current_ssl_profile, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		if (ip_addr == null || port == null || identifier == null ||
				ssl_profiles == null || current_ssl_profile == null || result == null)
			return false;

		StringBuffer strBufIpAddr = new StringBuffer("");
		StringBuffer strBufPort = new StringBuffer("");
		StringBuffer strBufIdentifier = new StringBuffer("");
		StringBuffer[] strBufSslProfiles = new StringBuffer[ssl_profiles.length];
		StringBuffer strBufCurrentSslProfile = new StringBuffer("");
		for(int i=0;i<ssl_profiles.length;i++) strBufSslProfiles[i] = new StringBuffer("");

		boolean bRet = readTmsParamC(strBufIpAddr, strBufPort, strBufIdentifier, strBufSslProfiles, strBufCurrentSslProfile, result);
		if (bRet) {
			ip_addr[0] = strBufIpAddr.toString();
			port[0] = strBufPort.toString();
			identifier[0] = strBufIdentifier.toString();
			for (int i=0;i<ssl_profiles.length;i++) {
				if (strBufSslProfiles[i].length() != 0) {
					PclLog.d(TAG,String.format("ssl_profiles %s",strBufSslProfiles[i].toString()));
					ssl_profiles[i] = strBufSslProfiles[i].toString();
				}
			}
			PclLog.d(TAG,String.format("current_ssl_profiles %s",strBufCurrentSslProfile.toString()));
			current_ssl_profile[0] = strBufCurrentSslProfile.toString();
		}

		return bRet;
	}

	private native boolean writeTmsParamC(String ipAddr,String port,String identifier,String sslProfile,byte[] result);
	@Override
	public boolean tmsWriteParam(String ip_addr, String port,
								 String identifier, String ssl_profile, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return writeTmsParamC(ip_addr, port, identifier, ssl_profile, result);
	}

	@Override
	public boolean getSPMCIVersion(byte[] version) {
		if (mServiceRunning != 3)
			return false;
		if (getTerminalComponents("Running.lst")) {
			FileInputStream fIn = null;
			File f = new File(getFileStreamPath("Running.lst").getAbsolutePath());
			// The buffer is sized by the file length in bytes, which is at least the number of
			// decoded characters.
			char[] buf = new char[(int)f.length()];
			try {
				fIn = openFileInput("Running.lst");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			if (fIn != null) {
				InputStreamReader isr = new InputStreamReader(fIn);
				try {
					isr.read(buf);
				} catch (IOException e1) {
					e1.printStackTrace();
					try {
						isr.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					return false;
				}
				try {
					isr.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					fIn.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				String str = new String(buf);
				int pos = str.indexOf("813700");
				if (pos != -1) {
					PclLog.d(TAG,String.format("SPMCI pos=%d", pos));
					String str2 = str.substring(pos+6,pos+10);
					PclLog.d(TAG,str2);
					System.arraycopy(str2.getBytes(), 0, version, 0, 4);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean setBacklightLock(int lock, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		return setBacklightLockC(lock,result);
	}

	private native boolean setBacklightLockC(int lock,byte[] result);

	@Override
	public String getAddonVersion() {
		return ADDON_VERSION;
	}

	private native boolean getBatteryLevelC(int[] level);
	@Override
	public boolean getBatteryLevel(int[] level) {
		if (mServiceRunning != 3)
			return false;
		return getBatteryLevelC(level);
	}

	private native void enableLogC(boolean enable);

	@Override
	public void enableDebugLog(boolean yes) {
		if (mLogEnabled != yes) {
			synchronized(mLock) {
				if (mLogManager != null)
					mLogManager.setLog(yes);
			}
			enableLogC(yes);
			mLogEnabled = yes;
		}
	}
	@Override
	public boolean isDebugLogEnabled() {
		return mLogEnabled;
	}

	/**
	 * Switching logcat capture stops logging in the old mode and restarts it in the new one;
	 * without a LogManager the call does nothing.
	 */
	public void setLogCat(boolean yes) {
		synchronized(mLock) {
			if (mLogManager != null)
				mLogManager.setLogcat(yes);
		}
	}

	/**
	 * Reports false when no LogManager exists yet or after onDestroy.
	 */
	public boolean isLogCatSet() {
		boolean bRet=false;
		synchronized(mLock) {
			if (mLogManager != null)
				bRet = mLogManager.getLogcat();
		}
		return bRet;
	}

	/**
	 * Look up the paired device whose address was saved by the pairing application
	 * @return "name address" of the paired device, or null if not found
	 */
	private String getBluetoothInfo() {
		// Reads from another package's private files; a missing package or file gives null.
		FileInputStream fIn = null;
		try {
			fIn = mContext.createPackageContext("com.alnolix.btpairing", 0).openFileInput("pairing_addr.txt");
		} catch (FileNotFoundException e) {
			return null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		if (fIn != null) {
			char[] buf = new char[17];
			int read = 0;
			InputStreamReader isr = new InputStreamReader(fIn);
			try {
				read = isr.read(buf);
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// Only a read of exactly 17 characters, the length of a colon-separated six-byte
			// address, goes on to be compared with the bonded devices.
			if (read == 17) {
				String strBtAddress = new String(buf);
				PclLog.d(TAG, String.format("strBtAddress=%s", strBtAddress));
				if (mBtAdapter.isEnabled()) {
					Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							PclLog.d(TAG, String.format("device=%s", device.getAddress()));
							if (device.getAddress().equals(strBtAddress))
								return String.format("%s %s", device.getName(), strBtAddress);
						}
					}
				}
			}
		}
		return null;
	}

	private native boolean stopPclC();
	@Override
	public boolean stopPcl() {
		if (mServiceRunning != 3)
			return false;

		PclLog.d(TAG, "Stop PCL on the reader");
		return stopPclC();
	}

	@Override
	public boolean connectPcl() {
		PclLog.d(TAG,"connectPcl: state "+mServiceRunning);
		if (BuildConfig.isTestVersion && com.alnolix.pclservice.BuildConfig.LimitTimeUsed < System.currentTimeMillis()) {
			PclLog.e(TAG,"PCL in Test Version: try to use after the deadline");
			return false;
		}
		if (mServiceStarted && mServiceRunning == 0) {
			mServiceRunning=2;

			boolean mIsSSL = false;
			boolean mIsIpTerminal = false;
			boolean setLogcat=false;
			String logPath=null;

			synchronized(mLock) {
				if (mLogManager != null) {
					setLogcat=mLogManager.getLogcat();
					logPath=mLogManager.getPath();
				}
			}

			PclUtilities mPclUtil = new PclUtilities(this, mPackageName, mFileName,mLogEnabled,setLogcat,logPath);
			String activatedCompanion = mPclUtil.getActivatedCompanion();
			boolean lltMode=false;
			if (activatedCompanion != null && activatedCompanion.equals("LLT"))
				lltMode = true;

			if (activatedCompanion != null && !activatedCompanion.isEmpty()) {
				if (activatedCompanion.split("_").length > 2) {
					mIsIpTerminal=true;
					if (activatedCompanion.endsWith("1")) {
						mIsSSL=true;
					}
				}
				if (!activatedCompanion.startsWith("/dev/")) {
					PclLog.d(TAG,"Start BluetoothService with "+mPackageName+" "+mFileName);
					Intent intent = new Intent(this, BluetoothService.class);
					if (mPackageName != null)
						intent.putExtra("PACKAGE_NAME", mPackageName);
					if (mFileName != null)
						intent.putExtra("FILE_NAME", mFileName);
					intent.putExtra("IS_SSL", mIsSSL);
					intent.putExtra("SSL_KEYSTORE", sslKey);
					intent.putExtra("SSL_TRUSTSTORE", sslTrust);
					startService(intent);
					if (!mIsIpTerminal)
						StartPCLFromJNI(mLogEnabled, lltMode, null);
				}
				else {
					String[] devices = activatedCompanion.split(" ");
					PclLog.d(TAG,"RS232 on "+devices[0]);
					StartPCLFromJNI(mLogEnabled, lltMode, devices[0]);
				}
				PclLog.d(TAG,"Calling startServiceC IP:"+(mIsIpTerminal?"YES":"NO")+" SSL:"+(mIsSSL?"YES":"NO"));
				startServiceC(mLogEnabled, mIsIpTerminal,mIsSSL);
				mServiceRunning = 3;
			} else {
				// Wait for companion activation
				mWaitThread = new WaitThread(this, mPclUtil);
				mWaitThread.start();
			}
			return true;
		}
		return false;
	}
	@Override
	public boolean disconnectPcl() {
		PclLog.d(TAG,"disconnectPcl: state "+mServiceRunning);
		if (mServiceStarted && mServiceRunning == 3) {
			mServiceRunning = 1;
			stopServiceC();
			Intent intent = new Intent(this, BluetoothService.class);
			if (stopService(intent))
				PclLog.d(TAG, "Stop BluetoothService SUCCESS");
			else
				PclLog.w(TAG, "Stop BluetoothService FAILURE");
			StopPCLFromJNI();
			if (mWaitThread != null) {
				mWaitThreadStop = true;
				mWaitThread.interrupt();
			}
			mServiceRunning = 0;
			return true;
		}
		return false;
	}

	private native boolean getLastInfoC(long lastID,byte[] response);
	/**
	 * A null result array returns false without a native call; api.getID() selects which API's
	 * last information is read.
	 */
	@Override
	public boolean getLastInfo(API_ID api, byte[] result) {
		if (mServiceRunning != 3)
			return false;
		boolean bRet=false;
		if (result != null)
			bRet = getLastInfoC(api.getID(), result);
		return bRet;
	}

	/**
	 * Notify connection detected
	 * Send broadCast Intent with state=CONNECTED
	 */
	public void notifyConnection() {
		// Broadcast through mContext, so it only works after onCreate has run.
		String CUSTOM_INTENT = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
		Intent i = new Intent();
		i.setAction(CUSTOM_INTENT);
		i.putExtra("state", "CONNECTED");
		mContext.sendBroadcast(i);

	}

	/**
	 * Notify disconnection detected
	 * Send broadCast Intent with state=DISCONNECTED
	 */
	public void notifyDisconnection() {
		String CUSTOM_INTENT = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
		Intent i = new Intent();
		i.setAction(CUSTOM_INTENT);
		i.putExtra("state", "DISCONNECTED");
		mContext.sendBroadcast(i);

	}

	/**
	 * Get the serial number of the device
	 * @return The Android ID of the device as a String
	 */
	public String getSerialNumber() {
		PclLog.d(TAG,String.format("getSerialNumber: %s",mstrAndroidId));
		return mstrAndroidId;
	}

	/**
	 * Get Battery Informations
	 * @return Battery informations as an array of 7 integers
	 * <ul>
	 * <li>Health	: retArray[0]
	 * <li>Level	: retArray[1]
	 * <li>Plugged	: retArray[2]
	 * <li>Scale	: retArray[3]
	 * <li>Status	: retArray[4]
	 * <li>Temperature: retArray[5]
	 * <li>Voltage	: retArray[6]
	 * </ul>
	 */
	public int[] getBatteryInfo() {
		// A copy of the values from the last battery broadcast, so later broadcasts do not change
		// the returned array.
		int[] retArray = new int[7];

		retArray[0] = mBatteryHealth;
		retArray[1] = mBatteryLevel;
		retArray[2] = mBatteryPlugged;
		retArray[3] = mBatteryScale;
		retArray[4] = mBatteryStatus;
		retArray[5] = mBatteryTemperature;
		retArray[6] = mBatteryVoltage;
		return retArray;
	}

	/**
	 * Blocks the calling thread, polling every 100 ms until the result leaves 0xFF; before any
	 * capture the field holds its initial 0 and returns at once.
	 */
	public int getSignatureCaptureResult() {
		PclLog.d(TAG, "getSignatureCaptureResult");
		while(mSignatureCaptureResult == 0xFF) {
			try {
				Thread.sleep(100,0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("getSignatureCaptureResult returns %d",mSignatureCaptureResult));
		return mSignatureCaptureResult;
	}

	/**
	 * Converts the submitted bitmap to monochrome BMP bytes on each call; null when the last
	 * outcome carried no image.
	 */
	public byte[] getSignatureCaptureBitmap() {
		PclLog.d(TAG, "getSignatureCaptureBitmap");
		if (mSignatureCaptureBitmap != null) {
			return convertBitmapToByteArray(mSignatureCaptureBitmap);
		}
		else
			return null;
	}

	@Override
	public void onDestroy() {
		PclLog.d(TAG,"onDestroy(PclService)");

		// The waiter is stopped first so it cannot start the stack while teardown runs.
		if (mWaitThread != null) {
			mWaitThreadStop = true;
			mWaitThread.interrupt();
		}

		if (mServiceStarted) {
			mServiceStarted = false;
			// Bit 2 is set in states 2 and 3, so a service still waiting for a companion also runs
			// the stop sequence.
			if ((mServiceRunning & 2) != 0)	{	// SERVICE_RUNNING
				mServiceRunning = 1;					// SERVICE_STOPPING
				stopServiceC();
				Intent intent = new Intent(this, BluetoothService.class);
				if (stopService(intent))
					PclLog.d(TAG, "Stop BluetoothService SUCCESS");
				else
					PclLog.w(TAG, "Stop BluetoothService FAILURE");
				StopPCLFromJNI();
				mServiceRunning = 0;
			}
		}
		// Pairs with the registrations in onCreate.
		unregisterReceiver(batteryInfoReceiver);
		unregisterReceiver(sslInfoReceiver);

		// The LogManager is shut down last so the stop sequence above can still log to the file.
		synchronized(mLock) {
			if (mLogManager != null) {
				mLogManager.shutdown();
				mLogManager = null;
			}
		}

		super.onDestroy();
	}

	/**
	 * Payload of MSG_SIGN, carrying the clamped capture area and timeout to the handler thread.
	 */
	class SignObject {
		private int x_pos;
		private int y_pos;
		private int width;
		private int height;
		private int timeout;

		public SignObject(int x_pos, int y_pos, int width, int height, int timeout) {
			super();
			setXpos(x_pos);
			setYpos(y_pos);
			setWidth(width);
			setHeight(height);
			setTimeout(timeout);
		}

		public int getXpos() {
			return x_pos;
		}
		public void setXpos(int x_pos) {
			this.x_pos = x_pos;
		}
		public int getYpos() {
			return y_pos;
		}
		public void setYpos(int y_pos) {
			this.y_pos = y_pos;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public int getTimeout() {
			return timeout;
		}
		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
	}

	/**
	 * Check if signature timeout expired
	 */
	protected void checkSignatureTimeout() {
		long currentTime = SystemClock.uptimeMillis();
		if ((currentTime - mStartTime) > mTimeout) {
			PclLog.d(TAG, "Timeout expired!");
			// stop waiting
			synchronized(mWaitingForSignatureLock) {
				if (mWaitingForSignature) {
					mWaitingForSignature = false;
					// notify the callback of the timeout
					if (mCallbacks != null)
						mCallbacks.signatureTimeoutExceeded();
					mSignatureCaptureResult = 1;
					mSignatureCaptureBitmap = null;
					timeoutCheck.cancel();
				}
			}
		}
	}

	/**
	 * Starts a capture: clamps the area to the screen, marks the outcome pending, arms the timeout
	 * timer, then asks the callback through mHandler. Returns 0 once the handler reached a
	 * callback and 1 when none is registered or the message could not be posted; the signature
	 * itself arrives later through getSignatureCaptureResult.
	 */
	public int getSignatureCapture(int pos_x, int pos_y, int width, int height, int timeout) {
		PclLog.d(TAG, "getSignatureCapture");
		int result = 0;

		// Prevent Width and Height of capture to be larger than the screen resolution
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowMgr.getDefaultDisplay().getMetrics(metrics);

		// A request 2000 pixels wide on a 1080-pixel display is cut to 1080; smaller sizes pass
		// unchanged.
		int curWidth = width < metrics.widthPixels ? width : metrics.widthPixels;
		int curHeight = height < metrics.heightPixels ? height : metrics.heightPixels;

		// The outcome is reset before the timer starts, so a stale value cannot satisfy
		// getSignatureCaptureResult.
		mSignatureCaptureResult = 0xFF;
		mSignatureCaptureBitmap = null;

		mStartTime = SystemClock.uptimeMillis();
		mTimeout = timeout;
		mWaitingForSignature = true;
		timeoutCheck = new Timer();
		timeoutCheck.schedule(new TimerTask() {
			@Override
			public void run() {
				checkSignatureTimeout();
			}
		}, 1000, 100);
		// -1 marks "no answer yet"; the handler replaces it with 0 or 1.
		synchronized(mHandlerSync) {
			mHandlerResult = -1;
			if (mHandler.sendMessage(mHandler.obtainMessage(MSG_SIGN, new SignObject(pos_x, pos_y, curWidth, curHeight, timeout)))) {
				PclLog.d(TAG, String.format("getSignatureCapture Waiting result"));
				// Each timed wait only bounds one round: after a timeout or an interrupt the loop
				// waits again until the handler has replaced -1, and result is then taken from
				// mHandlerResult.
				while(mHandlerResult == -1) {
					try {
						mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS+timeout);
						result = mHandlerResult;
					} catch (InterruptedException e) {
						result = 1;
						e.printStackTrace();
					}
				}
				PclLog.d(TAG, String.format("getSignatureCapture result=%d",result));
			}
			else
				result = 1;
		}
		return result;
	}

	/**
	 * Payload of MSG_PRINT_TEXT, carrying the raw text and its formatting to the handler thread.
	 */
	class TextObject {
		private byte[] text;
		private byte font;
		private byte justification;
		private char mode;
		private byte bold;
		private byte charset;
		public TextObject(byte[] text, byte font, byte justification,
						  char mode, byte bold, byte charset) {
			super();
			setText(text);
			setFont(font);
			setJustification(justification);
			setMode(mode);
			setBold(bold);
			setCharset(charset);
		}
		public byte[] getText() {
			return text;
		}
		public void setText(byte[] text) {
			this.text = text;
		}
		public byte getFont() {
			return font;
		}
		public void setFont(byte font) {
			this.font = font;
		}
		public byte getJustification() {
			return justification;
		}
		public void setJustification(byte justification) {
			this.justification = justification;
		}
		public char getMode() {
			return mode;
		}
		public void setMode(char mode) {
			this.mode = mode;
		}
		public byte getBold() {
			return bold;
		}
		public void setBold(byte bold) {
			this.bold = bold;
		}
		public byte getCharset() {
			return charset;
		}
		public void setCharset(byte charset) {
			this.charset = charset;
		}
	}

	/**
	 * Same pattern in every should* method: preset mHandlerResult to 1, post, wait up to
	 * CALLBACK_DEFAULT_TIMEOUT_MS, return 0 if the handler reached a callback and 1 otherwise.
	 */
	public int shouldFeedPaper(int dwLines) {
		PclLog.d(TAG, String.format("shouldFeedPaper %d",dwLines));
		int result;
		// wait() releases mHandlerSync, so the handler can enter its own synchronized block to
		// store the answer and notify.
		synchronized(mHandlerSync) {
			// If the handler does not answer within the timeout, this preset is what the caller
			// gets back.
			mHandlerResult = 1;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_FEED_PAPER, dwLines, 0));
			PclLog.d(TAG, String.format("shouldFeedPaper Waiting result"));
			try {
				mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
				result = mHandlerResult;
			} catch (InterruptedException e) {
				result = 1;
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("shouldFeedPaper returned %d",result));
		return result;
	}

	/**
	 * Asks the callback to cut paper; 1 when no callback is registered or no answer arrives in
	 * time.
	 */
	public int shouldCutPaper() {
		PclLog.d(TAG, "shouldCutPaper");
		int result;
		synchronized(mHandlerSync) {
			mHandlerResult = 1;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_CUT_PAPER));
			PclLog.d(TAG, String.format("shouldCutPaper Waiting result"));
			try {
				mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
				result = mHandlerResult;
			} catch (InterruptedException e) {
				result = 1;
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("shouldCutPaper returned %d",result));
		return result;
	}

	/**
	 * Passes text and formatting to the handler, which decodes the bytes by charset before calling
	 * the callback.
	 */
	public int shouldPrintText(byte[] text, byte font,
							   byte justification, char mode, byte bold, byte charset) {
		PclLog.d(TAG, String.format("shouldPrintText charset=%d",charset));
		int result;
		synchronized(mHandlerSync) {
			mHandlerResult = 1;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PRINT_TEXT, new TextObject(text, font, justification, mode, bold, charset)));
			PclLog.d(TAG, String.format("shouldPrintText Waiting result"));
			try {
				mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
				result = mHandlerResult;
			} catch (InterruptedException e) {
				result = 1;
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("shouldPrintText returned %d",result));
		return result;
	}

	/**
	 * Expands a 1-bit image into one byte per pixel, wraps it in an ALPHA_8 Bitmap and passes it
	 * to the callback with the justification.
	 */
	public int shouldPrintImage(int width, int height, byte[] image,
								byte justification) {
		PclLog.d(TAG,String.format("shouldPrintImage width=%d height=%d image.length=%d",width,height,image.length));

		// Expand the 1-bit image (rows padded to a byte boundary) into one byte per pixel
		int size = width * height;
		byte[] imageBuffer = new byte[size];
		int i = 0;
		int j = 0;
		int bitcount = 0;
		// Rows are padded to whole bytes: width 10 leaves 6 padding bits per row, so each row
		// takes 16 bits.
		int padding = width%8 != 0? 8-width%8:0;

		PclLog.d(TAG,String.format("shouldPrintImage size=%d padding=%d",size,padding));

		// With padding, bitcount counts bits within a row: bits 1–10 of a width-10 row are copied,
		// and bits 11–16 only advance j because i-- cancels the i++ below, and bitcount resets at
		// 16. Without padding, the short-circuit leaves bitcount at 0 and every bit is copied.
		while(i<size) {
			if (padding != 0 && ++bitcount > width) {
				if (bitcount == (width+padding))
					bitcount=0;
				i--;
			} else {
				// A set bit becomes 255 and a clear bit 0; bits past the end of image leave their
				// pixels 0.
				if (j/8 < image.length)
					imageBuffer[i] = (byte)(((image[j/8]&(0x80>>j%8)) == 0) ? 0:255);
				else
					imageBuffer[i] = 0;
			}
			i++;
			j++;
		}

		// ALPHA_8 holds one byte per pixel, which matches the width*height buffer copied into it.
		Bitmap bmp = Bitmap.createBitmap(width,height,Bitmap.Config.ALPHA_8);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(imageBuffer));

		int result;
		synchronized(mHandlerSync) {
			mHandlerResult = 1;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PRINT_IMAGE, justification, 0, bmp));
			PclLog.d(TAG, String.format("shouldPrintImage Waiting result"));
			try {
				mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
				result = mHandlerResult;
			} catch (InterruptedException e) {
				result = 1;
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("shouldPrintImage returned %d",result));
		return result;
	}

	/**
	 * Asks the callback to add a signature to the receipt, with the usual preset-1 timeout
	 * behaviour.
	 */
	public int shouldAddSignature() {
		PclLog.d(TAG, "shouldAddSignature");
		int result;
		synchronized(mHandlerSync) {
			mHandlerResult = 1;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_SIGNATURE));
			PclLog.d(TAG, String.format("shouldAddSignature Waiting result"));
			try {
				mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
				result = mHandlerResult;
			} catch (InterruptedException e) {
				result = 1;
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("shouldAddSignature returned %d",result));
		return result;
	}

	/**
	 * Unlike the void callbacks, the callback's own return value becomes the result.
	 */
	public int shouldStartReceipt(byte type) {
		PclLog.d(TAG, String.format("shouldStartReceipt %d",type));
		int result;
		synchronized(mHandlerSync) {
			mHandlerResult = 1;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECEIPT, type, 0));
			PclLog.d(TAG, String.format("shouldStartReceipt Waiting result"));
			try {
				mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
				result = mHandlerResult;
			} catch (InterruptedException e) {
				result = 1;
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("shouldStartReceipt returned %d",result));
		return result;
	}

	/**
	 * As with shouldStartReceipt, the callback's return value is passed back.
	 */
	public int shouldEndReceipt() {
		PclLog.d(TAG, "shouldEndReceipt");
		int result;
		synchronized(mHandlerSync) {
			mHandlerResult = 1;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_END_RECEIPT));
			PclLog.d(TAG, String.format("shouldEndReceipt Waiting result"));
			try {
				mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
				result = mHandlerResult;
			} catch (InterruptedException e) {
				result = 1;
				e.printStackTrace();
			}
		}
		PclLog.d(TAG, String.format("shouldEndReceipt returned %d",result));
		return result;
	}

	/**
	 * Broadcasts the raw barcode bytes with no symbology extra.
	 */
	public void barcodeEvent(byte[] barcode) {
		PclLog.d(TAG, "barcodeEvent %s", new String(barcode));

		Intent i = new Intent();
		i.putExtra(EXTRA_BARCODE, barcode);
		i.setAction(ACTION_BARCODE_EVENT);
		mContext.sendBroadcast(i);
	}

	/**
	 * Maps the reader's identifier string to a Symbologies code; matching is exact, so the string
	 * must hold only the code, with no terminator or padding. Null or any unlisted value gives
	 * ICBarCode_Unknown.
	 */
	private int UDSIToSymbology(String strUDSI) {
		int ret;
		if (strUDSI == null)
			ret = Symbologies.ICBarCode_Unknown.toInt();
		else if (strUDSI.equals("F"))
			ret = Symbologies.ICBarCode_EAN13.toInt();
		else if (strUDSI.equals("FF"))
			ret = Symbologies.ICBarCode_EAN8.toInt();
		else if (strUDSI.equals("A0"))
			ret = Symbologies.ICBarCode_UPCA.toInt();
		else if (strUDSI.equals("E0"))
			ret = Symbologies.ICBarCode_UPCE.toInt();
		else if (strUDSI.equals("B1"))
			ret = Symbologies.ICBarCode_Code39.toInt();
		else if (strUDSI.equals("B2"))
			ret = Symbologies.ICBarCode_Interleaved2of5.toInt();
		else if (strUDSI.equals("B5"))
			ret = Symbologies.ICBarCode_Standard2of5.toInt();
		else if (strUDSI.equals("B4"))
			ret = Symbologies.ICBarCode_Matrix2of5.toInt();
		else if (strUDSI.equals("B7"))
			ret = Symbologies.ICBarCode_CodaBar.toInt();
		else if (strUDSI.equals("B8"))
			ret = Symbologies.ICBarCode_MSI.toInt();
		else if (strUDSI.equals("C2"))
			ret = Symbologies.ICBarCode_Plessey.toInt();
		else if (strUDSI.equals("B3"))
			ret = Symbologies.ICBarCode_Code128.toInt();
		else if (strUDSI.equals("B6"))
			ret = Symbologies.ICBarCode_93.toInt();
		else if (strUDSI.equals("C1"))
			ret = Symbologies.ICBarCode_11.toInt();
		else if (strUDSI.equals("C6"))
			ret = Symbologies.ICBarCode_Telepen.toInt();
		else if (strUDSI.equals("K0"))
			ret = Symbologies.ICBarCode_CodaBlockA.toInt();
		else if (strUDSI.equals("K1"))
			ret = Symbologies.ICBarCode_CodaBlockF.toInt();
		else if (strUDSI.equals("C7"))
			ret = Symbologies.ICBarCode_PDF417.toInt();
		else if (strUDSI.equals("C8"))
			ret = Symbologies.ICBarCode_MicroPDF.toInt();
		else if (strUDSI.equals("D3"))
			ret = Symbologies.ICBarCode_Aztec.toInt();
		else if (strUDSI.equals("C9"))
			ret = Symbologies.ICBarCode_GS1_128.toInt();
		else if (strUDSI.equals("C5"))
			ret = Symbologies.ICBarCode_GS1_DataBarExpanded.toInt();
		else if (strUDSI.equals("C4"))
			ret = Symbologies.ICBarCode_GS1_DataBarLimited.toInt();
		else if (strUDSI.equals("C3"))
			ret = Symbologies.ICBarCode_GS1_DataBarOmni.toInt();
		else if (strUDSI.equals("D0"))
			ret = Symbologies.ICBarCode_DataMatrix.toInt();
		else if (strUDSI.equals("D1"))
			ret = Symbologies.ICBarCode_QRCode.toInt();
		else if (strUDSI.equals("D2"))
			ret = Symbologies.ICBarCode_Maxicode.toInt();
		else
			ret = Symbologies.ICBarCode_Unknown.toInt();
		return ret;
	}

	/**
	 * Like barcodeEvent, but adds the symbology decoded from code_udsi as an int extra.
	 */
	public void barcodeEventExt(byte[] barcode,byte[] code_udsi) {
		String strUDSI = new String(code_udsi);
		int symb = UDSIToSymbology(strUDSI);
		Intent i = new Intent();
		i.putExtra(EXTRA_BARCODE, barcode);
		i.putExtra(EXTRA_BARCODE_SYMBOLOGY, symb);
		i.setAction(ACTION_BARCODE_EVENT);
		mContext.sendBroadcast(i);
	}

	/**
	 * Tells receivers the barcode reader has closed.
	 */
	public void barcodeEventClose() {
		PclLog.d(TAG, String.format("barcodeEventClose"));
		Intent i = new Intent();
		i.setAction(ACTION_BARCODE_CLOSED);
		mContext.sendBroadcast(i);
	}

	/**
	 * Receiver to get battery information
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Missing extras read as 0.
			mBatteryHealth = intent.getIntExtra("health", 0);
			mBatteryLevel = intent.getIntExtra("level", 0);
			mBatteryPlugged = intent.getIntExtra("plugged", 0);
			mBatteryScale = intent.getIntExtra("scale", 0);
			mBatteryStatus = intent.getIntExtra("status", 0);
			mBatteryTemperature = intent.getIntExtra("temperature", 0);
			mBatteryVoltage = intent.getIntExtra("voltage", 0);
		}
	};

	/**
	 * Listens for this service's SSL_NOTIFY broadcast and turns the reported state into sslIssue.
	 */
	private BroadcastReceiver sslInfoReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// SSL_STATE is true once the keystore loaded and a handshake succeeded.
			boolean state = intent.getBooleanExtra("SSL_STATE", false);
			sslIssue = !state;
			Log.d(TAG,String.format("receiver: ssl state %b",state));
		}
	};

	@Override
	public boolean isSslCertificateKo() {
		return sslIssue;
	}

	/**
	 * Get the state of Wifi, GPRS or Bluetooth connection
	 * @param type 0 for Wifi, 1 for GPRS, 3 for Bluetooth
	 * @return Wifi, GPRS, or Bluetooth Connection Status as an array of 7 bytes <p>
	 * First byte is the Connection status. <p>
	 * The remaining 6 bytes represent the MAC Address of the Connection.
	 */
	public byte[] getConnectionStatus(int type) {
		byte[] result = new byte[7];
		int i,j;
		String strMacAddr;

		// Types other than 0, 1 and 3 fall through the switch and return all seven bytes as 0.
		for(i=0;i<7;i++) result[i] = 0;

		PclLog.d(TAG, String.format("getConnectionStatus type=%d", type));
		switch(type)
		{
			case 0:
			{
				if (NetworkUtils.isWifiConnected(mContext)) {
					PclLog.d(TAG, "getConnectionStatus WIFI CONNECTED");
					result[0] = 1;
				}
				else {
					PclLog.d(TAG, "getConnectionStatus WIFI NOT CONNECTED");
					result[0] = 0;
				}

				if (mWifiMgr != null) {
					WifiInfo wifiInf = mWifiMgr.getConnectionInfo();
					if (wifiInf != null) {
						strMacAddr = wifiInf.getMacAddress();
						if (strMacAddr == null)
							break;
						PclLog.d(TAG, String.format("getConnectionStatus MAC=%s",strMacAddr));
						byte[] barrMacAddr = strMacAddr.getBytes();
						// Hex characters become their nibble values in place; lowercase is checked
						// first, then uppercase, then digits, so no byte is converted twice, and
						// colons stay as they are.
						for(i=0;i<barrMacAddr.length;i++) {
							if (barrMacAddr[i] >= 'a' && barrMacAddr[i] <= 'f')
								barrMacAddr[i] = (byte) (barrMacAddr[i]-'a'+10);
							if (barrMacAddr[i] >= 'A' && barrMacAddr[i] <= 'F')
								barrMacAddr[i] = (byte) (barrMacAddr[i]-'A'+10);
							if (barrMacAddr[i] >= '0' && barrMacAddr[i] <= '9')
								barrMacAddr[i] = (byte) (barrMacAddr[i]-'0');
						}
						// Pairs are read at offsets 0,3,6,… skipping the colons: "0A:1b:…" gives
						// result[1] = 0*16+10 = 0x0A and result[2] = 1*16+11 = 0x1B.
						for(i=1,j=0;i<7;i++,j+=3)
							result[i] = (byte) (barrMacAddr[j]*16 + barrMacAddr[j+1]);
					}
				}

				break;
			}	
			case 1:
			{
				if (NetworkUtils.isMobileConnected(mContext)) {
					result[0] = 1;
					PclLog.d(TAG, "getConnectionStatus GPRS CONNECTED");
				}
				else {
					result[0] = 0;
					PclLog.d(TAG, "getConnectionStatus GPRS NOT CONNECTED");
				}
				break;
			}
			case 3:
			{
				// The status byte is 1 for Bluetooth without any connection check; a null address
				// leaves the six address bytes at 0.
				result[0] = 1;

				String strBtAddr = (mBtAdapter != null) ? mBtAdapter.getAddress() : null;
				PclLog.d(TAG, String.format("getConnectionStatus BT=%s",strBtAddr));
				if (strBtAddr == null)
					break;
				byte[] barrBtAddr = strBtAddr.getBytes();
				for(i=0;i<barrBtAddr.length;i++) {
					if (barrBtAddr[i] >= 'a' && barrBtAddr[i] <= 'f')
						barrBtAddr[i] = (byte) (barrBtAddr[i]-'a'+10);
					if (barrBtAddr[i] >= 'A' && barrBtAddr[i] <= 'F')
						barrBtAddr[i] = (byte) (barrBtAddr[i]-'A'+10);
					if (barrBtAddr[i] >= '0' && barrBtAddr[i] <= '9')
						barrBtAddr[i] = (byte) (barrBtAddr[i]-'0');
				}
				for(i=1,j=0;i<7;i++,j+=3)
					result[i] = (byte) (barrBtAddr[j]*16 + barrBtAddr[j+1]);
				break;
			}
		}
		return result;
	}

	/**
	 * Returns a 20-byte buffer, zero-padded, holding the SIM serial; longer serials are cut to 20
	 * bytes, and a missing permission (SecurityException) or no SIM gives all zeros.
	 */
	public byte[] getSimCardNumber() {
		byte[] result = new byte[MAX_SIMCARDNUMBER_SIZE];
		for(int i=0;i<MAX_SIMCARDNUMBER_SIZE;i++) result[i] = 0;
		String strSimNumber;
		try
		{
			strSimNumber = mTelMgr.getSimSerialNumber();
		}
		catch (SecurityException e)
		{
			strSimNumber = null;
		}
		if (strSimNumber != null) {
			PclLog.d(TAG, String.format("getSimCardNumber SIM(%d)=%s", strSimNumber.length(), strSimNumber));
			byte[] barrSimNumber = strSimNumber.getBytes();
			int len = strSimNumber.length()>MAX_SIMCARDNUMBER_SIZE?MAX_SIMCARDNUMBER_SIZE:strSimNumber.length();
			System.arraycopy(barrSimNumber, 0, result, 0, len);
		} else
			PclLog.d(TAG, "No SIM card");
		return result;
	}

	/**
	 * Convert a bitmap to a monochrome BMP byte array
	 */
	static byte[] convertBitmapToByteArray(Bitmap bmp) {

		// Builds a 1-bit bottom-up image: pure white pixels become 1, every other color 0, and
		// each row is padded to a multiple of four bytes.
		int HEADSIZE = 62;
		int bmpheight = bmp.getHeight();
		int bmpwidth = bmp.getWidth();
		// Full bytes per row, width/8: width 10 gives 1 full byte and reste 2 leftover pixels.
		int rowSize = (bmpwidth * 4)/32;

		int j=0;
		int k=0;

		int reste = bmpwidth%8;
		int rowSizePadded = rowSize;
		int rowSizeplus1 = rowSize;

		if (reste != 0) {
			rowSizePadded++;
			rowSizeplus1++;
		}
		int nbPaddingbyrow = 0;
		// For width 10, rowSizePadded goes 1 → 2 with the partial byte, then up to 4, leaving
		// nbPaddingbyrow = 2 zero bytes per row.
		if ((rowSizePadded % 4) != 0) {
			rowSizePadded = ((rowSizePadded/4)+1)*4;
		}
		nbPaddingbyrow = rowSizePadded - rowSizeplus1;
		// Only the low two bytes of the total length, width, height and pixel data size are
		// written into the shared header.
		headbmp[2] = (byte)(((bmpheight*rowSizePadded)+HEADSIZE));
		headbmp[3] = (byte)((((bmpheight*rowSizePadded)+HEADSIZE) >> 8));
		headbmp[18] = (byte) bmpwidth;
		headbmp[19] = (byte) (bmpwidth >> 8);
		headbmp[22] = (byte) bmpheight;
		headbmp[23] = (byte) (bmpheight >> 8);
		headbmp[34] = (byte) ((bmpheight*rowSizePadded));
		headbmp[35] = (byte) (((bmpheight*rowSizePadded)) >> 8);

		int bmpdatalen = bmpheight * bmpwidth;
		byte [] bmpdata = new byte[bmpdatalen];
		int z = 0;
		// Rows are stored from the bottom row up, matching the bottom-up layout of the pixel data.
		for (int y = bmpheight-1; y>= 0; y--)
		{
			for (int x = 0; x < bmpwidth; x++)
			{
				if (Color.WHITE == bmp.getPixel(x, y))
				{
					bmpdata[z] = 1;
				}
				else
				{
					bmpdata[z] = 0;
				}
				z++;
			}
		}

		byte[] bmpdatabit;
		int bmpdatabitlen = (rowSizePadded*bmpheight);
		bmpdatabit = new byte[bmpdatabitlen+HEADSIZE];
		for(z=0;z<HEADSIZE;z++) bmpdatabit[z] = headbmp[z]; // Copy BMP header

		int i;
		z = 0;
		int zrowindex = 0;
		// Packs eight pixels per byte with the first pixel in the high bit; after each row's full
		// bytes, the leftover pixels fill the top bits of one more byte and the zero padding
		// follows.
		while(z<bmpdatabitlen) {
			// Pack 8 pixels into one byte
			bmpdatabit[HEADSIZE+z] = (byte) (bmpdata[k++] << 7);
			bmpdatabit[HEADSIZE+z] |= (byte) (bmpdata[k++] << 6);
			bmpdatabit[HEADSIZE+z] |= (byte) (bmpdata[k++] << 5);
			bmpdatabit[HEADSIZE+z] |= (byte) (bmpdata[k++] << 4);
			bmpdatabit[HEADSIZE+z] |= (byte) (bmpdata[k++] << 3);
			bmpdatabit[HEADSIZE+z] |= (byte) (bmpdata[k++] << 2);
			bmpdatabit[HEADSIZE+z] |= (byte) (bmpdata[k++] << 1);
			bmpdatabit[HEADSIZE+z] |= bmpdata[k++];
			z++;
			if (++zrowindex==rowSize)
				// Handle padding
			{
				if (reste != 0) {
					// Copy remaining bits
					bmpdatabit[HEADSIZE+z] = 0;
					for(j=0;j<reste;j++)
						bmpdatabit[HEADSIZE+z] |= (byte) (bmpdata[k++] << (7-j));
					z++;
				}

				for(i=0;i<nbPaddingbyrow;i++)
					bmpdatabit[HEADSIZE+z++] = 0;

				zrowindex = 0;
			}
		}
		return bmpdatabit;
	}

	/**
	 * Sets the wait time, in microseconds, used during a PCL exchange.
	 */
	public boolean setexchangeWaitTime1us(int time){
		PclLog.d(TAG, "Java:setexchangeWaitTime1us");
		return SetExchangeWaitTime1us(time) != 0;
	}

	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that
	 * initialized the class; each known case stores its outcome in mHandlerResult and notifies the
	 * waiting should* caller.
	 */
	private static final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			// 1 means no callback was reached; each case sets 0 once it calls the registered
			// callback.
			int result = 1;

			switch (msg.what) {
				case MSG_FEED_PAPER:
					PclLog.d(TAG,String.format("MSG_FEED_PAPER %d",msg.arg1));
					if (mCallbacks != null)
					{
						mCallbacks.shouldFeedPaper(msg.arg1);
						result = 0;
					}
					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				case MSG_CUT_PAPER:
					PclLog.d(TAG,"MSG_CUT_PAPER");
					if (mCallbacks != null)
					{
						mCallbacks.shouldCutPaper();
						result = 0;
					}
					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				case MSG_PRINT_TEXT:
					PclLog.d(TAG,"MSG_PRINT_TEXT");
					TextObject tobj = (TextObject) msg.obj;

					byte font = tobj.getFont();
					byte justification = tobj.getJustification();
					char mode = tobj.getMode();
					byte bold = tobj.getBold();

					byte yFactor;
					byte xFactor;
					byte underline;

					// For mode 0x24 the width factor is 2, because double width is tested first;
					// 0x04 alone gives 4.
					if ((mode & MODE_DOUBLE_HEIGHT) == MODE_DOUBLE_HEIGHT)
						yFactor = 2;
					else if ((mode & MODE_QUAD_HEIGHT) == MODE_QUAD_HEIGHT)
						yFactor = 4;
					else
						yFactor = 1;

					if ((mode & MODE_DOUBLE_WIDTH) == MODE_DOUBLE_WIDTH)
						xFactor = 2;
					else if ((mode & MODE_QUAD_WIDTH) == MODE_QUAD_WIDTH)
						xFactor = 4;
					else
						xFactor = 1;

					if ((mode & MODE_UNDERLINED) == MODE_UNDERLINED)
						underline = 1;
					else
						underline = 0;

					String charsetName;
					// Charset codes map to the Java charset names used to decode the text;
					// unlisted codes give "" and are decoded as UTF-8 below.
					switch(tobj.getCharset())
					{
						case ISMP_CHARSET_FRANCE:
						case ISMP_CHARSET_GERMANY:
						case ISMP_CHARSET_DENMARK1:
						case ISMP_CHARSET_SWEDEN:
						case ISMP_CHARSET_ITALY:
						case ISMP_CHARSET_SPAIN1:
							charsetName = "iso-8859-15";
							break;

						case ISMP_CHARSET_USA:
						case ISMP_CHARSET_UK:
							charsetName = "iso-8859-1";
							break;
						case ISMP_CHARSET_UTF8:
							charsetName = "utf-8";
							break;

						case ISMP_CHARSET_JAPAN:
							charsetName = "utf-8";
							break;
						case ISMP_CHARSET_DENMARK2:
						case ISMP_CHARSET_NORWAY:
						case ISMP_CHARSET_LATIN_AMERICA:
						case ISMP_CHARSET_SPAIN2:
							charsetName = "iso-8859-15";
							break;
						default:
							charsetName = "";
							break;
					}
					if (mCallbacks != null)
					{
						// Both paths call shouldPrintRawText with the undecoded bytes first and
						// then shouldPrintText with the decoded string; a decoding failure reports
						// 1.
						if (charsetName.isEmpty()) {
							try {
								mCallbacks.shouldPrintRawText(tobj.getText(), tobj.getCharset(), font, justification, xFactor, yFactor, underline, bold);
								mCallbacks.shouldPrintText(new String(tobj.getText(), "utf-8"), font, justification, xFactor, yFactor, underline, bold);
								result = 0;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								result = 1;
							}
						}
						else {
							try {
								mCallbacks.shouldPrintRawText(tobj.getText(), tobj.getCharset(), font, justification, xFactor, yFactor, underline, bold);
								mCallbacks.shouldPrintText(new String(tobj.getText(),charsetName), font, justification, xFactor, yFactor, underline, bold);
								result = 0;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								result = 1;
							}
						}
					}
					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				case MSG_PRINT_IMAGE:
					PclLog.d(TAG, "MSG_PRINT_IMAGE");
					Bitmap bmp = (Bitmap) msg.obj;
					byte imageJustification = (byte)msg.arg1;

					if (mCallbacks != null)
					{
						mCallbacks.shouldPrintImage(bmp, imageJustification);
						result = 0;
					}
					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				case MSG_SIGN:
					PclLog.d(TAG, "MSG_SIGN");
					int x_pos, y_pos, width, height, timeout;
					SignObject signObject = (SignObject) msg.obj;
					x_pos = signObject.getXpos();
					y_pos = signObject.getYpos();
					width = signObject.getWidth();
					height = signObject.getHeight();
					timeout = signObject.getTimeout();

					if (mCallbacks != null)
					{
						mCallbacks.shouldDoSignatureCapture(x_pos, y_pos, width, height, timeout);
						result = 0;
					}
					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				case MSG_ADD_SIGNATURE:
					PclLog.d(TAG, "MSG_ADD_SIGNATURE");
					if (mCallbacks != null)
					{
						mCallbacks.shouldAddSignature();
						result = 0;
					}
					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				case MSG_START_RECEIPT:
					PclLog.d(TAG,String.format("MSG_START_RECEIPT %d",msg.arg1));
					// A missing callback gives 1; otherwise the callback's own value is returned.
					result  = 1;
					if (mCallbacks != null)
						result = mCallbacks.shouldStartReceipt((byte)msg.arg1);

					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				case MSG_END_RECEIPT:
					PclLog.d(TAG,String.format("MSG_END_RECEIPT"));
					result  = 1;
					if (mCallbacks != null)
						result = mCallbacks.shouldEndReceipt();

					synchronized(mHandlerSync) {
						mHandlerResult = result;
						mHandlerSync.notify();
					}
					break;

				default:
					// Unknown codes neither store a result nor notify, so a caller would get its
					// preset value after its timeout.
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Created in start() and shut down and cleared in onDestroy, always under mLock.
	 */
	private static LogManager mLogManager=null;

	/**
	 * Runs all file and logcat work on one executor thread, so opening, writing, rotating and
	 * closing happen in submission order. counter caps queued tasks at THREAD_MAX; beyond that,
	 * entries are dropped.
	 */
	private class LogManager {
		/**
		 * The rotation threshold is 1 MiB; FILE_NAME_0 holds the previous file after a rotation.
		 */
		final long MAX_FILE_LENGTH = 1048576;
		final int THREAD_MAX = 50;
		final String FILE_NAME = "PclServiceLog.txt";
		final String FILE_NAME_0 = "PclServiceLog0.txt";
		private String path = null;
		private volatile boolean log = false;
		private volatile boolean logcat = false;
		/**
		 * Number of queued or running tasks, incremented on submit and decremented at the end of
		 * each task.
		 */
		private volatile AtomicInteger counter = null;
		private BufferedWriter bufferedWriter = null;
		private Process logcatProcess = null;
		private ExecutorService mLogExecutor = null;

		/**
		 * The path task is queued before the open task, so the single executor thread resolves a
		 * null path before openLogFile needs it.
		 */
		LogManager(boolean enable,String logpath,boolean logCat) {
			counter = new AtomicInteger();
			logcat = logCat;
			path = logpath;
			mLogExecutor = Executors.newSingleThreadExecutor();
			runSetPathTask();
			setLog(enable);
		}

		/**
		 * Acts only on a change, queuing a start or stop task that matches the current mode; the
		 * flag changes as soon as the task is queued.
		 */
		public void setLog(boolean yes) {
			if (log != yes) {
				if (yes) {
					if (logcat)
						runStartLogcatTask();
					else
						runOpenLogTask();
				}
				else {
					if (logcat)
						runStopLogcatTask();
					else
						runCloseLogTask();
				}
				log = yes;
			}
		}

		/**
		 * Closes the current output, resolves the new path, and reopens; this always leaves
		 * logging on.
		 */
		public void setLogPath(String path) {
			if (!this.path.equals(path)) {
				setLog(false);
				this.path = path;
				runSetPathTask();
				setLog(true);
			}
		}

		/**
		 * Stops logging in the old mode, flips the mode, and starts it again, so logging is on
		 * afterwards even if it was off.
		 */
		public void setLogcat(boolean yes) {
			if (logcat != yes) {
				setLog(false);
				logcat = yes;
				setLog(true);
			}
		}

		public boolean getLog() {
			return log;
		}

		public boolean getLogcat() {
			return logcat;
		}

		public String getPath() {
			return path;
		}

		/**
		 * Queues the final stop or close; ExecutorService.shutdown lets queued tasks finish, and
		 * nulling the executor makes later log calls return false.
		 */
		public void shutdown() {
			if (mLogExecutor != null) {
				if (logcat)
					runStopLogcatTask();
				else
					runCloseLogTask();
				mLogExecutor.shutdown();
				mLogExecutor = null;
			}
		}

		/**
		 * Only queues in file mode while logging is on; returns false when logcat mode is active,
		 * the executor is gone, or the queue is at THREAD_MAX.
		 */
		public boolean log(int level,String logMessageTag, String logMessage,String timeStamp) {
			if (log && !logcat && mLogExecutor != null) {
				if (counter != null && counter.get() < THREAD_MAX) {
					counter.incrementAndGet();
					mLogExecutor.submit(new WriteLogTask(level,logMessageTag,logMessage,timeStamp));
					return true;
				}
			}
			return false;
		}

		/**
		 * Opens the file if needed, writes one entry, then rotates if the file has grown past
		 * MAX_FILE_LENGTH.
		 */
		private class WriteLogTask implements Runnable {
			private String timeStamp;
			private int level;
			private String logMessageTag;
			private String logMessage;

			WriteLogTask(int level,String logMessageTag, String logMessage,String timeStamp) {
				this.timeStamp = timeStamp;
				this.level = level;
				this.logMessageTag = logMessageTag;
				this.logMessage = logMessage;
			}

			public void run() {
				openLogFile();
				writeLogFile(timeStamp,level,logMessageTag,logMessage);
				changeLogFile();
				if (counter.get() > 0)
					counter.decrementAndGet();
			}
		}

		/**
		 * The run*Task helpers share this pattern: queue work only below THREAD_MAX, and decrement
		 * counter when the work ends.
		 */
		private boolean runStartLogcatTask() {
			if (mLogExecutor != null) {
				if (counter != null && counter.get() < THREAD_MAX) {
					counter.incrementAndGet();
					mLogExecutor.submit(new Runnable() {
						public void run() {
							startLogcat();
							if (counter.get() > 0)
								counter.decrementAndGet();
						}
					});
					return true;
				}
			}
			return false;
		}

		private boolean runStopLogcatTask() {
			if (mLogExecutor != null) {
				if (counter != null && counter.get() < THREAD_MAX) {
					counter.incrementAndGet();
					mLogExecutor.submit(new Runnable() {
						public void run() {
							stopLogcat();
							if (counter.get() > 0)
								counter.decrementAndGet();
						}
					});
					return true;
				}
			}
			return false;
		}

		private boolean runOpenLogTask() {
			if (mLogExecutor != null) {
				if (counter != null && counter.get() < THREAD_MAX) {
					counter.incrementAndGet();
					mLogExecutor.submit(new WriteLogTask(Log.DEBUG,TAG,"STARTING_TRACES",getDateTimeStamp()));
					return true;
				}
			}
			return false;
		}

		private boolean runCloseLogTask() {
			if (mLogExecutor != null) {
				if (counter != null && counter.get() < THREAD_MAX) {
					counter.incrementAndGet();
					mLogExecutor.submit(new Runnable() {
						public void run() {
							closeLogFile();
							if (counter.get() > 0)
								counter.decrementAndGet();
						}
					});
					return true;
				}
			}
			return false;
		}

		private boolean runSetPathTask() {
			if (mLogExecutor != null) {
				if (counter != null && counter.get() < THREAD_MAX) {
					counter.incrementAndGet();
					mLogExecutor.submit(new Runnable() {
						public void run() {
							setFilePath();
							if (counter.get() > 0)
								counter.decrementAndGet();
						}
					});
					return true;
				}
			}
			return false;
		}

		/**
		 * Runs on the executor; a non-null path from the caller is kept as it is.
		 */
		private void setFilePath() {
			if (path == null) {
				path = mContext.getExternalFilesDir(null).getAbsolutePath();
			}
		}

		/**
		 * Starts a logcat process only if none is running; the filter keeps the listed tags at
		 * verbose and everything else at error level ("*:E").
		 */
		private void startLogcat() {
			if (logcatProcess == null) {
				try
				{
					String logFilter = " "+TAG+":V PCLUTIL_2.10.00:V PCLNET_2.10.00:V PCLSERVICE-C_2.10.00:V";
					logFilter += " PCLUTIL_Cp21xxSerialDriver:V PCLUTIL_FtdiSerialDriver:V PCLUTIL_ProlificSerialDriver:V PCLUTIL_SerialInputOutputManager:V PCLUTIL_SerialPort:V PCLUTIL_CdcAcmSerialDriver:V PCL_FILE_SHARING:V PCLSERVICELIB_BitmapConvertor:V";
					logFilter+=" PCLTESTAPP:V PCL_FILE_SHARING_SAMPLE:V PCL_AUTO_TEST_APP:V SPICE:V";
					logFilter += " *:E";

					File logFile = new File(path,FILE_NAME);

					// "-f" writes to the log file, "-n 2" keeps two rotated files, and "-r" takes
					// MAX_FILE_LENGTH as the rotation size argument.
					List<String> command = new ArrayList<String>(Arrays.asList("logcat", "-f", logFile.getAbsolutePath(), "-n", "2", "-r", String.valueOf(MAX_FILE_LENGTH)));
					command.addAll(Arrays.asList(logFilter.trim().split("\\s+")));
					logcatProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					throw new SecurityException();
				}
			}
		}

		/**
		 * Kills the logcat process; a later startLogcat starts a new one.
		 */
		private void stopLogcat() {
			if (logcatProcess != null) {
				logcatProcess.destroy();
				logcatProcess = null;
			}
		}

		/**
		 * Opens in append mode, so entries from earlier runs are kept; without a path nothing
		 * opens and writes are skipped.
		 */
		private void openLogFile() {
			if (bufferedWriter == null && path != null) {
				try {
					File logFile = new File(path,FILE_NAME);
					if (!logFile.exists()) {
						logFile.createNewFile();
					}
					bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Rotate the log file once it exceeds MAX_FILE_LENGTH
		 */
		private void changeLogFile() {
			if (bufferedWriter != null && path != null) {
				File logFile = new File(path,FILE_NAME);
				// Rotation happens after the write that pushes the file past 1048576 bytes: the
				// current file becomes FILE_NAME_0, replacing any earlier copy, and a new empty
				// FILE_NAME is opened.
				if (logFile.length() > MAX_FILE_LENGTH) {
					try {
						bufferedWriter.close();
						File logFile0 = new File(path,FILE_NAME_0);
						logFile0.delete(); // if file exists it is deleted otherwise just nothing is done
						// The writer is reopened only if the rename succeeds.
						if (logFile.renameTo(logFile0)) {
							logFile = new File(path,FILE_NAME);
							logFile.createNewFile();
							bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Each entry is flushed at once. On an IOException the writer is closed and nulled, so the
		 * next task's openLogFile reopens the file. Messages shorter than four characters are
		 * left-padded by the %4s width.
		 */
		private void writeLogFile(String timeStamp,int level,String logMessageTag,String logMessage) {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.write(String.format("%1s %2s %3s %4s\r\n",timeStamp,getLevel(level),logMessageTag,logMessage));
					bufferedWriter.flush();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						bufferedWriter.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					bufferedWriter = null;
				}
			}
		}

		/**
		 * Nulls the writer only when close succeeds.
		 */
		private void closeLogFile() {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
					bufferedWriter = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
