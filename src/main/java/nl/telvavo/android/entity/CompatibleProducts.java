package nl.telvavo.android.entity;

/**
 * A product that works with the one shown.
 */
public class CompatibleProducts {
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
