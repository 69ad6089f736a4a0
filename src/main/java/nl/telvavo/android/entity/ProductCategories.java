/*
 * Carries one category's fields as text get and set pairs, including its product count and its
 * excluded flag, with nothing parsed here.
 */
package nl.telvavo.android.entity;

/**
 * A product category; isexcluded is "true" when the user left it out of the favourites.
 */
public class ProductCategories {
	private String id;
	private String title;
	/**
	 * The count is held as text and must be parsed by whoever reads it.
	 */
	private String nrproducts;
	private String thumbnail;
	/**
	 * This stays a plain string, so it can be null, "false" or anything else that was set.
	 */
	private String isexcluded;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNrproducts() {
		return nrproducts;
	}

	public void setNrproducts(String nrproducts) {
		this.nrproducts = nrproducts;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getIsexcluded() {
		return isexcluded;
	}

	public void setIsexcluded(String isexcluded) {
		this.isexcluded = isexcluded;
	}

}
