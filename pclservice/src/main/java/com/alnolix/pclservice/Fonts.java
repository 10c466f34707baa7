package com.alnolix.pclservice;

/**
 * Printer fonts of the terminal; PclService keeps the ordinal of the one set last.
 */
public enum Fonts {
	/**
	 * The order is part of the interface. PclService stores and compares ordinals, so reordering
	 * or inserting constants changes which charset and font file a stored value selects.
	 */
	ISO8859_1,
	ISO8859_2,
	ISO8859_3,
	ISO8859_5,
	ISO8859_6,
	ISO8859_7,
	ISO8859_15
}
