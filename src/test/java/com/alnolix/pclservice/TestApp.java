package com.alnolix.pclservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Plays the client app: stores its companion, binds PclService and creates BluetoothService from
 * the intent that PclService started, as Android would. close() ends what it started.
 */
class TestApp implements AutoCloseable {
    /**
     * storeCompanion, bindIntent and close all use this one file name.
     */
    static final String FILE_NAME = "companion.txt";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PclService> pclController;
    ServiceController<BluetoothService> linkController;
    PclService service;

    void storeCompanion(String companion) throws IOException {
        // Mode 0 is MODE_PRIVATE, which overwrites the file, so each call replaces the stored
        // companion.
        try (FileOutputStream out = app.openFileOutput(FILE_NAME, 0)) {
            out.write(companion.getBytes());
        }
    }

    Intent bindIntent() {
        return new Intent(app, PclService.class)
                .putExtra("PACKAGE_NAME", app.getPackageName())
                .putExtra("FILE_NAME", FILE_NAME);
    }

    PclService bind(Intent intent) {
        pclController = Robolectric.buildService(PclService.class, intent).create();
        // onBind is called directly. Its binder must be a PclBinder, or the cast throws.
        service = ((PclBinder) pclController.get().onBind(intent)).getService();
        return service;
    }

    PclService bind() {
        return bind(bindIntent());
    }

    /** Creates BluetoothService from the intent that PclService started, or null if it started none. */
    BluetoothService startLink() {
        Intent started = shadowOf(app).getNextStartedService();
        // Returns null when nothing was started or when the started service is some other class.
        if (started == null || !BluetoothService.class.getName().equals(started.getComponent().getClassName()))
            return null;
        // startId 1 marks the first start. A second start must use a new id, as UsbLinkTest does
        // with 2.
        linkController = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
        return linkController.get();
    }

    /** Runs what the main looper holds, such as broadcasts sent. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s, running the main looper, until the condition holds. */
    static boolean await(BooleanSupplier condition) {
        // Waits at most 10000 ms. A timeout returns false instead of throwing, so the caller has
        // to assert the result.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        // The link service is destroyed first, then PclService. The companion file is deleted
        // last, so the next test starts without one.
        if (linkController != null)
            linkController.destroy();
        if (pclController != null)
            pclController.destroy();
        app.deleteFile(FILE_NAME);
    }
}
