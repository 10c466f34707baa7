/*
 * Stands in for the app's IPclServiceCallback in tests. Each method appends a short text line to
 * calls, and the print methods also keep the raw text or bitmap they were given. Tests can then
 * compare the exact order and content of what PclService forwarded.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Test double of the app's callback: records each call as a line, and what it was given.
 */
class AppCallback implements IPclServiceCallback {
    /**
     * Filled through add on whatever thread calls back, and read by tests through calls().
     * CallbackTest also clears it directly between steps.
     */
    final List<String> calls = new ArrayList<String>();
    byte[] rawText;
    Bitmap image;
    /**
     * The value both receipt methods return. A test can set it to check that PclService passes the
     * callback's answer back to the terminal; it is 0 otherwise.
     */
    int receiptResult = 0;

    private synchronized void add(String call) {
        calls.add(call);
    }

    /**
     * Returns a copy taken under the same lock as add, so a test can compare it while callbacks
     * keep arriving.
     */
    synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    @Override public void shouldFeedPaper(int lines) { add("feed " + lines); }
    @Override public void shouldCutPaper() { add("cut"); }
    @Override public void shouldPrintRawText(byte[] text, byte charset, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold) {
        rawText = text;
        add("raw charset=" + charset);
    }
    @Override public void shouldPrintText(String text, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold) {
        add("text " + text + " font=" + font + " just=" + justification + " x=" + xFactor + " y=" + yFactor + " u=" + underline + " b=" + bold);
    }
    @Override public void shouldPrintImage(Bitmap image, byte justification) {
        this.image = image;
        add("image just=" + justification);
    }
    @Override public void shouldDoSignatureCapture(int x, int y, int width, int height, int timeout) {
        add("sign " + x + "," + y + " " + width + "x" + height + " " + timeout);
    }
    @Override public void shouldAddSignature() { add("add signature"); }
    @Override public int shouldStartReceipt(byte type) { add("start " + type); return receiptResult; }
    @Override public int shouldEndReceipt() { add("end"); return receiptResult; }
    @Override public void signatureTimeoutExceeded() { add("timeout"); }
}
