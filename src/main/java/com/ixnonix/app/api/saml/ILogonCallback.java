/*
 * Receives the outcome of a SAML logon: a parsed response or a failure message.
 */
package com.ixnonix.app.api.saml;

import com.ixnonix.app.api.response.LogonResponse;

public interface ILogonCallback {
	void onLogonResponseSAML(LogonResponse response);
	void onLogonFailedSAML(final String message);
}
