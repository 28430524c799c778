package com.ixnonix.app.types;

import java.io.Serializable;

/**
 * The account fields shown and edited under My Account.
 */
public class EditAccount implements Serializable {

	/**
	 * A fixed id keeps stored forms readable across compatible changes. Renaming or retyping a
	 * field still changes the form.
	 */
	private static final long serialVersionUID = 4093114572837193514L;

	private String firstName;
	private String lastName;
	private String email;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
