/*
 * Carries one accessory's fields as plain get and set pairs, with no checks or conversion.
 */
package nl.telvavo.android.entity;

/**
 * An accessory of a product.
 */
public class Accessories {
	private String id;
	/**
	 * siteid is kept as text, like the siteid of Stores, and is not checked against any retailer
	 * here.
	 */
	private String siteid;
	private String name;
	private String description;
	private String image;
	/**
	 * The price stays a string as set; a reader must parse it before doing any arithmetic.
	 */
	private String priceincvalue;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSiteid() {
		return siteid;
	}

	public void setSiteid(String siteid) {
		this.siteid = siteid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPriceincvalue() {
		return priceincvalue;
	}

	public void setPriceincvalue(String priceincvalue) {
		this.priceincvalue = priceincvalue;
	}

}
