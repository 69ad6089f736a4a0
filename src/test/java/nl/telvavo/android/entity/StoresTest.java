/*
 * Tests the comparators of Stores and its special opening hours. The tests run under Robolectric
 * with a plain Application set through @Config. store() and special() build the fixtures.
 * Distances, webshop flags and dates are given as strings, the dates in "/Date(millis)/" form.
 */
package nl.telvavo.android.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoresTest {

	private static Stores store(String name, String city, String iswebshop, String shortDistance) {
		Stores store = new Stores();
		store.setName(name);
		store.setCity(city);
		store.setIswebshop(iswebshop);
		store.setShortDistance(shortDistance);
		return store;
	}

	private static List<String> names(List<Stores> stores) {
		List<String> names = new ArrayList<String>();
		for (Stores store : stores) {
			names.add(store.getName());
		}
		return names;
	}

	private static SpecialOperationHour special(Calendar day, String note, String opening, String closing) {
		SpecialOperationHour hour = new SpecialOperationHour();
		hour.setDate("/Date(" + day.getTimeInMillis() + ")/");
		hour.setNoteString(note);
		hour.setOpeningtimeString(opening);
		hour.setClosingtimeString(closing);
		return hour;
	}

	@Test
	public void distanceComparatorPutsTheNearestFirstAndUnknownLast() {
		List<Stores> stores = Arrays.asList(store("a", "", "false", "12.5"), store("b", "", "false", ""),
				store("c", "", "false", "3"), store("d", "", "false", "0.8"));
		Collections.sort(stores, Stores.DistanceComparator);
		assertEquals(Arrays.asList("d", "c", "a", "b"), names(stores));
	}

	@Test
	public void webshopsComeFirstAndEachGroupStaysInNameOrder() {
		List<Stores> stores = Arrays.asList(store("Zeist", "", "false", ""), store("online", "", "true", ""),
				store("amersfoort", "", "false", ""), store("Bol", "", "true", ""));
		Collections.sort(stores, Stores.NameComparator);
		// Collections.sort is stable, so sorting by name first and by webshop second leaves each
		// group in name order. "amersfoort" before "Zeist" shows that case is ignored.
		Collections.sort(stores, Stores.IsWebShopComparator);
		assertEquals(Arrays.asList("Bol", "online", "amersfoort", "Zeist"), names(stores));
	}

	@Test
	public void cityComparatorIgnoresCase() {
		List<Stores> stores = Arrays.asList(store("a", "Utrecht", "false", ""), store("b", "amsterdam", "false", ""));
		// A case-sensitive compare would put "Utrecht" first, because 'U' sorts before 'a'.
		Collections.sort(stores, Stores.CityComparator);
		assertEquals(Arrays.asList("b", "a"), names(stores));
	}

	@Test
	public void specialHoursAreFoundForTheDayAtTheOffset() {
		Calendar christmas = Calendar.getInstance();
		christmas.set(2024, Calendar.DECEMBER, 25, 0, 0, 0);
		Calendar boxingDay = (Calendar) christmas.clone();
		boxingDay.add(Calendar.DATE, 1);
		SpecialOperationHour first = special(christmas, "Eerste Kerstdag", "00:00", "00:00");
		SpecialOperationHour second = special(boxingDay, "Tweede Kerstdag", "12:00", "17:00");
		Stores store = new Stores();
		// The hours are stored day two first, so both the lookup and the text must work by date,
		// not by list position.
		store.setSpecialOperationhourArrayList(new ArrayList<SpecialOperationHour>(Arrays.asList(second, first)));

		Calendar afternoon = (Calendar) christmas.clone();
		afternoon.set(Calendar.HOUR_OF_DAY, 15);
		// The afternoon hour shows that the time of day is ignored. Offset 0 gives Christmas
		// itself, 1 the day after, and 2 a day with no entry, so null.
		assertSame(first, store.getSpecialOperationhourByDate(afternoon.getTime(), 0));
		assertSame(second, store.getSpecialOperationhourByDate(afternoon.getTime(), 1));
		assertNull(store.getSpecialOperationhourByDate(afternoon.getTime(), 2));
		// The text lists the days in date order. The 00:00 - 00:00 day shows only its note,
		// followed by a space.
		assertEquals("25-12-2024 Eerste Kerstdag \n26-12-2024 Tweede Kerstdag 12:00 - 17:00",
				store.getSpecialOperationHourHtmlString().toString());
	}
}
