/*
 * Tests DatabaseAdapter on Robolectric's SQLite. A single adapter is opened on the application
 * before each test and shut with the static closeDatabase after it. retailer() builds the values
 * for one retailer row. The tests cover table creation with the tableColumnName flag column,
 * insertUpdate's insert and update branches and its failure, reopening after deletion, and
 * delete's guard against an empty where clause.
 */
package nl.telvavo.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

	private DatabaseAdapter adapter;

	@Before
	public void open() throws Exception {
		adapter = DatabaseAdapter.getInstance().open(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		DatabaseAdapter.closeDatabase();
	}

	private ContentValues retailer(String id, String name) {
		ContentValues values = new ContentValues();
		values.put("pluxCardRetailerIdentifier", id);
		values.put("pluxCardRetailerName", name);
		return values;
	}

	@Test
	public void cardTablesAreCreatedWithTheirFlags() {
		assertTrue(adapter.tableExists(DatabaseAdapter.TABLE_PLUX_CARD));
		assertTrue(adapter.tableExists(DatabaseAdapter.TABLE_PLUX_CARD_RETAILER));
		ContentValues card = new ContentValues();
		card.put("pluxCardIdentifier", "7");
		card.put("pluxCardBarcode", "123");
		adapter.insertOrThrow(DatabaseAdapter.TABLE_PLUX_CARD, card);
		// The card values never set tableColumnName, yet the stored row holds the table's flag, so
		// the insert fills it in. "Card" is the table's name in raw SQL.
		assertEquals(DatabaseAdapter.TABLE_FLAG_PLUX_CARD,
				adapter.simpleQueryForLong("SELECT tableColumnName FROM Card"));
	}

	@Test
	public void insertUpdateKeepsOneRowPerRetailer() throws Exception {
		String table = DatabaseAdapter.TABLE_PLUX_CARD_RETAILER;
		assertEquals(DatabaseAdapter.STATUS_INSERTED,
				adapter.insertUpdate(table, retailer("5", "Old"), "pluxCardRetailerIdentifier", "5"));
		// The same identifier already exists, so the second call updates that row instead of
		// adding one. The count of 1 below confirms this.
		assertEquals(DatabaseAdapter.STATUS_UPDATED,
				adapter.insertUpdate(table, retailer("5", "New"), "pluxCardRetailerIdentifier", "5"));
		Cursor c = adapter.fetchAll(table, new String[] { "pluxCardRetailerName", "tableColumnName" });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("New", c.getString(0));
		assertEquals(DatabaseAdapter.TABLE_FLAG_PLUX_CARD_RETAILER, c.getInt(1));
		c.close();
	}

	@Test
	public void anInsertUpdateWhoseInsertFailsThrows() {
		String table = DatabaseAdapter.TABLE_PLUX_CARD_RETAILER;
		ContentValues nameOnly = new ContentValues();
		nameOnly.put("pluxCardRetailerName", "Zonder id");
		// Identifier "9" is not stored, so both overloads take the insert branch. Without the
		// identifier column that insert fails, and the failure must surface as an exception.
		assertThrows(Exception.class, () -> adapter.insertUpdate(table, nameOnly, "pluxCardRetailerIdentifier", "9"));
		assertThrows(Exception.class, () -> adapter.insertUpdate(table, nameOnly, "pluxCardRetailerIdentifier=?", new String[] { "9" }));
	}

	@Test
	public void aDeletedDatabaseIsOpenedAgainForTheNextQuery() {
		assertTrue(adapter.deleteDatabase(RuntimeEnvironment.getApplication()));
		// getQueryCursor gets the context so it can open the deleted database again. The new table
		// starts empty.
		Cursor c = adapter.getQueryCursor(RuntimeEnvironment.getApplication(), DatabaseAdapter.TABLE_PLUX_CARD, null, null, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void deleteRefusesAnEmptyWhereClause() throws Exception {
		String table = DatabaseAdapter.TABLE_PLUX_CARD_RETAILER;
		adapter.insert(table, retailer("1", "A"));
		adapter.insert(table, retailer("2", "B"));
		// An empty where clause returns -1. The count below shows it removed neither row, and the
		// next call removed only row "1".
		assertEquals(-1, adapter.delete(table, "", null));
		assertEquals(1, adapter.delete(table, "pluxCardRetailerIdentifier=?", new String[] { "1" }));
		assertEquals(1, adapter.simpleQueryForLong("SELECT COUNT(*) FROM CardRetailer"));
	}
}
