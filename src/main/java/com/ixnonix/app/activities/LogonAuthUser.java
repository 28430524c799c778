package com.ixnonix.app.activities;

/**
 * What LoginActivity has gathered for a logon: email, password, the SAML username and the
 * account's auth method (Password until CheckAccountStatus says otherwise).
 */
public class LogonAuthUser {

	private String email = "";
	private String password = "";
	private String username = "";
	private LoginActivity.AuthMethod authMethod = LoginActivity.AuthMethod.Password;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public LoginActivity.AuthMethod getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(LoginActivity.AuthMethod authMethod) {
		this.authMethod = authMethod;
	}
}
