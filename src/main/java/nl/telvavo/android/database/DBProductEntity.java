/*
 * Holds one product's fields through plain get and set pairs, with no checks or conversion on the
 * way in or out.
 */
package nl.telvavo.android.database;

/**
 * A product row of the favourites database: a favourite or a scanned product.
 */
public class DBProductEntity {
	private String productid;
	private String siteid;
	private String name;
	private String description;
	/**
	 * Both prices are kept as text exactly as set, and nothing here parses or compares them, so
	 * any number handling is up to the reader.
	 */
	private String normalprice;
	private String discountprice;
	private byte[] image;

	public String getProductid() {
		return productid;
	}

	public void setProductid(String productid) {
		this.productid = productid;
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

	public String getNormalprice() {
		return normalprice;
	}

	public void setNormalprice(String normalprice) {
		this.normalprice = normalprice;
	}

	public String getDiscountprice() {
		return discountprice;
	}

	public void setDiscountprice(String discountprice) {
		this.discountprice = discountprice;
	}

	public byte[] getImage() {
		return image;
	}

	/**
	 * The array is stored as given, not copied, and getImage returns that same array, so later
	 * changes to it show through the entity.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}
}
