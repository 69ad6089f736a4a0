package nl.telvavo.android.entity;

/**
 * A membership card: its barcode, the barcode type (an index 0..7 as text) and the distance to the
 * nearest store of its retailer.
 */
public class CustomerCards implements Comparable<CustomerCards> {
	private String id;
	private String barcode;
	private String barcodeType;
	private String distance;
	private CustomerCardRetailer customerCardRetailer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public void setBarcodeType(String barcodeType) {
		this.barcodeType = barcodeType;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public CustomerCardRetailer getCustomerCardRetailer() {
		return customerCardRetailer;
	}

	public void setCustomerCardRetailer(CustomerCardRetailer customerCardRetailer) {
		this.customerCardRetailer = customerCardRetailer;
	}

	/**
	 * Nearest first: the distances (km, as text) are compared as numbers.
	 */
	@Override
	public int compareTo(CustomerCards other) {
		return Double.compare(Double.parseDouble(getDistance()), Double.parseDouble(other.getDistance()));
	}

}
