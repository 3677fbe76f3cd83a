/*
 * Describes a shop location as the API sends it, mapped by Gson through the SerializedName keys.
 * distance is transient, so Gson neither reads nor writes it, and it stays 0 until code sets it
 * with setDistance.
 */
package mk.abix.promotioninmotion.datamodel;

import com.google.gson.annotations.SerializedName;

/**
 * A shop's location. distance is the device's distance in metres, set by the queries that read it.
 */
public class Location {

	@SerializedName("Id")
	int id;

	@SerializedName("Name")
	String name;

	@SerializedName("Address")
	String address;

	@SerializedName("Phone")
	String phone;

	@SerializedName("Description")
	String description;

	/**
	 * Latitude and longitude are in degrees. If a key is missing from the JSON, the field keeps 0.
	 */
	@SerializedName("Latitude")
	double latitude;

	@SerializedName("Longitude")
	double longitude;

	/**
	 * As an int, this holds whole metres, and Promotion.compareTo sorts on it.
	 */
	transient int distance;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
