/*
 * Drives PclService through TestApp under Robolectric and checks the link's life cycle. With a
 * stored companion, bind starts the native side and BluetoothService; without one, the service
 * waits until a companion is stored. connectPcl, disconnectPcl, stopPcl and destroy move it
 * between running and stopped states, as seen through serverStatus and the started or stopped
 * services.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start, bind and the state of the link: connectPcl, disconnectPcl, stopPcl and onDestroy.
 */
@RunWith(RobolectricTestRunner.class)
public class PclServiceTest {

    @Test
    public void bindWithStoredCompanionStartsLinkAndNativeSide() throws Exception {
        try (TestApp app = new TestApp()) {
            app.storeCompanion("00:03:81:11:22:33");
            PclService service = app.bind();
            byte[] status = new byte[1];
            assertTrue(service.serverStatus(status));
            // serverStatus writes a status byte into the array, and 0 is expected right after
            // bind.
            assertEquals(0, status[0]);
            assertNotNull("BluetoothService started", app.startLink());
        }
    }

    @Test
    public void fromAndroid8OnTheServiceRunsInTheForeground() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field patched by reflection to Android 8 and restored in finally, so
        // other tests keep the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try (TestApp app = new TestApp()) {
            app.bind();
            assertNotNull(shadowOf(app.pclController.get()).getLastForegroundNotification());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void bindWithoutCompanionWaitsUntilOneIsStored() throws Exception {
        try (TestApp app = new TestApp()) {
            PclService service = app.bind();
            assertFalse(service.serverStatus(new byte[1]));
            assertFalse(service.openPrinter(new byte[1]));
            // Without a companion, bind must not start any other service.
            assertNull(shadowOf(app.app).peekNextStartedService());

            app.storeCompanion("00:03:81:11:22:33");
            // A companion stored later is picked up without rebinding; await polls until
            // serverStatus turns true.
            assertTrue(TestApp.await(() -> service.serverStatus(new byte[1])));
            assertNotNull(app.startLink());
        }
    }

    @Test
    public void disconnectStopsLinkAndConnectStartsItAgain() throws Exception {
        try (TestApp app = new TestApp()) {
            app.storeCompanion("00:03:81:11:22:33");
            PclService service = app.bind();
            app.startLink();

            // These are the state rules. connectPcl fails while connected, and disconnectPcl
            // succeeds once and stops BluetoothService. A second disconnect fails, and connectPcl
            // then restarts both sides.
            assertFalse("connect only from the stopped state", service.connectPcl());
            assertTrue(service.disconnectPcl());
            assertEquals(BluetoothService.class.getName(), shadowOf(app.app).getNextStoppedService().getComponent().getClassName());
            assertFalse(service.serverStatus(new byte[1]));
            assertFalse(service.disconnectPcl());

            assertTrue(service.connectPcl());
            assertTrue(service.serverStatus(new byte[1]));
            assertNotNull(app.startLink());
        }
    }

    @Test
    public void stopPclStopsTerminalSideUntilReconnected() throws Exception {
        try (TestApp app = new TestApp()) {
            app.storeCompanion("00:03:81:11:22:33");
            PclService service = app.bind();
            // stopPcl halts the native side but leaves a state from which disconnectPcl still
            // succeeds and connectPcl restarts it.
            assertTrue(service.stopPcl());
            assertFalse(service.serverStatus(new byte[1]));
            assertTrue(service.disconnectPcl());
            assertTrue(service.connectPcl());
            assertTrue(service.serverStatus(new byte[1]));
        }
    }

    @Test
    public void destroyStopsLinkServiceAndNativeSide() throws Exception {
        TestApp app = new TestApp();
        app.storeCompanion("00:03:81:11:22:33");
        PclService service = app.bind();
        // After the service is destroyed directly, nothing can restart the link, and even
        // connectPcl fails.
        app.pclController.destroy();
        app.pclController = null;
        assertEquals(BluetoothService.class.getName(), shadowOf(app.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(service.serverStatus(new byte[1]));
        assertFalse(service.connectPcl());
        app.close();
    }
}
