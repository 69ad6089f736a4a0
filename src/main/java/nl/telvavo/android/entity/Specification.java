/*
 * Holds one specification line: its name, value and unit as text, the id of its category and, once
 * it is linked, the category object itself.
 */
package nl.telvavo.android.entity;

/**
 * One specification line of a product: value "Y"/"N" or a text, unitofmeasure "-" when none.
 */
public class Specification {
	private String name;
	private String value;
	private String unitofmeasure;
	/**
	 * categoryid and specificationCategories are set separately and nothing here keeps them in
	 * step, so the object may still be null while the id is set.
	 */
	private String categoryid;
	private SpecificationCategories specificationCategories;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnitofmeasure() {
		return unitofmeasure;
	}

	public void setUnitofmeasure(String unitofmeasure) {
		this.unitofmeasure = unitofmeasure;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public SpecificationCategories getSpecificationCategories() {
		return specificationCategories;
	}

	public void setSpecificationCategories(SpecificationCategories specificationCategories) {
		this.specificationCategories = specificationCategories;
	}

}
