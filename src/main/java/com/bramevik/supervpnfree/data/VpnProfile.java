/*
 * Plain holder of one connection's settings, each read through its own getter: name, gateway host
 * and port, username, password, certificate alias and VPN type. Every field but the type also has
 * a setter.
 */
package com.bramevik.supervpnfree.data;

/**
 * One connection to a gateway: where to connect and with which credentials.
 */
public class VpnProfile {
	private String mName;
	private String mGateway;
	/**
	 * Stays 0 until setPort is called.
	 */
	private int mPort;
	private String mUsername;
	private String mPassword;
	private String mCertificateAlias;
	/**
	 * No setter exists for the type, so every profile keeps IKEV2_EAP.
	 */
	private VpnType mVpnType = VpnType.IKEV2_EAP;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String gateway) {
		mGateway = gateway;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getCertificateAlias() {
		return mCertificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		mCertificateAlias = certificateAlias;
	}

	public VpnType getVpnType() {
		return mVpnType;
	}
}
