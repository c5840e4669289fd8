/*
 * Splits a hex string into a credential type (first 2 chars) and a registration count (next 2
 * chars), and turns the remainder into a bit string padded to the count.
 */
package com.quavirex.nprotocol;

import com.quavirex.nprotocol.NProtocolEnums.CredentialsType;

public class CredentialRegList {
	public String data;
	public CredentialsType credentialType;
	public HexInt regCount;
	public String regSlots;
	
	public CredentialRegList(String data) {
		this.data =  data;
		this.credentialType = CredentialsType.getCredentialsType(data.substring(0, 2));
		this.regCount = new HexInt(data.substring(2, 4));
		// The bitmap is padded to regCount bits but never shortened, so extra bits in the data
		// remain in regSlots.
		this.regSlots = CommonUtils.getBinaryForStringData(data.substring(4), regCount.intVal);
	}

	@Override
	public String toString() {
		return data;
	}
	
	public String printModel() {
		return "CredentialRegList [data=" + data + ", credentialType=" + credentialType
				+ ", regCount=" + regCount + ", regSlots=" + regSlots + "]";
	}
}
