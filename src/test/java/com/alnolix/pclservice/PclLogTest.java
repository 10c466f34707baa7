/*
 * Checks PclService's file logging under Robolectric. A LOGGER_HOME_DIR extra on the bind intent
 * points the log at a temporary folder. A log file above its size limit is rotated aside before
 * new entries are written. The debug-log and logcat switches read back what was set.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * The service's log: the file under LOGGER_HOME_DIR, its rotation, and the log switches.
 */
@RunWith(RobolectricTestRunner.class)
public class PclLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logFileIsWrittenAndRotatedPastItsSize() throws Exception {
        File log = new File(folder.getRoot(), "PclServiceLog.txt");
        File rotated = new File(folder.getRoot(), "PclServiceLog0.txt");
        try (RandomAccessFile full = new RandomAccessFile(log, "rw")) {
            // The file is one byte past 1 MiB, so at bind time it is over the limit and must be
            // moved, with its content, to PclServiceLog0.txt.
            full.setLength(1048577);
        }
        try (TestApp app = new TestApp()) {
            app.storeCompanion("00:03:81:11:22:33");
            PclService service = app.bind(app.bindIntent().putExtra("LOGGER_HOME_DIR", folder.getRoot().getAbsolutePath()));
            assertTrue(TestApp.await(() -> rotated.length() > 1048576));
            // An openPrinter call, a native-style message and a formatted d call must all reach
            // the fresh log file. The texts contain '%' to check that a percent sign, in the
            // message or in an argument, comes through as written.
            service.openPrinter(new byte[1]);
            PclService.PclLog.logMessage(Log.WARN, "TERM", "battery at 80% now".getBytes());
            PclService.PclLog.d("BAR", "%s", "discount 5% today");
            assertTrue(TestApp.await(() -> {
                try {
                    String text = new String(Files.readAllBytes(log.toPath()));
                    return text.contains("Java:openPrinter") && text.contains("battery at 80% now") && text.contains("discount 5% today");
                } catch (Exception e) {
                    return false;
                }
            }));
            // The new file stays below 1 MiB, which shows that writing restarted in an empty file.
            assertTrue(log.length() < 1048576);
        }
    }

    @Test
    public void debugLogAndLogcatSwitches() throws Exception {
        try (TestApp app = new TestApp()) {
            app.storeCompanion("00:03:81:11:22:33");
            PclService service = app.bind(app.bindIntent().putExtra("LOGGER_HOME_DIR", folder.getRoot().getAbsolutePath()));
            // These are the defaults after bind: debug log on, logcat off.
            assertTrue(service.isDebugLogEnabled());
            assertFalse(service.isLogCatSet());
            service.setLogCat(true);
            assertTrue(service.isLogCatSet());
            service.setLogCat(false);
            assertFalse(service.isLogCatSet());
            service.enableDebugLog(false);
            assertFalse(service.isDebugLogEnabled());
            service.enableDebugLog(true);
            assertTrue(service.isDebugLogEnabled());
        }
    }
}
