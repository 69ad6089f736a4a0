/*
 * Holds one product's stock and availability record for one store and orders such records by
 * distance. Most fields are strings stored as given. The usetext flag and stocktext are stored
 * next to the numeric stock so that a caller can show either a text or a count. compareTo parses
 * the distance of both records, so each record must carry a numeric distance before a list of them
 * is sorted.
 */
package nl.telvavo.android.entity;

/**
 * stocks represent product availability info
 */
public class Stocks implements Comparable<Stocks> {
	private String id;
	private String productid;
	private String storeid;
	private String stock;
	/**
	 * These availability flags are kept as strings rather than booleans, so the caller must
	 * interpret their values.
	 */
	private String isonline;
	private String onsale;
	private String deliverydate;
	/**
	 * Stored as text and parsed by compareTo only when records are compared.
	 */
	private String distance;
	private String clickandcollect;
	private String showstock;
	private boolean usetext;// else use stock nr
	private String stocktext;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductid() {
		return productid;
	}

	public void setProductid(String productid) {
		this.productid = productid;
	}

	public String getStoreid() {
		return storeid;
	}

	public void setStoreid(String storeid) {
		this.storeid = storeid;
	}

	public String getStock() {
		return stock;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public String getIsonline() {
		return isonline;
	}

	public void setIsonline(String isonline) {
		this.isonline = isonline;
	}

	public String getOnsale() {
		return onsale;
	}

	public void setOnsale(String onsale) {
		this.onsale = onsale;
	}

	public String getDeliverydate() {
		return deliverydate;
	}

	public void setDeliverydate(String deliverydate) {
		this.deliverydate = deliverydate;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getClickandcollect() {
		return clickandcollect;
	}

	public void setClickandcollect(String clickandcollect) {
		this.clickandcollect = clickandcollect;
	}

	public String getShowstock() {
		return showstock;
	}

	public void setShowstock(String showstock) {
		this.showstock = showstock;
	}

	public boolean getUsetext() {
		return usetext;
	}

	public void setUsetext(boolean usetext) {
		this.usetext = usetext;
	}

	public String getStocktext() {
		return stocktext;
	}

	public void setStocktext(String stocktext) {
		this.stocktext = stocktext;
	}

	@Override
	public int compareTo(Stocks stocks) {

		// Distances are parsed on every comparison, so sorting needs a parseable number in each
		// record; null throws NullPointerException and other text throws NumberFormatException.
		// Example: "1.5" against "0.8" returns a positive result, so the nearer record at 0.8
		// sorts first.
		Double first = Double.parseDouble(this.getDistance());
		Double second = Double.parseDouble(stocks.getDistance());

		return first.compareTo(second);
	}
}
