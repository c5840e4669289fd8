/*
 * Expands a two-digit hex flag byte into six credential-support booleans, reading bits from the
 * low end of an 8-character binary string.
 */
package com.quavirex.nprotocol;

// 2자리 hex string 이 들어오면 자동으로 파싱하는 수
public class CredentialSupports {
	public boolean pincode;
	public boolean card;
	public boolean finger;
	public boolean face;
	public boolean iButton;
	public boolean iris;
	
	// 2자리 hex string
	public CredentialSupports(String binaryData) {
		// charAt(7) is bit 0. Bits 0–5 map to pincode, card, finger, iButton, face and iris, and
		// bits 6–7 are ignored. "05" gives "00000101", which sets pincode and finger. A value
		// wider than 8 bits is not padded down, so the positions would shift.
		String strBin = CommonUtils.getBinaryForStringData(binaryData, 8);
		
		this.pincode = (strBin.charAt(7) == '1') ? true : false;
		this.card = (strBin.charAt(6) == '1') ? true : false;
		this.finger = (strBin.charAt(5) == '1') ? true : false;
		this.iButton = (strBin.charAt(4) == '1') ? true : false;
		this.face = (strBin.charAt(3) == '1') ? true : false;
		this.iris = (strBin.charAt(2) == '1') ? true : false;
	}

	@Override
	public String toString() {
		return "CredentialSupports [pincode=" + pincode + ", card=" + card
				+ ", finger=" + finger + ", face=" + face + ", iButton="
				+ iButton + ", iris=" + iris + "]";
	}
}
