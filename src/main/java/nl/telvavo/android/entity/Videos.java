package nl.telvavo.android.entity;

/**
 * A video of a product; the url is a YouTube link whose query is "v=<id>".
 */
public class Videos {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
