/*
 * Plain holder for an advertisement packet: service UUID, local name kept as hex text, device
 * address, operation mode and registration count, set through the constructor or directly.
 */
package com.quavirex.nprotocol;

import com.quavirex.nprotocol.ConnectionEnums.OperationMode;

public class AvtPacketModel {
	public String serviceUUID;
	public String localName;
	public String bdAddress;
	public OperationMode operationMode;
	public int regCount;
	
	public AvtPacketModel() {}
	
	public AvtPacketModel(String serviceUUID, String localName, String bdAddress,
			OperationMode operationMode, int regCount) {
		this.serviceUUID = serviceUUID;
		this.localName = localName;
		this.bdAddress = bdAddress;
		this.operationMode = operationMode;
		this.regCount = regCount;
	}

	/**
	 * Decodes localName pair by pair into characters and prints the mode with name(), so a null
	 * localName or operationMode throws here.
	 */
	@Override
	public String toString() {
		return "AvtPacketModel [serviceUUID=" + serviceUUID + ", localName="
				+ CommonUtils.hexStrToString(localName) + ", bdAddress=" + bdAddress
				+ ", operationMode=" + operationMode.name() + ", regCount=" + regCount
				+ "]";
	}
}
