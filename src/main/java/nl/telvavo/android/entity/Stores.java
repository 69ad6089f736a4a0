/*
 * Holds one store's details as text together with its weekly and special hours, folders and
 * images, and supplies comparators that sort store lists by distance, name, city or webshop flag.
 * getSpecialOperationhourByDate finds special hours by calendar day, and
 * getSpecialOperationHourHtmlString renders them as styled lines. Both read the special list,
 * which starts empty, so they work before any setter runs.
 */
package nl.telvavo.android.entity;

import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A store of a retailer (site). Coordinates, ids and flags are text as the service sends them;
 * iswebshop is "true" or "false", shortDistance the distance in km ("1.2"), empty when unknown.
 */
public class Stores {
	private String id;
	private String siteid;
	private String name;
	private String address1;
	private String address2;
	private String addressno;
	private String zipcode;
	private String city;
	private String phone;
	private String latitude;
	private String longitude;
	private String image;
	private String iswebshop;
	private String website;
	private String parkinginfo;
	private String shortDistance;
	/**
	 * Unlike the special list, these three lists start null, and their getters return null until
	 * they are set.
	 */
	private ArrayList<OperationHour> operationhourArrayList;
	private ArrayList<Folders> foldersArrayList;
	private ArrayList<Images> storeImageArrayList;
	/**
	 * Days with other hours than the weekly ones (holidays), each with its date.
	 */
	private ArrayList<SpecialOperationHour> specialOperationhourArrayList = new ArrayList<SpecialOperationHour>();

	/**
	 * Nearest first; a store without a distance comes last.
	 */
	public static final Comparator<Stores> DistanceComparator = new Comparator<Stores>() {
		@Override
		public int compare(Stores s1, Stores s2) {
			// An unknown distance becomes MAX_VALUE, so for "1.2" against "" this gives -1 and the
			// known store sorts first, while two unknown stores compare equal.
			return Double.compare(distance(s1), distance(s2));
		}

		private double distance(Stores s) {
			// A text that is not a plain number, such as "1,2", makes parseDouble throw
			// NumberFormatException.
			return s.getShortDistance() == null || s.getShortDistance().equals("") ? Double.MAX_VALUE : Double.parseDouble(s.getShortDistance());
		}
	};

	public static final Comparator<Stores> NameComparator = new Comparator<Stores>() {
		@Override
		public int compare(Stores s1, Stores s2) {
			// Both names must be non-null; the same holds for the cities in CityComparator.
			return s1.getName().compareToIgnoreCase(s2.getName());
		}
	};

	public static final Comparator<Stores> CityComparator = new Comparator<Stores>() {
		@Override
		public int compare(Stores s1, Stores s2) {
			return s1.getCity().compareToIgnoreCase(s2.getCity());
		}
	};

	/**
	 * Webshops ("true") before the stores.
	 */
	public static final Comparator<Stores> IsWebShopComparator = new Comparator<Stores>() {
		@Override
		public int compare(Stores s1, Stores s2) {
			// The arguments are swapped because Boolean.compare puts false before true. For s1
			// "true" and s2 "false" this is compare(false, true) = -1, so s1 comes first. Any text
			// other than exactly "true" counts as a store, and a null flag throws.
			return Boolean.compare(s2.getIswebshop().equals("true"), s1.getIswebshop().equals("true"));
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSiteid() {
		return siteid;
	}

	public void setSiteid(String siteid) {
		this.siteid = siteid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getAddressno() {
		return addressno;
	}

	public void setAddressno(String addressno) {
		this.addressno = addressno;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getIswebshop() {
		return iswebshop;
	}

	public void setIswebshop(String iswebshop) {
		this.iswebshop = iswebshop;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getParkinginfo() {
		return parkinginfo;
	}

	public void setParkinginfo(String parkinginfo) {
		this.parkinginfo = parkinginfo;
	}

	public String getShortDistance() {
		return shortDistance;
	}

	public void setShortDistance(String shortDistance) {
		this.shortDistance = shortDistance;
	}

	public ArrayList<OperationHour> getOperationhourArrayList() {
		return operationhourArrayList;
	}

	public void setOperationhourArrayList(ArrayList<OperationHour> operationhourArrayList) {
		this.operationhourArrayList = operationhourArrayList;
	}

	public ArrayList<Folders> getFoldersArrayList() {
		return foldersArrayList;
	}

	public void setFoldersArrayList(ArrayList<Folders> foldersArrayList) {
		this.foldersArrayList = foldersArrayList;
	}

	public ArrayList<Images> getStoreImageArrayList() {
		return storeImageArrayList;
	}

	public void setStoreImageArrayList(ArrayList<Images> storeImageArrayList) {
		this.storeImageArrayList = storeImageArrayList;
	}

	/**
	 * This replaces the list outright; a null list makes both methods below throw when they
	 * iterate it.
	 */
	public void setSpecialOperationhourArrayList(ArrayList<SpecialOperationHour> specialOperationhourArrayList) {
		this.specialOperationhourArrayList = specialOperationhourArrayList;
	}

	/**
	 * The special hours of the day dayOffset days after date (0 = that day itself), or null when
	 * that day has the weekly hours.
	 */
	public SpecialOperationHour getSpecialOperationhourByDate(Date date, int dayOffset) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		// Calendar.add rolls over month and year ends, so the last day of a year with offset 1
		// gives the first day of the next.
		day.add(Calendar.DATE, dayOffset);
		Calendar special = Calendar.getInstance();
		for (SpecialOperationHour hour : specialOperationhourArrayList) {
			special.setTime(hour.getDate());
			// Matching YEAR and DAY_OF_YEAR ignores the time of day. If two entries fall on the
			// same day, the first in list order wins.
			if (special.get(Calendar.YEAR) == day.get(Calendar.YEAR) && special.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
				return hour;
			}
		}
		return null;
	}

	/**
	 * The special days in date order, one a line: the date in bold, the note and the hours (none
	 * when closed). Empty when there are none.
	 */
	public Spanned getSpecialOperationHourHtmlString() {
		// The copy is sorted so the stored list keeps its order; Collections.sort relies on
		// SpecialOperationHour's own ordering.
		ArrayList<SpecialOperationHour> hours = new ArrayList<SpecialOperationHour>(specialOperationhourArrayList);
		Collections.sort(hours);
		// The format uses the device's default time zone, so the day shown follows the device's
		// zone.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		StringBuilder html = new StringBuilder();
		for (SpecialOperationHour hour : hours) {
			// The builder is empty only before the first entry, so "<br/>" goes in front of the
			// second and later ones. The note and hours are appended as they are, so any markup in
			// them is rendered too.
			html.append(html.length() == 0 ? "" : "<br/>").append("<b>").append(format.format(hour.getDate())).append("</b> ")
					.append(hour.getNoteString()).append(" ").append(hour.getOpeningAndClosingStringWithoutClosing());
		}
		// fromHtml turns the b tags into bold spans and the br tags into line breaks.
		return Html.fromHtml(html.toString());
	}

}
