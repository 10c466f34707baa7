package com.alnolix.pclservice;

/**
 * Terminal calls whose last outcome getLastInfo reads back from the PCL.
 */
public enum API_ID {
	/**
	 * Ids are fixed numbers, not ordinals, so reordering or inserting constants leaves existing
	 * ids unchanged.
	 */
	SERVER_STATUS(1),
	OPEN_PRINTER(2),
	CLOSE_PRINTER(3),
	PRINT_TEXT(4),
	PRINT_BITMAP(5),
	STORE_LOGO(6),
	PRINT_LOGO(7),
	GET_PRINTER_STATUS(8),
	DO_TRANSACTION(9),
	DO_UPDATE(10),
	SEND_MESSAGE(11),
	RECEIVE_MESSAGE(12),
	BCR_ENABLE_SYMBOLOGIES(13),
	BCR_DISABLE_SYMBOLOGIES(14);

	private final long mId;

	API_ID(long id) {
		mId = id;
	}

	public long getID() {
		return mId;
	}
}
