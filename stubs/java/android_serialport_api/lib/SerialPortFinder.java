/*
 * Stand-in for the serial port library's SerialPortFinder: it lists the device files of the
 * serial drivers that /proc/tty/drivers names.
 */
package android_serialport_api.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> devices = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // driver name, device root, major, minors, type
                String[] w = line.trim().split(" +");
                if (w.length < 5 || !w[w.length - 1].equals("serial"))
                    continue;
                File root = new File(w[1]);
                File[] files = root.getParentFile() == null ? null : root.getParentFile().listFiles();
                if (files == null)
                    continue;
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(w[1]))
                        devices.add(file.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            return new String[0];
        }
        return devices.toArray(new String[0]);
    }
}
