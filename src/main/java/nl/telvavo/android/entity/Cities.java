/*
 * Holds a city name and its store count, both kept as plain strings with no parsing or checks.
 */
package nl.telvavo.android.entity;

public class Cities {
	private String city;
	private String storecount;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStorecount() {
		return storecount;
	}

	public void setStorecount(String storecount) {
		this.storecount = storecount;
	}
}
