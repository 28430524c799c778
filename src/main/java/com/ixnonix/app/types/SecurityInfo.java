/*
 * Carries a username, plus key and certificate text, as plain strings. Each field stays null until
 * its setter runs, so every getter can return null. No setter checks or changes what it stores.
 */
package com.ixnonix.app.types;

import java.io.Serializable;

public class SecurityInfo implements Serializable {

	/**
	 * Generated serialization id
	 */
	private static final long serialVersionUID = 1833138392220102318L;
	
	private String username = null;
	private String privateKey = null;
	private String openSSHKey = null;
	private String sslTunnelCert = null;
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
	
	public String getPrivateKey() {
		return privateKey;
	}
	
	public void setOpenSSHKey(String openSSHKey) {
		this.openSSHKey = openSSHKey;
	}
	
	public String getOpenSSHKey() {
		return openSSHKey;
	}
	
	public void setSSLTunnelCert(String sslTunnelCert) {
		this.sslTunnelCert = sslTunnelCert;
	}
	
	public String getSSLTunnelCert() {
		return sslTunnelCert;
	}
}
