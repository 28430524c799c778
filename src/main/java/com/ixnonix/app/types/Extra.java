package com.ixnonix.app.types;

/**
 * A name/value pair saved into a preferences file by SessionManager.
 */
public class Extra {
	private String name;
	private String value;

	/**
	 * Name and value are kept as given, null included.
	 */
	public Extra(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
