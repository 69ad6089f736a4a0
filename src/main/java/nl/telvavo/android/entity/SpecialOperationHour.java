/*
 * Holds an exception to the normal opening hours for one date and sorts such entries by date. An
 * opening time of exactly "00:00" marks the day as closed, which changes the display text. setDate
 * must run before getDate or compareTo is used, because the date stays null until then.
 */
package nl.telvavo.android.entity;

import java.util.Date;

import nl.telvavo.android.utilities.MyApplication;
import nl.telvavo.mobile.android.R;

public class SpecialOperationHour implements Comparable<SpecialOperationHour> {
	private Date date;
	private String noteString;
	private String openingtimeString;
	private String closingtimeString;

	public String getNoteString() {
		return noteString;
	}

	public void setNoteString(String noteString) {
		this.noteString = noteString;
	}

	public String getOpeningtimeString() {
		return openingtimeString;
	}

	public String getOpeningAndClosingString() {
		if (isOpenThisDay()) {
			return getOpeningtimeString() + " - " + getClosingtimeString();
		} else {
			// A closed day shows a localized word read from the application's string resources, so
			// the application context must be available when this is called.
			return MyApplication.getAppContext().getString(R.string.close);
		}
	}

	public String getOpeningAndClosingStringWithoutClosing() {
		if (isOpenThisDay()) {
			return getOpeningtimeString() + " - " + getClosingtimeString();
		} else {
			// Unlike the method above, a closed day gives an empty string here, so the caller can
			// simply show nothing.
			return "";
		}
	}

	public Boolean isOpenThisDay() {
		// Only the literal "00:00" counts as closed; a null opening time throws
		// NullPointerException here.
		return !getOpeningtimeString().equals("00:00");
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

	public Date getDate() {
		return date;
	}

	public void setDate(String startdate) {
		// Takes the text between the last "(" and the last ")" and reads it as milliseconds since
		// the epoch; "x(1000)y" gives "1000" and so a Date 1000 ms after the epoch. Input with no
		// parentheses makes substring throw, and non-numeric text between them throws
		// NumberFormatException.
		String result = startdate
				.substring(startdate.lastIndexOf("(") + 1,
						startdate.lastIndexOf(")"));
		date = new Date(Long.parseLong(result));
	}

	@Override
	public int compareTo(SpecialOperationHour other) {
		// Orders entries by date, earliest first; it throws if either date was never set.
		return this.getDate().compareTo(other.getDate());
	}

}
