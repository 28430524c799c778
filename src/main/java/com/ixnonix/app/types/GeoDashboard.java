package com.ixnonix.app.types;

/**
 * The last known position of a theft guard dashboard (device). 0, 0 means unknown.
 */
public class GeoDashboard {

	private String locationID;
	private String city;
	/**
	 * Float holds about 7 digits: near latitude 52 one step is about 4e-6 degrees, roughly 0.4 m.
	 * Unset, both are 0, which reads as unknown.
	 */
	private float latitude;
	private float longitude;

	public String getLocationID() {
		return locationID;
	}

	public void setLocationID(String locationID) {
		this.locationID = locationID;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
}
