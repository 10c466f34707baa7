/*
 * Holds a payment response as public byte arrays, each created zero-filled at its wire size, for
 * the unpacked fields to land in. getLength reports the constant LENGTH as the buffer size.
 */
package com.alnolix.pclservice;

/**
 * Payment response of the terminal: fixed-size byte fields, unpacked in this order from a buffer
 * of getLength() bytes.
 */
public class TransactionOut {
	/**
	 * Equals the sum of the field sizes below: 8+3+8+3+1+4+1+19+... = 400. Resizing or adding a
	 * field means changing this value too.
	 */
	static final int LENGTH = 400;

	public byte[] cAmount = new byte[8];
	public byte[] cCurrencyCode = new byte[3];
	public byte[] cAmount2 = new byte[8];
	public byte[] cCurrencyCode2 = new byte[3];
	public byte[] cReponseCode = new byte[1];
	public byte[] cC3Error = new byte[4];
	public byte[] cTicketAvailable = new byte[1];
	public byte[] cPan = new byte[19];
	public byte[] cNumAuto = new byte[9];
	public byte[] cSignatureDemande = new byte[1];
	public byte[] cNumTerm = new byte[8];
	public byte[] cTypeMedia = new byte[1];
	public byte[] cIso2 = new byte[38];
	public byte[] cCmc7 = new byte[35];
	public byte[] cCardType = new byte[1];
	public byte[] cSSCarte = new byte[1];
	public byte[] cTimeLoc = new byte[6];
	public byte[] cCardEndValidityDate = new byte[4];
	public byte[] cCodeService = new byte[3];
	public byte[] cTypeForcage = new byte[1];
	public byte[] cTenderIdent = new byte[8];
	public byte[] cCertificateVA = new byte[10];
	public byte[] cDateTrns = new byte[8];
	public byte[] cHeureTrns = new byte[6];
	public byte[] cPisteK = new byte[1];
	public byte[] cDepassPuce = new byte[1];
	public byte[] cIncidentCam = new byte[3];
	public byte[] cCondSaisie = new byte[3];
	public byte[] cOptionChoisie = new byte[8];
	public byte[] cOptionLibelle = new byte[32];
	public byte[] cNumContexte = new byte[8];
	public byte[] cCodeRejet = new byte[3];
	public byte[] cCAI_Emetteur = new byte[8];
	public byte[] cCAI_Auto = new byte[6];
	/**
	 * Shares its name and its 4-byte size with TransactionIn's field. It sits at offset 260 here
	 * but at offset 36 there, so fields of the two classes cannot be copied by position.
	 */
	public byte[] cTrnsNum = new byte[4];
	public byte[] cNumFile = new byte[2];
	public byte[] cUserData1 = new byte[32];
	public byte[] cUserData2 = new byte[32];
	public byte[] cNumDossier = new byte[12];
	public byte[] cTypeFacture = new byte[1];
	public byte[] cAxis = new byte[1];
	public byte[] cNumFileV5 = new byte[4];
	/**
	 * This is the last field. With its 52 bytes the fields sum to exactly LENGTH.
	 */
	public byte[] FFU = new byte[52];

	public int getLength() {
		return LENGTH;
	}
}
