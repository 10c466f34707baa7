/*
 * Holds a payment request as public byte arrays that callers fill in, each created zero-filled at
 * its wire size. getLength reports the constant LENGTH as the size of the packed buffer.
 */
package com.alnolix.pclservice;

/**
 * Payment request sent to the terminal: fixed-size byte fields, packed in this order into a
 * buffer of getLength() bytes.
 */
public class TransactionIn {
	/**
	 * Equals the sum of the field sizes below: 8+3+8+3+1+1+1+1+2+8+4+... = 300. Resizing or adding
	 * a field means changing this value too, or the fields no longer fill the buffer exactly.
	 */
	static final int LENGTH = 300;

	/**
	 * Each array's length is its width in the fixed layout. Replacing one with an array of another
	 * length shifts the offsets of every field after it.
	 */
	public byte[] cAmount = new byte[8];
	public byte[] cCurrencyCode = new byte[3];
	public byte[] cAmount2 = new byte[8];
	public byte[] cCurrencyCode2 = new byte[3];
	public byte[] cOperation = new byte[1];
	public byte[] cTenderType = new byte[1];
	public byte[] cReaderType = new byte[1];
	public byte[] cCustomerPresent = new byte[1];
	public byte[] cTermNum = new byte[2];
	public byte[] cCashNum = new byte[8];
	public byte[] cTrnsNum = new byte[4];
	public byte[] cPan = new byte[19];
	public byte[] cCryptoVAD = new byte[3];
	public byte[] cDateInitValidite = new byte[4];
	public byte[] cDateFinValidite = new byte[4];
	public byte[] cIso2 = new byte[38];
	public byte[] cAutoType = new byte[1];
	public byte[] cNumContexte = new byte[8];
	public byte[] cNumAuto = new byte[9];
	public byte[] cCtrlCheque = new byte[1];
	public byte[] cIdentCheque = new byte[10];
	public byte[] cCmc7 = new byte[35];
	public byte[] cUserData1 = new byte[32];
	public byte[] cUserData2 = new byte[32];
	public byte[] cOption = new byte[8];
	public byte[] cTutorialMode = new byte[1];
	public byte[] cNumTicket = new byte[4];
	public byte[] cNumDossier = new byte[12];
	public byte[] cTypeFacture = new byte[1];
	/**
	 * This is the last field. With its 38 bytes the fields sum to exactly LENGTH.
	 */
	public byte[] FFU = new byte[38];

	public int getLength() {
		return LENGTH;
	}
}
