package nl.telvavo.android.entity;

/**
 * A discount folder of a retailer, shown through its weburl.
 */
public class Folders implements Comparable<Folders> {
	private String id;
	private String title;
	private String enddate;
	private String thumbnailurl;
	private String weburl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public String getThumbnailurl() {
		return thumbnailurl;
	}

	public void setThumbnailurl(String thumbnailurl) {
		this.thumbnailurl = thumbnailurl;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	/**
	 * The folder that ends first comes first; enddate is the service's "/Date(ms)/" text.
	 */
	@Override
	public int compareTo(Folders other) {
		return Long.compare(endMillis(), other.endMillis());
	}

	private long endMillis() {
		return Long.parseLong(enddate.substring(enddate.lastIndexOf("(") + 1, enddate.lastIndexOf(")")));
	}

}
