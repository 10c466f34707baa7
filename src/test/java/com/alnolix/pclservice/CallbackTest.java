/*
 * Checks how PclService relays terminal requests to the registered IPclServiceCallback and what
 * each request returns, by comparing AppCallback's recorded lines. It covers receipt calls and
 * their results, the result 1 once no callback is registered, and text decoded according to its
 * charset. It also covers 1-bit image rows expanded into a Bitmap, and the signature capture cycle
 * with its clipping, BMP result and timeout.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * What the terminal asks of the app: receipt printing and signature capture. Each call comes from
 * a background thread, as from the native side, while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackTest {
    private final TestApp app = new TestApp();
    private final AppCallback callback = new AppCallback();
    private PclService service;

    /**
     * Every test starts with a stored companion, a bound service and AppCallback registered. close
     * unregisters the callback before TestApp tears the service down.
     */
    @Before
    public void bind() throws Exception {
        app.storeCompanion("00:03:81:11:22:33");
        service = app.bind();
        service.registerCallback(callback);
    }

    @After
    public void close() {
        service.unregisterCallback(callback);
        app.close();
    }

    /** Runs the call as the terminal would, on its own thread, and gives its result. */
    static <T> T fromTerminal(Callable<T> call) throws Exception {
        // Running the call on a separate thread keeps the test thread free, so TestApp.await can
        // wait for it to finish. task.get then returns the value, or rethrows the call's exception
        // wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        assertTrue(TestApp.await(task::isDone));
        return task.get();
    }

    @Test
    public void receiptCallsReachTheCallbackAndReturnItsAnswer() throws Exception {
        // The callback's own answer, 5, must come back from both receipt calls, while feed, cut
        // and add signature report 0.
        callback.receiptResult = 5;
        assertEquals(5, (int) fromTerminal(() -> service.shouldStartReceipt((byte) 2)));
        assertEquals(0, (int) fromTerminal(() -> service.shouldFeedPaper(3)));
        assertEquals(0, (int) fromTerminal(() -> service.shouldCutPaper()));
        assertEquals(0, (int) fromTerminal(() -> service.shouldAddSignature()));
        assertEquals(5, (int) fromTerminal(() -> service.shouldEndReceipt()));
        assertEquals(Arrays.asList("start 2", "feed 3", "cut", "add signature", "end"), callback.calls());

        // With no callback registered, each relayed request reports 1 and no new line is recorded.
        service.unregisterCallback(callback);
        assertEquals(1, (int) fromTerminal(() -> service.shouldStartReceipt((byte) 2)));
        assertEquals(1, (int) fromTerminal(() -> service.shouldFeedPaper(3)));
        assertEquals(1, (int) fromTerminal(() -> service.shouldEndReceipt()));
        assertEquals(5, callback.calls().size());
    }

    @Test
    public void printedTextIsDecodedAndItsModeBitsBecomeFactors() throws Exception {
        // Byte 0xA3 under the UK charset is expected to decode to the pound sign. The raw bytes
        // reach shouldPrintRawText unchanged, together with charset 3.
        byte[] pound = {(byte) 0xA3, '1'};
        // The expected factors are x=4 from quad width, y=2 from the two height bits together, and
        // u=1 from underline. The fifth argument, 1, appears as b=1.
        char mode = (char) (PclService.MODE_DOUBLE_HEIGHT | PclService.MODE_QUAD_HEIGHT | PclService.MODE_QUAD_WIDTH | PclService.MODE_UNDERLINED);
        assertEquals(0, (int) fromTerminal(() -> service.shouldPrintText(pound, (byte) 1, (byte) 2, mode, (byte) 1, (byte) PclService.ISMP_CHARSET_UK)));
        assertEquals(Arrays.asList("raw charset=3", "text £1 font=1 just=2 x=4 y=2 u=1 b=1"), callback.calls());
        assertArrayEquals(pound, callback.rawText);

        callback.calls.clear();
        byte[] euro = "€".getBytes("UTF-8");
        // Charset 99 is not a known one. The expected output shows the text decoded as UTF-8, and
        // with mode 0 both factors default to 1.
        fromTerminal(() -> service.shouldPrintText(euro, (byte) 0, (byte) 0, (char) 0, (byte) 0, (byte) 99));
        assertEquals("unknown charset: UTF-8", Arrays.asList("raw charset=99", "text € font=0 just=0 x=1 y=1 u=0 b=0"), callback.calls());
        callback.calls.clear();
        // Mode 0x30 is expected to give x=2 and y=2, and byte 0xA4 under the France charset to
        // decode to the euro sign. get(1) skips the raw-text line that comes first.
        fromTerminal(() -> service.shouldPrintText(new byte[] {(byte) 0xA4}, (byte) 0, (byte) 0, (char) 0x30, (byte) 0, (byte) PclService.ISMP_CHARSET_FRANCE));
        assertEquals("text € font=0 just=0 x=2 y=2 u=0 b=0", callback.calls().get(1));
    }

    @Test
    public void printedImageRowsAreExpandedWithoutTheirPadding() throws Exception {
        // 10 pixels a row, padded to 2 bytes: row 0 has pixels 0 and 9 set, row 1 pixel 1
        byte[] image = {(byte) 0x80, 0x40, 0x40, 0x00};
        // Bits run most significant first. In row 0, 0x80 sets pixel 0, and the second byte's 0x40
        // sets pixel 9, since its top bit would be pixel 8 and its six low bits are padding. A set
        // bit is expected as alpha 255 and a clear bit as alpha 0.
        assertEquals(0, (int) fromTerminal(() -> service.shouldPrintImage(10, 2, image, (byte) 1)));
        assertEquals("image just=1", callback.calls().get(0));
        Bitmap bmp = callback.image;
        assertEquals(10, bmp.getWidth());
        assertEquals(2, bmp.getHeight());
        assertEquals(255, Color.alpha(bmp.getPixel(0, 0)));
        assertEquals(0, Color.alpha(bmp.getPixel(1, 0)));
        assertEquals(255, Color.alpha(bmp.getPixel(9, 0)));
        assertEquals(255, Color.alpha(bmp.getPixel(1, 1)));
        assertEquals(0, Color.alpha(bmp.getPixel(0, 1)));
    }

    @Test
    public void signatureAreaIsClippedAndResultOrImageEndsTheCapture() throws Exception {
        // The requested width of 100000 exceeds the screen, so the capture area is expected to be
        // clipped to the display width from the window manager. The height and the timeout pass
        // through unchanged.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) app.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        assertEquals(0, (int) fromTerminal(() -> service.getSignatureCapture(5, 6, 100000, 50, 10000)));
        assertEquals("sign 5,6 " + metrics.widthPixels + "x50 10000", callback.calls().get(0));
        // Setting a result ends the capture without an image, so no bitmap is available
        // afterwards.
        service.setSignatureCaptureResult(0);
        assertEquals(0, service.getSignatureCaptureResult());
        assertNull(service.getSignatureCaptureBitmap());

        fromTerminal(() -> service.getSignatureCapture(0, 0, 10, 2, 10000));
        Bitmap signature = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        signature.setPixel(0, 0, Color.BLACK);
        // Submitting an image ends the capture with result 0 and converts the image to a 1-bit
        // BMP. It has a 62-byte header, with the file size at offset 2, the width at 18 and the
        // height at 22. Each row is padded to 4 bytes, so 2 rows give 8 bytes, for 70 in total.
        service.submitSignatureWithImage(signature);
        assertEquals(0, (int) fromTerminal(service::getSignatureCaptureResult));
        byte[] bmp = service.getSignatureCaptureBitmap();
        assertEquals(70, bmp.length);
        assertEquals('B', bmp[0]);
        assertEquals(70, bmp[2]);
        assertEquals(10, bmp[18]);
        assertEquals(2, bmp[22]);
        assertEquals("bottom row first, white is 1", (byte) 0xFF, bmp[62]);
        assertEquals((byte) 0xC0, bmp[63]);
        assertEquals("top row: pixel 0 black", (byte) 0x7F, bmp[66]);

        // Submitting null instead ends the capture with result 1.
        fromTerminal(() -> service.getSignatureCapture(0, 0, 10, 2, 10000));
        service.submitSignatureWithImage(null);
        assertEquals(1, service.getSignatureCaptureResult());
    }

    @Test
    public void signatureTimeoutEndsTheCaptureAndTellsTheApp() throws Exception {
        fromTerminal(() -> service.getSignatureCapture(0, 0, 10, 10, 100));
        // Advancing the main looper's clock by 200 ms lets the 100 ms timeout expire. The capture
        // then ends with result 1, and the app hears of it through signatureTimeoutExceeded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, (int) fromTerminal(service::getSignatureCaptureResult));
        assertTrue(callback.calls().contains("timeout"));

        service.unregisterCallback(callback);
        // Without a callback, the request answers 1 at once, and no timeout changes that result
        // afterwards.
        assertEquals("no callback, no capture", 1, (int) fromTerminal(() -> service.getSignatureCapture(0, 0, 10, 10, 100)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, (int) fromTerminal(service::getSignatureCaptureResult));
    }
}
