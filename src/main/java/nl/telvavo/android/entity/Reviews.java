/*
 * Holds one review as text fields plus a purchase date. The date setter takes the service text and
 * keeps a Date, while the getter returns that Date, so the two are not symmetric.
 */
package nl.telvavo.android.entity;

import java.util.Date;

/**
 * A review of a product; rating is a whole number as text.
 */
public class Reviews {
	private String title;
	private String name;
	private String review;
	private String advantages;
	private String disadvantages;
	private String rating;
	private Date purchaseDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public String getAdvantages() {
		return advantages;
	}

	public void setAdvantages(String advantages) {
		this.advantages = advantages;
	}

	public String getDisadvantages() {
		return disadvantages;
	}

	public void setDisadvantages(String disadvantages) {
		this.disadvantages = disadvantages;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	/**
	 * Takes the service's "/Date(ms)/" text, as SpecialOperationHour.setDate does.
	 */
	public void setPurchaseDate(String purchaseDate) {
		// The digits between the last "(" and the last ")" become milliseconds since the epoch;
		// for example, "/Date(1300000000000)/" gives 1300000000000. A text without both brackets
		// makes substring throw, and an offset inside, as in "123+0100", makes parseLong throw.
		this.purchaseDate = new Date(Long.parseLong(purchaseDate.substring(purchaseDate.lastIndexOf("(") + 1, purchaseDate.lastIndexOf(")"))));
	}

}
