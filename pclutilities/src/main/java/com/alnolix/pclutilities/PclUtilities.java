/*
 * Finds payment terminals reachable over Bluetooth, USB, serial ports and UDP broadcast, and
 * records which one the application has chosen as its active companion. Each transport has a
 * listing method that builds Companion objects: bonded Bluetooth devices are filtered by address
 * prefix, and USB and serial devices are asked for their name with an "ATI" command. IP terminals
 * are collected from broadcast replies decoded by native code. Each Companion subclass's
 * activate() writes one identifier string to a single file in another package's private storage,
 * and the listing methods read it back to flag the matching companion as activated. Log flags, the
 * application context and the Bluetooth prefix list are static, so every instance shares them and
 * the most recent constructor call sets them.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import android_serialport_api.lib.SerialPort;
import android_serialport_api.lib.SerialPortFinder;

import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * PclUtilities
 * <p>
 * This class provides services commonly used when developing an application
 * controlling the Ingenico terminals by the mean of the PclService.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class PclUtilities {
    private static final String TAG = "PCLUTIL_2.10.00";

    static {
        // The native libraries load once, when the class is initialised, so they are in place
        // before any native method below is called. A missing library makes class initialisation
        // fail with UnsatisfiedLinkError.
        System.loadLibrary("tlvtree");
        System.loadLibrary("pcltools");
        System.loadLibrary("pcl_serial_port");
        System.loadLibrary("pclutilapi");
    }

    /**
     * Every level is gated by the static mLogEnabled flag. Only warnings and errors are also
     * appended to the log file, and only while logcat-only mode (mSetLogCat) is off.
     */
    private static class PclLog {
        /**
         * Send a VERBOSE log message.
         */
        public static void v(String tag, String msgFormat, Object... args) {
            if (mLogEnabled) {
                Log.v(tag, String.format(msgFormat, args));
            }
        }

        /**
         * Send a DEBUG log message.
         */
        public static void d(String tag, String msgFormat, Object... args) {
            if (mLogEnabled) {
                Log.d(tag, String.format(msgFormat, args));
            }
        }

        /**
         * Send an INFO log message.
         */
        public static void i(String tag, String msgFormat, Object... args) {
            if (mLogEnabled) {
                Log.i(tag, String.format(msgFormat, args));
            }
        }

        /**
         * Send a WARN log message.
         */
        public static void w(String tag, String msgFormat, Object... args) {
            if (mLogEnabled) {
                Log.w(tag, String.format(msgFormat, args));
                // When logcat-only mode is set, warnings go to logcat alone and the file is left
                // untouched.
                if (!mSetLogCat) logToFile(Log.WARN, tag, String.format(msgFormat, args));
            }
        }

        /**
         * Send an ERROR log message.
         */
        public static void e(String tag, String msgFormat, Object... args) {
            if (mLogEnabled) {
                Log.e(tag, String.format(msgFormat, args));
                if (!mSetLogCat) logToFile(Log.ERROR, tag, String.format(msgFormat, args));
            }
        }

        /**
         * Send a log message given as a byte array at the specified level.
         */
        public static void logMessage(int level, String tag, byte[] message) {
            // The bytes are decoded with the platform default charset. A level outside the five
            // Log constants falls back to verbose.
            switch (level) {
                case Log.VERBOSE:
                    v(tag, new String(message));
                    break;
                case Log.DEBUG:
                    d(tag, new String(message));
                    break;
                case Log.INFO:
                    i(tag, new String(message));
                    break;
                case Log.WARN:
                    w(tag, new String(message));
                    break;
                case Log.ERROR:
                    e(tag, new String(message));
                    break;
                default:
                    v(tag, new String(message));
                    break;
            }
        }

    }

    /**
     * This lock serialises the whole append, size check and rotation sequence in logToFile, so two
     * threads cannot rotate or write the same files at once.
     */
    private static Object mFileLock = new Object();

    /**
     * These log settings are static, so the logging constructor overwrites them for every
     * instance, including instances created earlier.
     */
    private static boolean mLogEnabled = true;

    private static boolean mSetLogCat = false;

    /**
     * When null, log files go to the application-specific external files directory; otherwise they
     * go to this folder.
     */
    private static String mLogPathFolder = null;

    /**
     * This is an instance method, but it writes a static flag, so the change applies to every
     * PclUtilities instance.
     */
    public void setLogCat(boolean yes) {
        mSetLogCat = yes;
    }

    public boolean getLogCatSet() {
        return mSetLogCat;
    }

    /**
     * The timestamp has month, day, hours, minutes, seconds and milliseconds, but no year.
     */
    private static String getDateTimeStamp() {
        Date dateNow = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        return df.format(dateNow);
    }

    /**
     * Maps an android.util.Log level to the three-letter code written in each file line; any other
     * value is written as "VRB".
     */
    private static String getLevel(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "VRB";
            case Log.DEBUG:
                return "DBG";
            case Log.INFO:
                return "INF";
            case Log.WARN:
                return "WRN";
            case Log.ERROR:
                return "ERR";
            default:
                return "VRB";
        }
    }

    /**
     * This context is static and each constructor replaces it, so file logging and companion
     * storage use the context of the latest instance.
     */
    private static Context mAppContext = null;
    /**
     * Appends one line and then keeps at most two generations of logs. After a write, if the live
     * file exceeds 1 MB, the backup is truncated and refilled with a copy of the live file, and
     * then the live file is truncated. For example, an append that brings the live file to
     * 1,048,600 bytes (above 1,048,576) moves its whole content to the backup file and leaves the
     * live file empty.
     */
    private static void logToFile(int level, String logMessageTag, String logMessage) {
        final long MAX_FILE_LENGTH = 1024 * 1024; //1MB max log file size
        final String FILE_NAME = "PclUtilitiesLog.txt";
        final String FILE_NAME_0 = "PclUtilitiesLog0.txt";
        BufferedWriter bwriter;
        PrintWriter pwriter;

        // Before any constructor has run there is no context to locate the files, so the message
        // is dropped without any error.
        if(mAppContext == null) {
            return;
        }

        synchronized (mFileLock) {
            try {
                String filePath = mAppContext.getExternalFilesDir(null) + "/" + FILE_NAME;
                String filePath_0 = mAppContext.getExternalFilesDir(null) + "/" + FILE_NAME_0;

                // A configured log folder takes precedence over the default external files
                // directory for both the live file and the backup file.
                if (mLogPathFolder != null) {
                    filePath = mLogPathFolder + "/" + FILE_NAME;
                    filePath_0 = mLogPathFolder + "/" + FILE_NAME_0;
                }

                File logFile = new File(filePath);
                // Both files are created in advance, so the later truncation and copy always have
                // a target.
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }

                File logFile0 = new File(filePath_0);
                if (!logFile0.exists()) {
                    logFile0.createNewFile();
                }

                // The FileWriter opens in append mode. Each line holds the timestamp, level code,
                // tag and message separated by spaces and ends with CRLF.
                bwriter = new BufferedWriter(new FileWriter(logFile, true));
                bwriter.write(String.format("%1s %2s %3s %4s\r\n", getDateTimeStamp(), getLevel(level ), logMessageTag, logMessage));
                bwriter.close();
                if (logFile.length() > MAX_FILE_LENGTH) {
                    // Opening a PrintWriter on a path truncates that file to zero length, which is
                    // how both the backup and the live file are emptied here.
                    pwriter = new PrintWriter(filePath_0);
                    pwriter.close();
                    copyFile(logFile, logFile0);
                    pwriter = new PrintWriter(filePath);
                    pwriter.close();

                }
            } catch (IOException ex) {
                // The failure is reported through Log.e directly rather than PclLog.e, because
                // PclLog.e would call logToFile again.
                Log.e(logMessageTag, "Unable to log exception to file: " + logMessageTag + " " + logMessage);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opening a FileOutputStream truncates the destination, and transferFrom then copies
     * source.size() bytes from position 0. The destination ends up as an exact copy of the source.
     * Both channels are closed in the finally block even when the transfer throws.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    private native boolean encodeBroadcastNetworkRequestC(byte[] message, byte[] result, int[] bytesReceived);

    /**
     * Native decoder for one discovery reply. It fills the caller's name and mac buffers up to the
     * given sizes and returns false when the packet cannot be decoded.
     */
    private native boolean decodeBroadcastNetworkResponseC(byte[] buf, int bufSize, byte[] name, int nameSize, byte[] mac, int macSize);

    /**
     * These name the package whose private storage holds the companion file, and the file inside
     * it. Every store and read of the active companion uses them.
     */
    private String mPackageName = null;
    private String mFileName = null;

    private UsbManager mUsbManager = null;

    private SerialPortFinder mSerialPortFinder = new SerialPortFinder();

    /**
     * This field is refreshed from BluetoothAdapter.getDefaultAdapter() on each
     * GetPairedCompanions call.
     */
    private BluetoothAdapter mBtAdapter;

    private static final String UTF_8 = "UTF-8";

    /**
     * The number of receive attempts in one discovery round. Each received, decodable datagram
     * counts as one attempt, and so does each timeout.
     */
    private static final int MAX_RCV_UDP_PACKET = 5;

    private static final int DISCOVER_SEND_PORT = 65004;

    /**
     * The local UDP port bound to receive discovery replies; DISCOVER_RCV_TIMEOUT is the wait, in
     * milliseconds, for each receive.
     */
    private static final int DISCOVER_RCV_PORT = 65003;

    private static final int DISCOVER_RCV_TIMEOUT = 500;

    /**
     * This static list holds Bluetooth address prefixes that are compared with startsWith. It is
     * never cleared: each constructor appends the default prefixes, and AddAuthorizedBTAddr
     * appends more.
     */
    private static List<String> btIdsTelium = new ArrayList<>();

    /**
     * The query sent to USB and serial devices. A reply is accepted only when it contains, and for
     * USB ends with, the sequence "\r\n\r\nOK\r\n".
     */
    private static final String ATI = "ATI\r";

    /**
     * This holds the last identifier read from the companion file, cached in the instance between
     * calls.
     */
    private String sbtAddressRead;

    /**
     * The base for all companion kinds: a display name plus an activation flag. Equality and
     * hashCode cover the owning PclUtilities instance, the flag and the name. Changing the flag
     * therefore changes the hash of an object that may already be in a HashSet.
     */
    public class Companion {
        protected String mName;
        protected boolean mActivated;

        // constructor
        protected Companion() {
            mActivated = false;
        }

        protected Companion(String name) {
            mName = name;
            mActivated = false;
        }

        // set Activate flag
        public void setActivated(boolean act) {
            mActivated = act;
        }

        // get name
        public String getName() {
            return mName;
        }

        // Is component activate
        public boolean isActivated() {
            return mActivated;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixing in the outer instance's hash means companions created by different
            // PclUtilities objects are never equal, even with the same name.
            result = prime * result + getOuterType().hashCode();
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            result = prime * result + (mActivated ? 1231 : 1237);
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Companion)) {
                return false;
            }
            Companion other = (Companion) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (mActivated != other.mActivated) {
                return false;
            }
            if (mName == null) {
                if (other.mName != null) {
                    return false;
                }
            } else if (!mName.equals(other.mName)) {
                return false;
            }
            return true;
        }

        private PclUtilities getOuterType() {
            return PclUtilities.this;
        }
    }

    /**
     * The name comes from BluetoothDevice.getName(), which Android may return as null. The
     * identifier this companion stores is the device's MAC address.
     */
    public class BluetoothCompanion extends Companion {
        private BluetoothDevice mBtDevice;

        // constructor
        protected BluetoothCompanion(BluetoothDevice btDevice) {
            super(btDevice.getName());
            mBtDevice = btDevice;
        }

        // get Bluetooth device
        public BluetoothDevice getBluetoothDevice() {
            return mBtDevice;
        }

        // Activate BT companion
        public boolean activate() {
            // The flag becomes true only when the identifier was written. If the write fails, the
            // current flag is returned unchanged, which can still be true after an earlier
            // setActivated(true).
            if (storeCompanion(mBtDevice.getAddress()))
                mActivated = true;
            return mActivated;
        }
    }

    /**
     * For USB the stored identifier is the companion name itself. detectTypeCompanion classifies
     * any stored string that matches no other format as USB.
     */
    public class UsbCompanion extends Companion {
        private UsbDevice mUsbDevice;

        // constructor
        public UsbCompanion(UsbDevice usbDevice, String name) {
            super(name);
            mUsbDevice = usbDevice;
        }

        // get USB device
        public UsbDevice getUsbDevice() {
            return mUsbDevice;
        }

        // Activate USB companion
        public boolean activate() {
            if (storeCompanion(mName))
                mActivated = true;
            return mActivated;
        }
    }

    /**
     * The stored identifier is the device path and the name joined by a space. For example,
     * "/dev/ttyS1" and "T1" give "/dev/ttyS1 T1", which detectTypeCompanion classifies as a serial
     * companion because it starts with "/dev/".
     */
    public class SerialPortCompanion extends Companion {
        private SerialPort mSpDevice;
        private String mDeviceName;

        // constructor
        protected SerialPortCompanion(SerialPort spDevice, String deviceName, String name) {
            super(name);
            mSpDevice = spDevice;
            mDeviceName = deviceName;
        }

        // get SerialPort device
        public SerialPort getSerialPortDevice() {
            return mSpDevice;
        }

        // get Serial port device name
        public String getDeviceName() {
            return mDeviceName;
        }

        // Activate Serial Port companion
        public boolean activate() {
            // toString() supplies the "path name" identifier, so the same string is compared with
            // the stored value in getSerialPortCompanion.
            if (storeCompanion(toString()))
                mActivated = true;
            return mActivated;
        }

        @Override
        public String toString() {
            return mDeviceName + " " + mName;
        }
    }

    /**
     * This is a terminal found by UDP discovery. Equality adds the IP, MAC and SSL values to the
     * base fields, so two replies from the same terminal collapse into one HashSet entry.
     */
    public class IpTerminal extends Companion {

        private String mac;
        private String ip;
        private int ssl;

        public IpTerminal(String name, String mac, String ip, int ssl) {
            super(name);
            // The MAC is lowercased only here, not in setMac. Because of this, identifiers built
            // by activate() and compared in getIPTerminals use lower-case hex. A null mac throws
            // NullPointerException at this point.
            this.mac = mac.toLowerCase();
            this.ip = ip;
            this.ssl = ssl;
        }

        // toString method
        @Override
        public String toString() {
            return "IpTerminal [name=" + mName + ", mac=" + mac + ", ip=" + ip + ", ssl="
                    + ssl + ", mActivated=" + mActivated + "]";
        }

        // Activate IpTerminal
        public boolean activate() {
            // The identifier has the form name_ip_mac_ssl. For example, name "T1", IP A, MAC M and
            // SSL 0 give "T1_A_M_0", which detectTypeCompanion recognises as IP by its three
            // underscores.
            if (storeCompanion(mName + "_" + ip + "_" + mac + "_" + ssl))
                mActivated = true;
            return mActivated;
        }

        // get MAC
        public String getMac() {
            return mac;
        }

        // set MAC
        public void setMac(String mac) {
            this.mac = mac;
        }

        // get IP
        public String getIp() {
            return ip;
        }

        // set IP
        public void setIp(String ip) {
            this.ip = ip;
        }

        // get SSL
        public int getSsl() {
            return ssl;
        }

        // Set SSL
        public void setSsl(int ssl) {
            this.ssl = ssl;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            // super.hashCode() already covers the outer instance, the flag and the name; the IP,
            // MAC and SSL values are layered on top of it.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((ip == null) ? 0 : ip.hashCode());
            result = prime * result + ((mac == null) ? 0 : mac.hashCode());
            result = prime * result + ssl;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // super.equals first requires a Companion with the same outer instance, flag and name;
            // only then are the IP-specific fields compared.
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof IpTerminal)) {
                return false;
            }
            IpTerminal other = (IpTerminal) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (ip == null) {
                if (other.ip != null) {
                    return false;
                }
            } else if (!ip.equals(other.ip)) {
                return false;
            }
            if (mac == null) {
                if (other.mac != null) {
                    return false;
                }
            } else if (!mac.equals(other.mac)) {
                return false;
            }
            if (ssl != other.ssl) {
                return false;
            }
            return true;
        }

        private PclUtilities getOuterType() {
            return PclUtilities.this;
        }
    }

    /**
     * Listens for discovery replies on the receive port and waits up to 500 ms per receive. It
     * stops after five attempts, so a round with no replies takes about 2.5 seconds. A packet that
     * fails to decode skips the counter increment and does not use up an attempt. Whatever
     * terminals were collected are returned, even after an error.
     */
    private Set<IpTerminal> retrieveIpTerminals() {
        Set<IpTerminal> terminals = new HashSet<>();
        boolean ret = false;
        byte[] name;
        byte[] mac;
        // A datagram longer than 512 bytes is truncated to the buffer size by
        // DatagramSocket.receive.
        byte[] buf = new byte[512];

        DatagramSocket socketReceive = null;
        DatagramPacket packetReceive = new DatagramPacket(buf, buf.length);
        try {
            socketReceive = new DatagramSocket(DISCOVER_RCV_PORT);
            socketReceive.setSoTimeout(DISCOVER_RCV_TIMEOUT);
            int counterReceiveUdpPacket = 0;
            while (counterReceiveUdpPacket < MAX_RCV_UDP_PACKET) {
                try {
                    socketReceive.receive(packetReceive);
                } catch (IOException e) {
                    // A receive timeout arrives as SocketTimeoutException, which is an
                    // IOException, and it uses up one of the five attempts.
                    PclLog.d(TAG, "Socket receive timeout: no udp packet received");
                    counterReceiveUdpPacket++;
                    continue;
                }
                // Fresh buffers for each packet keep bytes from a previous, longer name out of the
                // current one.
                name = new byte[128];
                mac = new byte[6];
                ret = decodeBroadcastNetworkResponse(packetReceive.getData(), packetReceive.getLength(), name, name.length, mac,
                        mac.length);
                if (!ret) {
                    PclLog.e(TAG, "Unable to decode TLV_Tree in udp packet received");
                    continue;
                }
                // trim() removes characters up to U+0020, which includes the zero padding left in
                // the 128-byte name buffer. substring(1) drops the leading "/" that
                // InetAddress.toString() puts before the literal address. SSL starts at 0 for
                // every discovered terminal.
                IpTerminal currentTerminal = new IpTerminal(new String(name, UTF_8).trim(),
                        this.byteArrayToStringMacAddress(mac), packetReceive.getAddress().toString().substring(1), 0);
                // contains() uses IpTerminal.equals, so a repeated reply from the same terminal
                // still uses up an attempt but adds no second entry.
                if (!terminals.contains(currentTerminal)) {
                    terminals.add(currentTerminal);
                    PclLog.d(TAG, "Terminal=%s", currentTerminal);
                }
                counterReceiveUdpPacket++;
            }
        } catch (Exception e) {
            // Only a SocketException is logged. Any other exception ends discovery without a log
            // line, and the set gathered so far is still returned.
            if (e instanceof SocketException) {
                PclLog.e(TAG, "Unable to create the socket to receive udp packet from telium terminals" + e.getMessage());
            }
        } finally {
            if (socketReceive != null) {
                socketReceive.close();
            }
        }
        return terminals;
    }

    /**
     * Each byte is written as two upper-case hex digits followed by a colon, and the last colon is
     * removed. For example, bytes 0x0A and 0xFF give "0A:FF". The formatter treats a negative byte
     * as unsigned, so -1 also gives "FF".
     */
    private String byteArrayToStringMacAddress(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(String.format("%02X:", b));
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private boolean encodeBroadcastNetworkRequest(byte[] message, byte[] result, int[] bytesReceived) {
        return this.encodeBroadcastNetworkRequestC(message, result, bytesReceived);
    }

    private boolean decodeBroadcastNetworkResponse(byte[] buf, int bufSize, byte[] name, int nameSize, byte[] mac, int macSize) {
        return this.decodeBroadcastNetworkResponseC(buf, bufSize, name, nameSize, mac, macSize);
    }

    /**
     * Only a prefix of exactly three hex octets, such as "AB:CD:EF" in either case, passes,
     * because Pattern.matches requires the whole string to match. An accepted prefix goes into the
     * static list and affects every instance.
     */
    public boolean AddAuthorizedBTAddr(String pAddr) {

        String regexBtAddress = "[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}";
        boolean isValid = Pattern.matches(regexBtAddress, pAddr);
        if (isValid) {
            btIdsTelium.add(pAddr);
            return true;
        }
        return false;
    }


    public boolean AddAuthorizedVidPid(int vid, int pid) {
        // The vendor and product pair is handed to the USB serial driver class; what that
        // registration changes is up to that class.
        return Cp21xxSerialDriver.AddAuthorizedVidPid(vid, pid);
    }

    // Constructor
    public PclUtilities(Context appContext, String packageName, String fileName) {
        // The context is static and is replaced for all instances, while the package and file
        // names naming the companion store belong to this instance. Each call appends the default
        // prefixes to the shared list again.
        mAppContext = appContext;
        mPackageName = packageName;
        mFileName = fileName;

        mUsbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);
        btIdsTelium.add("00:03:81");
        btIdsTelium.add("54:7F:54");
        btIdsTelium.add("00:7F:54");
        btIdsTelium.add("54:E1:40");
        btIdsTelium.add("00:1D:FA");
        btIdsTelium.add("B4:00:16");
        btIdsTelium.add("38:EF:E3");
    }

    // Constructor with Log parameter
    public PclUtilities(Context appContext, String packageName, String fileName, boolean logEnabled, boolean logcat, String logpath) {
        mAppContext = appContext;
        mPackageName = packageName;
        mFileName = fileName;

        mUsbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);

        // Unlike the three-argument constructor, this one also resets the static log settings for
        // all instances. A null logpath keeps logging in the default external files directory.
        mLogEnabled = logEnabled;
        mSetLogCat = logcat;
        mLogPathFolder = logpath;
        btIdsTelium.add("00:03:81");
        btIdsTelium.add("54:7F:54");
        btIdsTelium.add("00:7F:54");
        btIdsTelium.add("54:E1:40");
        btIdsTelium.add("00:1D:FA");
        btIdsTelium.add("B4:00:16");
        btIdsTelium.add("38:EF:E3");
    }


    /**
     * @return a set of BluetoothCompanion that represents all the supported and
     * pared Ingenico terminals.
     */
    public Set<BluetoothCompanion> GetPairedCompanions() {
        // Returns null rather than an empty set when there is no adapter or it is disabled. The
        // stored identifier is read once and compared by exact string equality with each bonded
        // device's address. Only devices whose address starts with one of the listed prefixes are
        // included.
        PclLog.d(TAG, "GetPairedCompanions");
        Set<BluetoothCompanion> btCompanions = new HashSet<BluetoothCompanion>();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Returns null, not an empty set, when Bluetooth is missing or disabled.
        if (mBtAdapter == null) return null;
        if (!mBtAdapter.isEnabled()) return null;

        sbtAddressRead = getStoredCompanion();

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                for (String id : btIdsTelium) {
                    if (device.getAddress().startsWith(id)) {
                        // The companion is built and added once for each prefix the address starts
                        // with. The HashSet keeps one of the resulting equal objects.
                        BluetoothCompanion btComp = new BluetoothCompanion(device);
                        if (sbtAddressRead != null) {
                            if (device.getAddress().equals(sbtAddressRead)) {
                                btComp.setActivated(true);
                            }
                        }
                        btCompanions.add(btComp);
                    }
                }
            }
        }
        return btCompanions;
    }

    /**
     * Tells if a specified Bluetooth device is an Ingenico terminal based on it's address.
     *
     * @param btAddr is the address of the Bluetooth device to test
     * @return true if the Bluetooth device is an Ingenico terminal, false otherwise
     */
    public static boolean isIngenicoBtDevice(String btAddr) {
        PclLog.d(TAG, "isIngenicoBtDevice: " + btAddr);

        for (String id : btIdsTelium) {
            if (btAddr.startsWith(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers an Bluetooth Ingenico companion as the default companion to use, meaning that
     * every communication will go through that specific companion.
     *
     * @param sBtAddress is the Bluetooth MAC address of the companion to register as
     *                   the default device
     * @return 0 if operation is successful or 1 if not
     */
    public int ActivateCompanion(String sBtAddress) {
        // The set is rebuilt, which rereads storage, and the address is compared case-sensitively.
        // The method returns 1 when Bluetooth is unavailable, when no bonded companion has that
        // address, or when storing it fails.
        PclLog.d(TAG, "ActivateCompanion: " + sBtAddress);

        int ret = 1;

        Set<BluetoothCompanion> btCompanions = GetPairedCompanions();
        if (btCompanions == null)
            return ret;
        for (BluetoothCompanion comp : btCompanions) {
            if (comp.mBtDevice.getAddress().equals(sBtAddress)) {
                if (comp.activate())
                    return 0;
                else
                    return 1;
            }
        }
        return ret;
    }

    // Store the selected companion identifier in a file
    private boolean storeCompanion(String strAddress) {
        try {
            // Any exception ends the store and makes it return false, including a package name
            // that createPackageContext cannot resolve.
            PclLog.d(TAG, "storeCompanion: " + mPackageName + " " + mFileName);
            // The file lives in mPackageName's private storage, opened through
            // createPackageContext. MODE_PRIVATE truncates the file, so only the latest companion
            // identifier is kept.
            FileOutputStream fOut = mAppContext.createPackageContext(mPackageName, 0).openFileOutput(
                    mFileName, Context.MODE_PRIVATE);
            // The identifier is written with the platform default charset, with no newline or
            // terminator after it.
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(strAddress);
            osw.flush();
            osw.close();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            PclLog.w(TAG, "IOException : " + e);
            return false;
        }
        return true;
    }

    // Read the activated companion identifier previously stored in the file of package mPackageName
    private String getStoredCompanion() {
        // Never returns null: a missing file, an empty file or any error gives "". A single read
        // of at most 128 characters is taken, so a longer identifier comes back cut to what that
        // read returned.
        PclLog.d(TAG, "getStoreCompanion: " + mPackageName + " " + mFileName);
        char[] storedComp = new char[128];
        String sBtAddress;

        try {
            FileInputStream fIn = mAppContext.createPackageContext(mPackageName, 0).openFileInput(
                    mFileName);
            InputStreamReader isr = new InputStreamReader(fIn);
            int read = isr.read(storedComp);
            // read() returns -1 for an empty file, which leads to the empty-string branch.
            if (read > 0) {
                sBtAddress = new String(storedComp).substring(0, read);
            } else {
                sBtAddress = "";
            }
            fIn.close();
        } catch (Exception e) {
            e.printStackTrace();
            sBtAddress = "";
        }
        PclLog.d(TAG, "getStoreCompanion: %s", sBtAddress);
        return sBtAddress;
    }

    /**
     * @return a set of UsbDevice that represents all the supported and
     * available USB Ingenico terminals.
     */
    public Set<UsbDevice> getUsbDevices() {
        // Returns null when no UsbManager is available. Otherwise it returns a set, possibly
        // empty, of devices that have a probed serial driver and one of the accepted vendor IDs.
        // Only this listing is built; the devices are not opened or queried.
        PclLog.d(TAG, "getUsbDevices");
        if (mUsbManager != null) {
            Set<UsbDevice> usbDevices = new HashSet<UsbDevice>();

            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
            if (!availableDrivers.isEmpty()) {
                for (UsbSerialDriver driver : availableDrivers) {
                    List<UsbSerialPort> ports = driver.getPorts();
                    for (UsbSerialPort port : ports) {
                        UsbDevice device = port.getDriver().getDevice();
                        if (isIngenicoUsbDevice(device)) {
                            usbDevices.add(device);
                        }
                    }
                }
            }
            return usbDevices;
        }
        return null;
    }

    public Set<String> getSerialPortDevices() {
        // Lists every device path the serial port finder reports, without filtering or probing
        // them, and returns an empty set when there are none.
        PclLog.d(TAG, "getSerialPortDevices: start search");

        Set<String> serialDevices = new HashSet<String>();

        String[] entryValues = mSerialPortFinder.getAllDevicesPath();
        if ((entryValues != null) && (entryValues.length > 0)) {
            PclLog.d(TAG, "getAllDevicesPath " + entryValues.length + " devices found");
            for (String filePath : entryValues) {
                serialDevices.add(filePath);
            }
        } else {
            PclLog.e(TAG, "No SerialDevice found : ");
        }
        return serialDevices;
    }


    public SerialPortCompanion getSerialPortCompanion(String device) {
        // Opens the path at 115200 baud with flags 0 and probes it with "ATI". On success the
        // returned companion owns the still-open port and the caller must close it. The companion
        // is flagged active when its "path name" string equals the stored identifier. Open errors
        // are logged and give null.
        PclLog.d(TAG, "getSerialPortCompanion from " + device);
        SerialPort serialPort;

        String storedCompanion = getStoredCompanion();

        SerialPortCompanion serialCompanion = null;
        try {
            File deviceFile = new File(device);

            serialPort = new SerialPort(deviceFile, 115200, 0);

            serialCompanion = detectIngenicoDevice(serialPort, device);
            // A companion keeps its port open; a device that did not answer has it closed.
            if (serialCompanion == null)
                serialPort.close();

            if ((serialCompanion != null) && (storedCompanion != null)) {
                if (serialCompanion.toString().equals(storedCompanion)) {
                    PclLog.d(TAG, "%s is Activate", storedCompanion);
                    serialCompanion.setActivated(true);
                }
            }
        } catch (SecurityException e) {
            PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
        } catch (IOException e) {
            PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
        } catch (InvalidParameterException e) {
            PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
        }

        return serialCompanion;
    }

    /**
     * Opens the port only to build a companion under the caller's name; no "ATI" probe is sent. It
     * stores "device name" as the active identifier and closes the port on every path once it has
     * been opened. It returns 0 only when the identifier was written.
     */
    public int activateSerialPortCompanion(String device, String name) {

        PclLog.d(TAG, "activateSerialPortCompanion %s, %s", device, name);
        SerialPort serialPort;
        SerialPortCompanion comp = null;

        try {
            File deviceFile = new File(device);

            serialPort = new SerialPort(deviceFile, 115200, 0);

            comp = new SerialPortCompanion(serialPort, device, name);
            comp.setActivated(true);

        } catch (SecurityException e) {
            PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
        } catch (IOException e) {
            PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
        } catch (InvalidParameterException e) {
            PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
        }

        if (comp != null) {
            if (comp.getName().equals(name)) {
                if (comp.activate()) {
                    PclLog.d(TAG, "activateSerialPortCompanion %s SUCCESS", name);
                    comp.getSerialPortDevice().close();
                    return 0;
                } else {
                    PclLog.e(TAG, "activateSerialPortCompanion device %s activate error ", name);
                    comp.getSerialPortDevice().close();
                }
            } else {
                comp.getSerialPortDevice().close();
            }
        } else {
            PclLog.e(TAG, "activateSerialPortCompanion device %s error ", name);
        }
        return 1;
    }


    /**
     * Sends "ATI" and collects the reply in read tasks, each limited to one second. Collection
     * stops when a read times out, which throws TimeoutException into the catch block, or when a
     * read returns nothing. The reply therefore ends after one second of silence. The port stays
     * open for the caller in every case.
     */
    private SerialPortCompanion detectIngenicoDevice(SerialPort pDevice, String fileDevice) {
        SerialPortCompanion retCompanion = null;
        int totalRead = 0;
        String szAnswer = "";

        PclLog.d(TAG, "detectIngenicoDevice " + fileDevice);

        // This single-thread executor is shut down at the end of this call. The read task waits for
        // bytes before it reads, so a task still pending then ends without taking any.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        final InputStream fIStream = pDevice.getInputStream();
        final OutputStream fOStream = pDevice.getOutputStream();
        final byte[] tmpByte = new byte[64];

        final Callable<Integer> readTask = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Polling available() with short sleeps, instead of a blocking read, lets
                // shutdownNow interrupt a pending task during its sleep.
                while (fIStream.available() == 0)
                    Thread.sleep(10);
                // Up to 64 bytes go into the shared buffer. Only one task is in flight at a time,
                // because the next submit comes after future.get returns.
                return fIStream.read(tmpByte);
            }
        };

        try {
            PclLog.d(TAG, "Write... " );
            fOStream.write(ATI.getBytes());
            fOStream.flush();

            PclLog.d(TAG, "Read... ");

            int read;
            do {
                Future<Integer> future = executor.submit(readTask);
                read = future.get(1000, TimeUnit.MILLISECONDS);

                if (read > 0) {
                    // The bytes are decoded with the platform default charset and appended to the
                    // reply string.
                    szAnswer = szAnswer.concat(new String(tmpByte, 0, read));
                    totalRead += read;

                    PclLog.d(TAG, "Receive %d bytes : %s", szAnswer.length(), szAnswer);
                }

            } while (read > 0);

        } catch (Exception e) {
            PclLog.d(TAG, "Read name error : " + e.getMessage());
        }
        executor.shutdownNow();

        // The name runs from the first letter or digit up to the next CR or LF. For example, the
        // reply "\r\nT1\r\n\r\nOK\r\n" is 14 characters: firstChar stops at 2, lastChar at 4, and
        // the name is "T1".
        if ((totalRead > 10) && (szAnswer.contains("\r\n\r\nOK\r\n"))) {
            PclLog.d(TAG, "extract name in %s", szAnswer);

            int firstChar = 0;

            while ((firstChar < totalRead) && !Character.isLetterOrDigit(szAnswer.charAt(firstChar)))
                firstChar++;

            int lastChar = firstChar;

            while (lastChar < totalRead) {
                if ((szAnswer.charAt(lastChar) == '\r') || (szAnswer.charAt(lastChar) == '\n'))
                    break;

                lastChar++;
            }

            String strName = szAnswer.substring(firstChar, lastChar);
            retCompanion = new SerialPortCompanion(pDevice, fileDevice, strName);
            PclLog.d(TAG, "Serial Name = [%s]", strName);
        }
        return retCompanion;
    }

    /**
     * @return a set of IpTerminal that represents all the supported and
     * available IP Ingenico terminals.
     */
    public Set<IpTerminal> getIPTerminals() {
        // Runs a full UDP discovery round, then flags the terminal whose identifier, with SSL 0 or
        // 1, equals the stored one. getMac() returns the lowercased MAC, which is the same form
        // activate() wrote.
        PclLog.d(TAG, "getIPTerminals");

        Set<IpTerminal> ipTerminals = this.retrieveIpTerminals();

        if (ipTerminals.size() > 0) {
            sbtAddressRead = getStoredCompanion();
            if (!sbtAddressRead.isEmpty() && sbtAddressRead != null) {
                for (IpTerminal terminal : ipTerminals) {
                    if (sbtAddressRead.equals(terminal.getName() + "_" + terminal.getIp() + "_" + terminal.getMac() + "_0") ||
                            sbtAddressRead.equals(terminal.getName() + "_" + terminal.getIp() + "_" + terminal.getMac() + "_1")) {
                        terminal.setActivated(true);
                    }
                }
            }
            // Rebuilt, as the activation is part of each terminal's hash.
            return new HashSet<IpTerminal>(ipTerminals);
        } else {
            return new HashSet<IpTerminal>();
        }
    }

    /**
     * Registers an IP address and a MAC address as the default companion to use, meaning that
     * every communication will go through that specific companion.
     *
     * @param terminal is the IpTerminal to register as default device
     * @return 0 if operation is successful or 1 if not
     */
    public int activateIpTerminal(IpTerminal terminal) {
        PclLog.d(TAG, "activateIpTerminal");
        // Only the identifier is written; the terminal is not contacted. The argument must be
        // non-null.
        if (terminal.activate()) return 0;
        return 1;
    }

    /**
     * Detects the specified USB device as an Ingenico terminal and returns the UsbCompanion which
     * represents it
     *
     * @param device is the DeviceUsb to test (should be obtained by a call to getUsbDevices())
     * @return the corresponding USB device if the testing device is a valid USB device or null
     * if the query can't be done or if the USB device can't be identified as an Ingenico device
     */
    public UsbCompanion getUsbCompanion(UsbDevice device) {
        // Opens and queries the device with "ATI", which needs USB permission. A queried name
        // equal to the stored identifier flags the companion active. A device that is not accepted
        // by vendor ID gives null.
        PclLog.d(TAG, "getUsbCompanion");
        if (isIngenicoUsbDevice(device)) {
            UsbCompanion comp;
            String storedCompanion = getStoredCompanion();
            comp = detectIngenicoDevice(device);

            if (comp != null) {
                if (storedCompanion != null)
                    if (comp.getName().equals(storedCompanion)) {
                        comp.setActivated(true);
                    }
            } else {
                // When the ATI query fails, the stored identifier is reused as long as one is stored
                // and it is not a BT, IP or serial format.
                if ((storedCompanion != null) && !storedCompanion.isEmpty()) {
                    if (detectTypeCompanion(storedCompanion) == CompanionType.COMP_USB) {
                        comp = new UsbCompanion(device, storedCompanion);
                        comp.setActivated(true);
                    }
                }
            }
            return comp;
        } else
            return null;
    }

    /**
     * Queries the specified USB device and returns the UsbCompanion which
     * represents it. The USB permission must have been granted (UsbManager.requestPermission)
     * before calling this function.
     *
     * @param device is the DeviceUsb to test (should be obtained by a call to getUsbDevices())
     * @return the corresponding USB device if the testing device is a valid USB device or null
     * if the query can't be done or if the USB device can't be identified as an Ingenico device
     */
    public UsbCompanion getConnectedUsbCompanion(UsbDevice device) {
        // Same query and match as getUsbCompanion, but without the stored-name fallback, so a
        // failed query gives null.
        PclLog.d(TAG, "getConnectedUsbCompanion");
        if (isIngenicoUsbDevice(device)) {
            UsbCompanion comp;
            String storedCompanion = getStoredCompanion();
            comp = detectIngenicoDevice(device);
            if (comp != null) {
                if (storedCompanion != null)
                    if (comp.getName().equals(storedCompanion)) {
                        comp.setActivated(true);
                    }
            }
            return comp;
        } else
            return null;
    }

    /**
     * @return a set of UsbCompanion that represents all the supported and
     * available USB Ingenico terminals.
     */
    public Set<UsbCompanion> getUsbCompanions() {
        PclLog.d(TAG, "getUsbCompanions");
        // Returns null below API level 12 or without a UsbManager. Each serial port of each probed
        // driver is opened and queried in turn, so a device exposing several ports is queried once
        // per port.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) && (mUsbManager != null)) {
            boolean added = false;
            Set<UsbCompanion> usbCompanions = new HashSet<UsbCompanion>();
            String storedCompanion = getStoredCompanion();

            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
            if (!availableDrivers.isEmpty()) {
                for (UsbSerialDriver driver : availableDrivers) {
                    List<UsbSerialPort> ports = driver.getPorts();
                    for (UsbSerialPort port : ports) {
                        UsbDevice device = port.getDriver().getDevice();
                        if (isIngenicoUsbDevice(device)) {
                            UsbCompanion comp = detectIngenicoDevice(device);
                            if (comp != null) {
                                // Once one companion has been flagged, later companions with the
                                // same queried name are added unflagged.
                                if (!added) {
                                    if (storedCompanion != null) {
                                        if (comp.getName().equals(storedCompanion)) {
                                            added = true;
                                            comp.setActivated(true);
                                        }
                                    }
                                }
                                usbCompanions.add(comp);
                            } else {
                                // At most one companion gets marked active. If detection fails for
                                // a device and no match has been found yet, that device is
                                // presumed to be the stored companion and is given the stored
                                // name, when one of USB form is stored (getStoredCompanion returns
                                // "" when none is).
                                if (!added) {
                                    if ((storedCompanion != null) && !storedCompanion.isEmpty() && (detectTypeCompanion(storedCompanion) == CompanionType.COMP_USB)) {
                                        added = true;
                                        comp = new UsbCompanion(device, storedCompanion);
                                        comp.setActivated(true);
                                        usbCompanions.add(comp);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return usbCompanions;
        }
        return null;
    }

    /**
     * Registers an USB Ingenico companion as the default companion to use, meaning that
     * every communication will go through that specific companion.
     *
     * @param name is the name of the USB companion
     * @return 0 if operation is successful or 1 if not
     */
    public int activateUsbCompanion(String name) {
        // The list is rebuilt, which opens and queries every accepted device. The first name match
        // in HashSet iteration order is the one stored, and the method returns 1 when none matches
        // or the write fails.
        PclLog.d(TAG, "activateUsbCompanion name");
        Set<UsbCompanion> usbCompanions = getUsbCompanions();
        for (UsbCompanion comp : usbCompanions) {
            if (comp.getName().equals(name)) {
                if (comp.activate()) return 0;
                else return 1;
            }
        }
        return 1;
    }

    /**
     * @return the String which represents the activated companion as defined
     * in the activate() methods of the BluetoothCompanion or UsbCompanion classes.
     */
    public String getActivatedCompanion() {
        // The value is the raw stored string, or "" when none is stored. Its form depends on how
        // it was activated: a Bluetooth address, a USB name, "path name" for serial, or
        // name_ip_mac_ssl for IP.
        return getStoredCompanion();
    }

    /**
     * Tells if a specified USB device is an Ingenico terminal or not
     *
     * @param device represents the device to be tested (obtained by a call to getUsbDevices())
     * @return true if the device's VendorId is 0x079B or 0x0B00, false otherwise
     */
    public static boolean isIngenicoUsbDevice(UsbDevice device) {
        // Only the vendor ID is checked, so the product is not examined. The device must be
        // non-null.
        PclLog.d(TAG, "isIngenicoUsbDevice");

        if ( (device.getVendorId() == 0x079B)  || (device.getVendorId() == 0x0b00))
            return true;
        return false;
    }

    /**
     * Retrieves the UsbSerialPort associated to the specified UsbDevice
     *
     * @param device is the UsbDevice
     * @return the UsbSerialPort corresponding tothe UsbDevice
     */
    public UsbSerialPort getUsbSerialPort(UsbDevice device) {
        PclLog.d(TAG, "getUsbSerialPort");
        // Returns the first non-null port of the driver the default prober matches to the device,
        // or null when no driver matches.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver != null) {
            List<UsbSerialPort> ports = driver.getPorts();
            for (UsbSerialPort port : ports) {
                if (port != null)
                    return port;
            }
        }
        return null;
    }

    /**
     * Needs USB permission and returns null without it. Stale input is drained first: one 10 ms
     * read and, if that returned data, further 1100 ms reads until one is empty or 256 bytes have
     * arrived; the hardware buffers are then purged. The port is closed in finally and the
     * connection after it, so nothing stays open.
     */
    private UsbCompanion detectIngenicoDevice(UsbDevice device) {
        PclLog.d(TAG, "detectIngenicoDevice");
        UsbCompanion retCompanion = null;
        UsbDeviceConnection connection;
        UsbSerialPort port;
        String szAnswer;
        int totalRead = 0;
        int read = 0;
        int written = 0;

        if (device == null) return null;
        if (!mUsbManager.hasPermission(device)) return null;
        connection = mUsbManager.openDevice(device);
        byte[] buffer = new byte[64];

        szAnswer = "";

        if (connection != null) {
            port = getUsbSerialPort(device);
            if (port != null) {
                try {
                    port.open(connection);
                    PclLog.i(TAG, "detectIngenicoDevice: Purge buffers");
                    read = port.read(buffer, 10);
                    totalRead += read;
                    if (read > 0) {
                        do {
                            read = port.read(buffer, 1100);
                            totalRead += read;
                        } while ((read > 0) && (totalRead < 256));
                    }
                    port.purgeHwBuffers(true, true);

                    written = port.write(ATI.getBytes(), 1000);
                    totalRead = 0;
                    // Collection stops on the "\r\n\r\nOK\r\n" terminator, once 256 bytes are
                    // gathered, or when a read returns no bytes within 1000 ms.
                    do {
                        read = port.read(buffer, 1000);
                        if (read == 0) break;
                        szAnswer = szAnswer.concat(new String(buffer, 0, read));
                        totalRead += read;
                    } while (!szAnswer.endsWith("\r\n\r\nOK\r\n") && totalRead < 256);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (StringIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        port.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connection.close();
        }

        // The name lies between the leading CRLF and the eight-character terminator. For example,
        // "\r\nT1\r\n\r\nOK\r\n" has totalRead 14, so substring(2, 6) gives "T1".
        if ((totalRead > 10) && szAnswer.startsWith("\r\n") && (szAnswer.endsWith("\r\n\r\nOK\r\n"))) {
            String szName = szAnswer.substring(2, totalRead - 8);
            retCompanion = new UsbCompanion(device, szName);
        }
        return retCompanion;
    }

    /**
     * These are the kinds of companion a stored identifier string can describe.
     */
    private static enum CompanionType {
        COMP_BT, COMP_USB, COMP_IP, COMP_RS232;
    }

    /**
     * The checks run in order and the first match wins. A full six-octet address is Bluetooth; any
     * string with at least three underscores is IP; a "/dev/" prefix is serial; everything else is
     * USB. So "/dev/ttyS1 T1" is serial, "T1_A_M_0" is IP and "T1" is USB, while a serial name
     * containing three underscores would be classed as IP.
     */
    private CompanionType detectTypeCompanion(String comp) {
        PclLog.d(TAG, "detectTypeCompanion");
        CompanionType ret = CompanionType.COMP_USB;
        // Check if comp is a BT Device
        if (comp.matches("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$")) {
            ret = CompanionType.COMP_BT;
        }
        // Check if info is IP complete, format is <name>_<IP>_<MAC>_<SSL>
        else if (comp.matches("(.*)_(.*)_(.*)_(.*)")) {
            ret = CompanionType.COMP_IP;
        }
        // Serial port device path
        else if (comp.startsWith("/dev/")) {
            ret = CompanionType.COMP_RS232;
        }
        return ret;
    }
}
