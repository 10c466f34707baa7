package com.alnolix.pclservice;

import android.os.Binder;

/**
 * Binder that a bound client receives from PclService; it hands the client the service itself.
 */
public class PclBinder extends Binder {
	private final PclService mService;

	public PclBinder(PclService service) {
		mService = service;
	}

	/**
	 * Returns the service object itself, so the caller must run in the service's process.
	 */
	public PclService getService() {
		return mService;
	}
}
