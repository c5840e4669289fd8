/*
 * Groups two-state and three-state protocol enums. Each one renders as a two-character hex code
 * through toString and is parsed back, case-insensitively, by its static getter. Every code
 * toString produces parses back to the same constant, and any unrecognized code falls to a fixed
 * default.
 */
package com.quavirex.nprotocol;

public class ConnectionEnums {
	public enum BridgeProvisioned {
		PROVISIONED,
		NOTPROVISIONED;

		@Override
		public String toString() {
			if (this == PROVISIONED) {
				return "00";
			} else {
				return "FF";
			}
		}
		
		/**
		 * Only "00" means provisioned; any other text, including "ff", gives NOTPROVISIONED.
		 */
		public static BridgeProvisioned getBridgeProvType(String value) {
			if (value.equalsIgnoreCase("00"))
				return PROVISIONED;
			else
				return NOTPROVISIONED;
		}
	}
	
	// 0x00 - Phone
	// 0x01 - Bridge
	// 0x02 - PACK
	public enum BDAddrSource {
		_00_PHONE_BDADDRESS,
		_01_BRIDGE_BDADDRESS,
		_02_PACK_BDADDRESS;

		@Override
		public String toString() {
			switch (this) {
			case _00_PHONE_BDADDRESS:
				return "00";
			case _01_BRIDGE_BDADDRESS:
				return "01";
			case _02_PACK_BDADDRESS:
				return "02";
			default:
				return "00";
			}
		}
		
		/**
		 * "00" and "01" are matched, and anything else, even an invalid code, becomes
		 * _02_PACK_BDADDRESS.
		 */
		public static BDAddrSource getBDAddrSource(String value) {
			if (value.equalsIgnoreCase("00"))
				return _00_PHONE_BDADDRESS;
			else if (value.equalsIgnoreCase("01"))
				return _01_BRIDGE_BDADDRESS;
			else 
				return _02_PACK_BDADDRESS;
		}
	}
	
	public enum ProtocolType {
		NEW,
		OLD;

		@Override
		public String toString() {
			if (this == NEW) {
				return "FF";
			} else {
				return "00";
			}
		}
		
		/**
		 * Only "FF" in any case selects NEW; everything else is OLD.
		 */
		public static ProtocolType getProtocolType(String value) {
			if (value.equalsIgnoreCase("FF"))
				return NEW;
			else
				return OLD;
		}
	}
	
	public enum OperationMode {
		NORMAL,
		REGISTRATION;

		@Override
		public String toString() {
			if (this == NORMAL) {
				return "00";
			} else {
				return "FF";
			}
		}
		
		/**
		 * Only "00" is NORMAL; every other value counts as REGISTRATION.
		 */
		public static OperationMode getOperationMode(String value) {
			if (value.equalsIgnoreCase("00"))
				return NORMAL;
			else
				return REGISTRATION;
		}
	}
}
