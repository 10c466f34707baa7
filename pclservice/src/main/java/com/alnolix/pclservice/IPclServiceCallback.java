package com.alnolix.pclservice;

import android.graphics.Bitmap;

/**
 * Implemented by the client app and registered with registerCallback. PclService calls it on the
 * main thread when the terminal asks the app to print a receipt or to capture a signature;
 * signatureTimeoutExceeded comes from the signature timer's thread.
 */
public interface IPclServiceCallback {

	void shouldFeedPaper(int lines);

	void shouldCutPaper();

	/**
	 * Called just before shouldPrintText for the same request, with the text still in raw bytes
	 * and with the terminal charset code.
	 */
	void shouldPrintRawText(byte[] text, byte charset, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold);

	void shouldPrintText(String text, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold);

	void shouldPrintImage(Bitmap image, byte justification);

	void shouldDoSignatureCapture(int x, int y, int width, int height, int timeout);

	void shouldAddSignature();

	/**
	 * The int returned here goes back as the result of the receipt request. The other calls report
	 * 0 once they return.
	 */
	int shouldStartReceipt(byte type);

	int shouldEndReceipt();

	void signatureTimeoutExceeded();
}
