package com.bramevik.supervpnfree.data;

/**
 * Kind of VPN connection; the identifier is the value charon reads as connection.type.
 */
public enum VpnType {
	IKEV2_EAP("ikev2-eap");

	private final String mIdentifier;

	VpnType(String identifier) {
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}
}
