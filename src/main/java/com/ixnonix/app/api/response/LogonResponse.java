/*
 * Reads a logon reply when the inherited status is 1. The "Token" text is kept as the session
 * token, and "AccountInfo" children (first name, last name, email, language, branding id, trial
 * flag) go into this object's fields. "MobileDeviceControlSettings" children are not stored here:
 * they are pushed straight into the ApplicationManager singleton (idle timeout minutes and four
 * boolean permissions). Building this response from a document therefore changes app-wide settings
 * as a side effect. The status/message constructor leaves every field null and touches no
 * settings.
 */
package com.ixnonix.app.api.response;

import android.util.Log;

import com.ixnonix.app.manager.ApplicationManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This API creates a new session, return the access token to be used by others commands
 * 
 **/
public class LogonResponse extends BasicApiResponse {

	/**
	 * Null until a "Token" tag is parsed. The status/message constructor never sets it.
	 */
	private String token = null;
	private String firstname;
	private String lastname;
	private String email;
	private String language;
	/**
	 * Kept as the raw text from the reply, not parsed into a boolean.
	 */
	private String isTrial;
	private String brandingId;

	public LogonResponse(int status, String message) {
		super(status, message);
	}

	public LogonResponse(Document doc) {
		super(doc);
		if (super.getStatus() == 1) {
			NodeList items = doc.getElementsByTagName("Response");
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList tags = item.getChildNodes();
				for (int j = 0; j < tags.getLength(); j++) {
					Node tag = tags.item(j);
					String tagName = tag.getNodeName();
					if (tagName.equalsIgnoreCase("Token")) {
						// Only the first child's value is kept, unlike the multi-node joining used
						// for names in other responses.
						token = tag.getFirstChild().getNodeValue();
					} else if (tagName.equalsIgnoreCase("AccountInfo")) {
						NodeList accountInfoList = tag.getChildNodes();

						for (int k = 0; k < accountInfoList.getLength(); k++) {
							Node accountElement = accountInfoList.item(k);
							String accountString = accountElement.getNodeName();
							// Elements with no children, such as empty tags and the whitespace
							// text nodes between tags, are skipped before any name is checked.
							if (accountElement.getFirstChild() != null) {
								// Names match without regard to case, so "FirstName" and
								// "firstname" both set the first name.
								if (accountString.equalsIgnoreCase("firstname")) {
									if (accountElement.getFirstChild() != null)
										setFirstname(accountElement.getFirstChild().getNodeValue());
								} else if (accountString.equalsIgnoreCase("lastname")) {
									if (accountElement.getFirstChild() != null)
										setLastname(accountElement.getFirstChild().getNodeValue());
								} else if (accountString.equalsIgnoreCase("email")) {
									if (accountElement.getFirstChild() != null)
										setEmail(accountElement.getFirstChild().getNodeValue());
								} else if (accountString.equalsIgnoreCase("language")) {
									if (accountElement.getFirstChild() != null)
										setLanguage(accountElement.getFirstChild().getNodeValue());
								} else if (accountString.equalsIgnoreCase("brandingid")) {
									if (accountElement.getFirstChild() != null)
										setBrandingId(accountElement.getFirstChild().getNodeValue());
								} else if (accountString.equalsIgnoreCase("istrial")) {
									if (accountElement.getFirstChild() != null)
										setIsTrial(accountElement.getFirstChild().getNodeValue());
								}
							}
						}
					} else if (tagName.equalsIgnoreCase("MobileDeviceControlSettings")) {
						// These settings go into the ApplicationManager singleton, so they take
						// effect as soon as the constructor runs, whatever the caller later does
						// with this response.
						NodeList accountInfoList = tag.getChildNodes();

						for (int k = 0; k < accountInfoList.getLength(); k++) {
							Node accountElement = accountInfoList.item(k);
							String accountString = accountElement.getNodeName();
							if (accountElement.getFirstChild() != null) {
								if (accountString.equalsIgnoreCase("IdleLogoutTimer")) {
									// A non-numeric timer value is only logged at debug level.
									// setSessionTimeOutMinutes is then not called, and parsing
									// goes on with the next tag.
									try {
										if (accountElement.getFirstChild() != null) {
											int session = Integer.parseInt(accountElement.getFirstChild().getNodeValue());
											ApplicationManager.getInstance().setSessionTimeOutMinutes(session);
										}
									} catch (NumberFormatException e) {
										Log.d("LogonResponse", e.getMessage()); // stop crash
									}
								} else if (accountString.equalsIgnoreCase("AllowLocalCache")) {
									// Boolean.parseBoolean makes "True" true, and makes "1", "yes"
									// or anything other than "true" false.
									if (accountElement.getFirstChild() != null)
										ApplicationManager.getInstance().setAllowLocalCaching(Boolean.parseBoolean(accountElement.getFirstChild().getNodeValue()));
								} else if (accountString.equalsIgnoreCase("AllowVaultRemoval")) {
									if (accountElement.getFirstChild() != null)
										ApplicationManager.getInstance().setAllowDeleteWorkspace(Boolean.parseBoolean(accountElement.getFirstChild().getNodeValue()));
								} else if (accountString.equalsIgnoreCase("AllowOpenWith")) {
									if (accountElement.getFirstChild() != null)
										ApplicationManager.getInstance().setAllowOpenWith(Boolean.parseBoolean(accountElement.getFirstChild().getNodeValue()));
								} else if (accountString.equalsIgnoreCase("AllowRememberMe")) {
									if (accountElement.getFirstChild() != null)
										ApplicationManager.getInstance().setAllowRememberMe(Boolean.parseBoolean(accountElement.getFirstChild().getNodeValue()));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gets session token
	 *
	 * @return session token
	 */
	public String getToken() {
		return this.token;
	}

	/**
	 * Sets First name of Logged user
	 *
	 * @param firstname first name to set
	 *
	 */
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	/**
	 * Gets First name of Logged user
	 *
	 * @return Logged user firstname
	 */
	public String getFirstname() {
		return firstname;
	}

	/**
	 * Sets Last name of Logged user
	 *
	 * @param lastname Last name to set
	 *
	 */
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	/**
	 * Gets Last name of Logged user
	 *
	 * @return Logged user lastname
	 */
	public String getLastname() {
		return lastname;
	}

	/**
	 * Sets email of Logged user
	 *
	 * @param email Email to set
	 *
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * gets logged user email
	 *
	 * @return logged user email
	 */
	public String getEmail() {
		return email;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * sets Trial
	 *
	 * @param isTrial the new value (boolean in String representation)
	 */
	public void setIsTrial(String isTrial) {
		this.isTrial = isTrial;
	}

	public String getIsTrial() {
		return isTrial;
	}

	public void setBrandingId(String brandingId) {
		this.brandingId = brandingId;
	}

	public String getBrandingId() {
		return brandingId;
	}
}
