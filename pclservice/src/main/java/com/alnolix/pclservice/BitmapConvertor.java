package com.alnolix.pclservice;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Turns a bitmap into the monochrome BMP that the terminal prints, in a direct buffer for the
 * native side.
 */
public class BitmapConvertor {
	static final String TAG = "PCLSERVICELIB_BitmapConvertor";

	public ByteBuffer convertBitmap(Bitmap bmp) {
		byte[] bmpData = PclService.convertBitmapToByteArray(bmp);
		PclService.PclLog.d(TAG, "convertBitmap %dx%d: %d bytes", bmp.getWidth(), bmp.getHeight(), bmpData.length);
		// Native code can read a direct buffer without copying it into the Java heap.
		ByteBuffer bmpByteBuf = ByteBuffer.allocateDirect(bmpData.length);
		bmpByteBuf.put(bmpData);
		// put leaves the position at the end, and rewind moves it back to 0 so the reader gets
		// every byte.
		bmpByteBuf.rewind();
		return bmpByteBuf;
	}
}
