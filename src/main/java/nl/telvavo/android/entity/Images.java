package nl.telvavo.android.entity;

/**
 * An image of a product or store.
 */
public class Images {
	private String url;
	private String isdefault;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIsdefault() {
		return isdefault;
	}

	public void setIsdefault(String isdefault) {
		this.isdefault = isdefault;
	}

}
