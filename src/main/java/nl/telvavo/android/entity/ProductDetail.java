/*
 * Carries the full detail of one product: identity, descriptive texts, prices, discount data,
 * review figures and five related lists. Every scalar value is stored as a string exactly as
 * given, and every getter returns the same field its setter assigned, so the class only holds data
 * and applies no rules of its own. Callers fill it through the setters and read it back through
 * the getters in any order; a field that was never set reads as null.
 */
package nl.telvavo.android.entity;

import java.util.ArrayList;

/**
 * Product details
 */
public class ProductDetail {
	private String id;
	private String siteid;
	private String publish;
	private String code;
	private String name;
	private String shortdescription;
	private String longdescription;
	/**
	 * The regular and discount prices are strings, so a caller that needs arithmetic or sorting
	 * must parse them itself and handle values that are null or not numeric.
	 */
	private String priceincvalue;
	private String discounttitle;
	private String discountpriceincvalue;
	/**
	 * The end date is raw text; nothing here converts it to a date or compares it.
	 */
	private String enddate;
	private String discountcoupon;
	/**
	 * Kept as a string rather than a boolean, so the caller decides which values mean true.
	 */
	private String onsale;
	private String marketingtext;
	private String weburl;
	/**
	 * Both review values are strings; no number check is applied to either.
	 */
	private String reviewaverage;
	private String reviewcount;

	// for arraylist
	private ArrayList<Images> images;
	/**
	 * Each list field is null until its setter runs, and an object built without them hands back
	 * null, not an empty list, so callers must check before iterating.
	 */
	private ArrayList<Specification> specificationArrayList;
	private ArrayList<Videos> videosArrayList;
	private ArrayList<Accessories> accessoriesArrayList;
	private ArrayList<CompatibleProducts> compatibleProductsArrayList;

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

	public String getPublish() {
		return publish;
	}

	public void setPublish(String publish) {
		this.publish = publish;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortdescription() {
		return shortdescription;
	}

	public void setShortdescription(String shortdescription) {
		this.shortdescription = shortdescription;
	}

	public String getLongdescription() {
		return longdescription;
	}

	public void setLongdescription(String longdescription) {
		this.longdescription = longdescription;
	}

	public String getPriceincvalue() {
		return priceincvalue;
	}

	public void setPriceincvalue(String priceincvalue) {
		this.priceincvalue = priceincvalue;
	}

	public String getDiscounttitle() {
		return discounttitle;
	}

	public void setDiscounttitle(String discounttitle) {
		this.discounttitle = discounttitle;
	}

	public String getDiscountpriceincvalue() {
		return discountpriceincvalue;
	}

	public void setDiscountpriceincvalue(String discountpriceincvalue) {
		this.discountpriceincvalue = discountpriceincvalue;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public String getDiscountcoupon() {
		return discountcoupon;
	}

	public void setDiscountcoupon(String discountcoupon) {
		this.discountcoupon = discountcoupon;
	}

	public String getOnsale() {
		return onsale;
	}

	public void setOnsale(String onsale) {
		this.onsale = onsale;
	}

	public String getMarketingtext() {
		return marketingtext;
	}

	public void setMarketingtext(String marketingtext) {
		this.marketingtext = marketingtext;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public String getReviewaverage() {
		return reviewaverage;
	}

	public String getReviewcount() {
		return reviewcount;
	}

	public void setReviewaverage(String reviewaverage) {
		this.reviewaverage = reviewaverage;
	}

	public void setReviewcount(String reviewcount) {
		this.reviewcount = reviewcount;
	}

	public ArrayList<Images> getImages() {
		return images;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show up through the
	 * getter, and changes made through the getter alter the caller's list too.
	 */
	public void setImages(ArrayList<Images> images) {
		this.images = images;
	}

	public ArrayList<Specification> getSpecificationArrayList() {
		return specificationArrayList;
	}

	public void setSpecificationArrayList(
			ArrayList<Specification> specificationArrayList) {
		this.specificationArrayList = specificationArrayList;
	}

	public ArrayList<Videos> getVideosArrayList() {
		return videosArrayList;
	}

	public void setVideosArrayList(ArrayList<Videos> videosArrayList) {
		this.videosArrayList = videosArrayList;
	}

	public ArrayList<Accessories> getAccessoriesArrayList() {
		return accessoriesArrayList;
	}

	public void setAccessoriesArrayList(
			ArrayList<Accessories> accessoriesArrayList) {
		this.accessoriesArrayList = accessoriesArrayList;
	}

	public ArrayList<CompatibleProducts> getCompatibleProductsArrayList() {
		return compatibleProductsArrayList;
	}

	public void setCompatibleProductsArrayList(
			ArrayList<CompatibleProducts> compatibleProductsArrayList) {
		this.compatibleProductsArrayList = compatibleProductsArrayList;
	}
}
