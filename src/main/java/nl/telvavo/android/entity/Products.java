/*
 * Holds one product entry for a list, with store, price, discount, stock and distance data, and
 * decides how such entries sort. Values are kept as strings apart from distance, sort mode and
 * view count. Before sorting, callers set the sort mode with setSortMethod to one of the three
 * constants; compareTo then orders by price ascending, price descending, or view count descending.
 * Only the mode of the object on which compareTo is called is read, so every entry in one list
 * should carry the same mode to get a consistent order.
 */
package nl.telvavo.android.entity;

import java.util.ArrayList;

/**
 * Products list
 */
public class Products implements Comparable<Products> {
	private String id;
	private String storeid;
	private String siteid;
	private String storeName;
	private String name;
	private String description;
	private String priceincvat;
	private String marketingtext;
	private String discountpriceincvat;
	private String discounttitle;
	private String discountenddate;
	private String discountcoupon;
	/**
	 * Distance is a whole-number long, unlike the string prices; nothing here says which unit it
	 * counts in.
	 */
	private long distance;

	private String barcode;
	private String image;
	/**
	 * Holds a second Products instance. This class only stores and returns it.
	 */
	private Products products;
	private String stock;
	private ArrayList<Stores> storesArrayList;
	private int sortMethod;
	private int viewCount;

	/**
	 * Sort modes read by compareTo; any value other than the two price modes falls through to
	 * view-count order.
	 */
	public static final int SORT_BY_POPULARITY = 0;
	public static final int SORT_BY_PRICE_ASC = 1;
	public static final int SORT_BY_PRICE_DESC = 2;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSiteid() {
		return siteid;
	}

	public String getStoreid() {
		return storeid;
	}

	public void setStoreid(String storeid) {
		this.storeid = storeid;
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

	public String getPriceincvat() {
		return priceincvat;
	}

	public String getMarketingtext() {
		return marketingtext;
	}

	public void setMarketingtext(String marketingtext) {
		this.marketingtext = marketingtext;
	}

	public void setPriceincvat(String priceincvat) {
		this.priceincvat = priceincvat;
	}

	public String getDiscountpriceincvat() {
		return discountpriceincvat;
	}

	public void setDiscountpriceincvat(String discountpriceincvat) {
		this.discountpriceincvat = discountpriceincvat;
	}

	public String getDiscounttitle() {
		return discounttitle;
	}

	public void setDiscounttitle(String discounttitle) {
		this.discounttitle = discounttitle;
	}

	public String getDiscountenddate() {
		return discountenddate;
	}

	public void setDiscountenddate(String discountenddate) {
		this.discountenddate = discountenddate;
	}

	public String getDiscountcoupon() {
		return discountcoupon;
	}

	public void setDiscountcoupon(String discountcoupon) {
		this.discountcoupon = discountcoupon;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Products getProducts() {
		return products;
	}

	public void setProducts(Products products) {
		this.products = products;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public String getStock() {
		return this.stock;
	}

	public ArrayList<Stores> getStoresArrayList() {
		return storesArrayList;
	}

	public void setStoresArrayList(ArrayList<Stores> storesArrayList) {
		this.storesArrayList = storesArrayList;
	}

	/**
	 * Returns the integer sort mode that compareTo reads.
	 */
	public int isSortMethod() {
		return this.sortMethod;
	}

	public void setSortMethod(int sortMethod) {
		this.sortMethod = sortMethod;
	}

	public int getViewCount() {
		return this.viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	@Override
	public int compareTo(Products compareProduct) {
		// Price modes parse priceincvat on both objects each time they are compared, so that field
		// must hold a decimal number; null throws NullPointerException and non-numeric text throws
		// NumberFormatException. Example for ascending: "9.99" against "12.50" gives a negative
		// result, so this entry sorts first; descending swaps the operands, so it sorts after.
		int result = 0;
		if (this.sortMethod == Products.SORT_BY_PRICE_ASC) {
			Float currentProductIncVat = Float.parseFloat(this.priceincvat);
			result = currentProductIncVat.compareTo(Float
					.parseFloat(compareProduct.priceincvat));
		} else if (this.sortMethod == Products.SORT_BY_PRICE_DESC) {
			Float compareProductIncVat = Float
					.parseFloat(compareProduct.priceincvat);
			result = compareProductIncVat.compareTo(Float
					.parseFloat(this.priceincvat));
		} else {
			// The operands are reversed so that higher view counts come first: this with 5 views
			// against another with 8 gives 8 compared to 5, a positive result, so this entry sorts
			// after.
			Integer compareProductCount = compareProduct.viewCount;
			result = compareProductCount.compareTo(this.viewCount);
		}

		return result;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

}
