/*
 * Stand-in for the serial port library's SerialPort: it opens the device file for reading and
 * writing. The line settings (speed, flags) are left as the device has them.
 */
package android_serialport_api.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    /**
     * Ignores baudrate and flags here; the library's native open applies them.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite())
            throw new SecurityException("No read/write access to " + device);
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
