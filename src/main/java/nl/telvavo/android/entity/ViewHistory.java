package nl.telvavo.android.entity;

import java.util.Date;

/**
 * A product in the user's history, with the date it was viewed; type 2 marks a scanned one.
 */
public class ViewHistory {
	private String id;
	private int type;
	private Products products;
	private Date viewdate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Products getProducts() {
		return products;
	}

	public void setProducts(Products products) {
		this.products = products;
	}

	public Date getViewdate() {
		return viewdate;
	}

	/**
	 * Takes the service's "/Date(ms)/" text, as SpecialOperationHour.setDate does.
	 */
	public void setViewdate(String viewdate) {
		this.viewdate = new Date(Long.parseLong(viewdate.substring(viewdate.lastIndexOf("(") + 1, viewdate.lastIndexOf(")"))));
	}

}
