package com.ixnonix.app.settings;

/**
 * How the app logs on: the auth_method resource names one, and the stored "authmethod" of a
 * remembered logon holds one. Password and SAML match LoginActivity.AuthMethod.
 */
public enum AuthenticationMethod {
	/**
	 * BasicAuthentication has no match in LoginActivity.AuthMethod.
	 */
	Password,
	SAML,
	BasicAuthentication
}
