/*
 * Holds one weekday's opening and closing times as three strings. Nothing is parsed or validated
 * here, so each value keeps whatever format the caller passes in, and every field stays null until
 * its setter is called.
 */
package nl.telvavo.android.entity;

public class OperationHour {
	private String dayString;
	private String openingtimeString;
	private String closingtimeString;

	public String getDayString() {
		return dayString;
	}

	public void setDayString(String dayString) {
		this.dayString = dayString;
	}

	public String getOpeningtimeString() {
		return openingtimeString;
	}

	public void setOpeningtimeString(String openingtimeString) {
		this.openingtimeString = openingtimeString;
	}

	public String getClosingtimeString() {
		return closingtimeString;
	}

	public void setClosingtimeString(String closingtimeString) {
		this.closingtimeString = closingtimeString;
	}

}
