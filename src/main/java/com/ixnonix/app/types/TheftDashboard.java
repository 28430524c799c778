/*
 * Holds one entry's status: name, location ID, stolen and shredded flags, and the last access
 * value with who made it and from which IP.
 */
package com.ixnonix.app.types;

import java.io.Serializable;

public class TheftDashboard implements Serializable {

	/**
	 * Serial version ID
	 */
	private static final long serialVersionUID = -6200209751063655711L;

	private String name;
	private String locationID;
	/**
	 * stolen and shredded are Boolean objects left null until set, so isStolen and isShredded can
	 * return null, and unboxing that to boolean throws NullPointerException.
	 */
	private Boolean stolen;
	private int lastAccessed;
	private String lastAccessedBy;
	private String lastAccessedIp;
	private Boolean shredded;

	public TheftDashboard() {
		super();
	}

	/**
	 * Sets only name, lastAccessed and lastAccessedBy; locationID, stolen, lastAccessedIp and
	 * shredded stay null.
	 */
	public TheftDashboard(String name, int lastAccessed, String lastAccessedBy) {
		super();
		this.name = name;
		this.lastAccessed = lastAccessed;
		this.lastAccessedBy = lastAccessedBy;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
	
	public void setLocationID(String locationID) {
		this.locationID = locationID;
	}
	
	public String getLocationID() {
		return locationID;
	}

	public void setStolen(Boolean stolen) {
		this.stolen = stolen;
	}

	public Boolean isStolen() {
		return this.stolen;
	}
	
	public void setLastAccessed(int lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public int getLastAccessed() {
		return this.lastAccessed;
	}
	
	public void setLastAccessedBy(String lastAccessedBy) {
		this.lastAccessedBy = lastAccessedBy;
	}

	public String getLastAccessedBy() {
		return this.lastAccessedBy;
	}

	public void setLastAccessedIp(String lastAccessedIp) {
		this.lastAccessedIp = lastAccessedIp;
	}

	public String getLastAccessedIp() {
		return lastAccessedIp;
	}

	public void setShredded(Boolean shredded) {
		this.shredded = shredded;
	}

	public Boolean isShredded() {
		return shredded;
	}
}
