/*
 * Parses a fixed-layout hex string holding the bridge provisioning flag, the address source, a
 * 12-character device address, the registration count and the connection mode. The raw string is
 * kept and returned by toString, and printModel shows the decoded fields.
 */
package com.quavirex.nprotocol;

import com.quavirex.nprotocol.ConnectionEnums.BDAddrSource;
import com.quavirex.nprotocol.ConnectionEnums.BridgeProvisioned;

public class ConnectionDataModel {
	public String data;
	public BridgeProvisioned bridgeProvisioned;
	public BDAddrSource bdAddrSource;
	public String bdAddress;
	public HexInt regCount;
	
	public HexInt connectionMode;
	
	public ConnectionDataModel() {}
	
	/**
	 * Needs at least 20 characters or substring throws. Anything after character 20 is kept only
	 * in data.
	 */
	public ConnectionDataModel(String data) {
		this.data = data;
		String bridge = data.substring(0, 2);
		String bdaddr = data.substring(2, 4);
		String bdaddress = data.substring(4, 16);
		String regcount = data.substring(16, 18);
		String conmode = data.substring(18, 20);
		
		bridgeProvisioned = BridgeProvisioned.getBridgeProvType(bridge);
		bdAddrSource = BDAddrSource.getBDAddrSource(bdaddr);
		this.bdAddress = bdaddress;
		this.regCount = new HexInt(regcount);
		this.connectionMode = new HexInt(conmode);
	}

	public String printModel() {
		return "ConnectionDataModel [bridgeProvisioned=" + bridgeProvisioned
				+ ", bdAddrSource=" + bdAddrSource + ", bdAddress=" + bdAddress
				+ ", regCount=" + regCount + ", connectionMode="
				+ connectionMode + "]";
	}

	/**
	 * Returns the raw string unchanged so it can be sent on as received; printModel gives the
	 * readable form.
	 */
	@Override
	public String toString() {
		return data;
	}
	
}
