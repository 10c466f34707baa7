/*
 * Maps each barcode symbology to the integer id the reader uses, which toInt returns. The ids have
 * gaps, so an id is not the same as the constant's ordinal. supportedSymbologiesCount derives its
 * count from declaration positions, not from ids.
 */
package com.alnolix.pclservice;

/**
 * Barcode symbologies of the terminal's reader, with the ids that the reader uses. The supported
 * ones stand between ICBarCode_Unknown and ICBarCode_MaxIndex.
 */
public enum Symbologies {
	ICBarCode_Unknown(-1),
	ICBarCode_AllSymbologies(0),
	ICBarCode_EAN13(1),
	ICBarCode_EAN8(2),
	ICBarCode_UPCA(3),
	ICBarCode_UPCE(4),
	ICBarCode_EAN13_2(5),
	ICBarCode_EAN8_2(6),
	ICBarCode_UPCA_2(7),
	ICBarCode_UPCE_2(8),
	ICBarCode_EAN13_5(9),
	ICBarCode_EAN8_5(10),
	ICBarCode_UPCA_5(11),
	ICBarCode_UPCE_5(12),
	ICBarCode_Code39(13),
	ICBarCode_Interleaved2of5(15),
	ICBarCode_Standard2of5(16),
	ICBarCode_Matrix2of5(17),
	ICBarCode_CodaBar(19),
	ICBarCode_MSI(21),
	ICBarCode_Plessey(22),
	ICBarCode_Code128(23),
	ICBarCode_93(25),
	ICBarCode_11(26),
	ICBarCode_Telepen(27),
	ICBarCode_Code39_ItalianCPI(29),
	ICBarCode_CodaBlockA(30),
	ICBarCode_CodaBlockF(31),
	ICBarCode_PDF417(33),
	ICBarCode_GS1_128(34),
	ICBarCode_ISBT128(35),
	ICBarCode_MicroPDF(36),
	ICBarCode_GS1_DataBarOmni(37),
	ICBarCode_GS1_DataBarLimited(38),
	ICBarCode_GS1_DataBarExpanded(39),
	ICBarCode_DataMatrix(40),
	ICBarCode_QRCode(41),
	ICBarCode_Maxicode(42),
	ICBarCode_UPCE1(43),
	ICBarCode_Aztec(74),
	ICBarCode_MaxIndex(75);

	private final int mId;

	Symbologies(int id) {
		mId = id;
	}

	public int toInt() {
		return mId;
	}

	/**
	 * Counts by ordinal, not by id. ICBarCode_EAN13 has ordinal 2 and ICBarCode_MaxIndex has
	 * ordinal 40, so the result is 38: the constants from EAN13 through Aztec, whose ids run from
	 * 1 to 74 with gaps. Inserting or reordering constants changes this count.
	 */
	public static int supportedSymbologiesCount() {
		return ICBarCode_MaxIndex.ordinal() - ICBarCode_EAN13.ordinal();
	}
}
