/*
 * Describes one site with an id, a display name, four image URLs, a web store id, a category id, a
 * click-and-collect value and an abbreviation. Every field is a string that the setters store as
 * given and the getters return unchanged, with no parsing, validation or defaults. A field that
 * was never set reads back as null.
 */
package nl.telvavo.android.entity;

/**
 * Sites
 */
public class Sites {
	private String id;
	private String nameString;
	/**
	 * The four URL fields are plain text; nothing here checks that they form a valid address.
	 */
	private String maplogourl;
	private String maplogoinverseurl;
	private String customerthumburl;
	private String customerbarurl;
	private String webstoreid;
	private String categoryId;
	/**
	 * Kept as a string, not a boolean, so the caller must interpret its value.
	 */
	private String clickAndCollect;
	private String abbreviation;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNameString() {
		return nameString;
	}

	public void setNameString(String nameString) {
		this.nameString = nameString;
	}

	public String getMaplogourl() {
		return maplogourl;
	}

	public void setMaplogourl(String maplogourl) {
		this.maplogourl = maplogourl;
	}

	public String getMaplogoinverseurl() {
		return maplogoinverseurl;
	}

	public void setMaplogoinverseurl(String maplogoinverseurl) {
		this.maplogoinverseurl = maplogoinverseurl;
	}

	public String getCustomerthumburl() {
		return customerthumburl;
	}

	public void setCustomerthumburl(String customerthumburl) {
		this.customerthumburl = customerthumburl;
	}

	public String getCustomerbarurl() {
		return customerbarurl;
	}

	public void setCustomerbarurl(String customerbarurl) {
		this.customerbarurl = customerbarurl;
	}

	public String getWebstoreid() {
		return webstoreid;
	}

	public void setWebstoreid(String webstoreid) {
		this.webstoreid = webstoreid;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getClickAndCollect() {
		return clickAndCollect;
	}

	public void setClickAndCollect(String clickAndCollect) {
		this.clickAndCollect = clickAndCollect;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

}
