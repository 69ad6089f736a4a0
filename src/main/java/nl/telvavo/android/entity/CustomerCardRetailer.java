/*
 * Holds a card retailer's id, name, logo and two colour texts, and gives retailers a natural order
 * so a list of them can be sorted with Collections.sort.
 */
package nl.telvavo.android.entity;

/**
 * The retailer of a membership card; the colours are "#RRGGBB" texts.
 */
public class CustomerCardRetailer implements Comparable<CustomerCardRetailer> {
	private String id;
	private String name;
	private String logo;
	private String color1;
	private String color2;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getColor1() {
		return color1;
	}

	public void setColor1(String color1) {
		this.color1 = color1;
	}

	public String getColor2() {
		return color2;
	}

	public void setColor2(String color2) {
		this.color2 = color2;
	}

	/**
	 * Alphabetical by name, ignoring case.
	 */
	@Override
	public int compareTo(CustomerCardRetailer other) {
		// Both names must be non-null, or this throws NullPointerException. "abc" and "ABC"
		// compare as 0, and Collections.sort is stable, so such retailers keep their input order.
		return getName().compareToIgnoreCase(other.getName());
	}

}
