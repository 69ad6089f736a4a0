package nl.telvavo.android.entity;

/**
 * The category a specification line is shown under.
 */
public class SpecificationCategories {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
