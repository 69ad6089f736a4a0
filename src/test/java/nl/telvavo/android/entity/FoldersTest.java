/*
 * Checks that the natural ordering of Folders sorts by the millis inside the "/Date(millis)/" end
 * date, earliest first: 999000000000 (b), 1400000000000 (c), 1735000000000 (a).
 */
package nl.telvavo.android.entity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FoldersTest {

	private static Folders folder(String id, long end) {
		Folders folder = new Folders();
		folder.setId(id);
		folder.setEnddate("/Date(" + end + ")/");
		return folder;
	}

	@Test
	public void theFolderThatEndsFirstComesFirst() {
		List<Folders> folders = Arrays.asList(folder("a", 1735000000000L), folder("b", 999000000000L), folder("c", 1400000000000L));
		Collections.sort(folders);
		List<String> ids = new ArrayList<String>();
		for (Folders folder : folders) {
			ids.add(folder.getId());
		}
		assertEquals(Arrays.asList("b", "c", "a"), ids);
	}
}
