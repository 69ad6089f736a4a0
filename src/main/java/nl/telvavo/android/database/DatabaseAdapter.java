package nl.telvavo.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.Vector;

/**
 * Provides access to the database used by the application.
 */
public class DatabaseAdapter {

	private static final String TAG = "DatabaseAdapter";

	private static final String DATABASE_NAME = "plux.sqlite";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases created with a lower
	 * version.
	 */
	private static final int DATABASE_VERSION = 1;

	// Creation of the tables
	private static final String CREATE_TABLE_PLUX_CARD = 
	"CREATE TABLE IF NOT EXISTS Card ("
	+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ "pluxCardIdentifier TEXT NOT NULL, "
	+ "pluxCardBarcode TEXT, "
	+ "pluxCardBarcodeType TEXT, "
	+ "pluxCardDistance TEXT, "
	+ "pluxCardRetailerId TEXT, "
	+ "tableColumnName TINYINT DEFAULT '0');";

	/**
	 * Retailer identifiers carry no UNIQUE constraint. One row per identifier is kept only because
	 * insertUpdate updates before it inserts.
	 */
	private static final String CREATE_TABLE_PLUX_CARD_RETAILER = 
	"CREATE TABLE IF NOT EXISTS CardRetailer ("
	+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ "pluxCardRetailerIdentifier TEXT NOT NULL, "
	+ "pluxCardRetailerName TEXT, "
	+ "pluxCardRetailerLogo TEXT, "
	+ "pluxCardRetailerColor1 TEXT, "
	+ "pluxCardRetailerColor2 TEXT, "
	+ "tableColumnName TINYINT DEFAULT '1');";

	private DatabaseHelper databaseHelper;
	

	private static DatabaseAdapter instance = null;

	private SQLiteDatabase database;

    /**
     * These names must match the table names in the CREATE statements above.
     */
    public static final String TABLE_PLUX_CARD = "Card";
    public static final String TABLE_PLUX_CARD_RETAILER = "CardRetailer";


	/**
	 * These values match the tableColumnName defaults of the two tables: 0 for Card and 1 for
	 * CardRetailer.
	 */
	public static final int TABLE_FLAG_PLUX_CARD = 0;
	public static final int TABLE_FLAG_PLUX_CARD_RETAILER = 1;

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// If either statement throws, the transaction is not marked successful and
			// endTransaction rolls back both tables. The error is only logged.
			db.beginTransaction();
			
			try {
				db.execSQL(CREATE_TABLE_PLUX_CARD);
				db.execSQL(CREATE_TABLE_PLUX_CARD_RETAILER);
				
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("Database adapter", e.getMessage());
			} finally {
				db.endTransaction();
			}		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The CREATE statements use IF NOT EXISTS, so existing tables keep their rows and only
			// missing tables are added.
			onCreate(db);
			
			
			db.beginTransaction();
			
			try {
				
				
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("Database adapter", e.getMessage());
			} finally {
				db.endTransaction();
			}			
		}
		
		@Override
		public synchronized void close() {
			super.close();
		}
		
	}
	

	public static final int STATUS_INSERTED = 1;
	public static final int STATUS_UPDATED = 2;
	
	private DatabaseAdapter() {

	}
	
	/**
	 * Opens the database and instantiates a {@link DatabaseHelper} object
	 * 
	 * @param ctx the context used to open the database
	 * @return this adapter
	 * @throws SQLiteException
	 * @throws GeneralSecurityException
	 */
	public DatabaseAdapter open(Context ctx) throws SQLiteException,
			GeneralSecurityException {

		databaseHelper = new DatabaseHelper(ctx);
		// getWritableDatabase runs onCreate when the file is new and onUpgrade when its stored
		// version is lower.
		database = databaseHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Also clears the singleton, so the next getInstance returns a new adapter that is not open.
	 */
	public static void closeDatabase() {
		if (instance != null && instance.databaseHelper != null) {
			instance.databaseHelper.close();
			instance.database = null;
		}
		instance = null;
	}

	/**
	 * Creates the singleton instance of {@link DatabaseAdapter} or returns
	 * the existing instance
	 * 
	 * @return the singleton instance
	 */
	public static DatabaseAdapter getInstance() {

		// Creating the instance does not open the database. Only getQueryCursor opens it on
		// demand; every other method needs open or createDatabase to have been called first.
		if (instance == null) {
			instance = new DatabaseAdapter();
		}

		return instance;
	}

	/**
	 * Executes a create table statement
	 * 
	 * @param sqlstatement the statement to execute
	 */
	public void createTable(String sqlstatement) {
		database.execSQL(sqlstatement);
	}

	/**
	 * ContentValues are inserted or replaced by using one SQL-function
	 * 
	 * @param table
	 * @param values
	 * @throws Exception if the insert failed
	 */
	public void insertReplace(String table, ContentValues values)
			throws Exception {
		if (database
				.insertWithOnConflict(table, null, values,
						SQLiteDatabase.CONFLICT_REPLACE) < 0) {
			Exception e = new Exception("Error executing insert on table"
					+ table);
			e.setStackTrace(Thread.currentThread().getStackTrace());
			throw (e);
		}
	}
	
	/**
	 * ContentValues are updated using the specified arguments
	 * @param table
	 * @param values
	 * @param WHERE
	 * @param args
	 * @return the number of rows affected
	 */
	public long updateTable(String table, ContentValues values,String WHERE,String[] args) {
		return database.update(table, values, WHERE, args);
	}

	/**
	 * Content values are updated or inserted, matching the row on its _id
	 * 
	 * @param table
	 * @param values
	 * @param identifier
	 * @return {@link #STATUS_INSERTED} or {@link #STATUS_UPDATED}
	 * @throws Exception if the update failed
	 */
	public int insertUpdate(String table, ContentValues values, String identifier)
			throws Exception {
		return insertUpdate(table, values, "_id", identifier);
	}

	/**
	 * Contentvalues are updated or inserted, matching the row on the given column
	 * 
	 * @param table
	 * @param values
	 * @param columnName
	 * @param identifier
	 * @return {@link #STATUS_INSERTED} or {@link #STATUS_UPDATED}
	 * @throws Exception if the update or the insert failed
	 */
	public int insertUpdate(String table, ContentValues values, String columnName,
			String identifier) throws Exception {
		// Updates first and inserts only when no row matched. Every row whose column equals the
		// identifier is updated, which can be more than one. columnName goes into the SQL text as
		// is; only identifier is bound.
		int status;
      long rowsUpdated = database.updateWithOnConflict(table, values,
                columnName + "=?",
                new String[]{identifier}, SQLiteDatabase.CONFLICT_FAIL);

      if(rowsUpdated == 0) {
             database.insertOrThrow(table, null, values);
             status = STATUS_INSERTED;
      } else if(rowsUpdated < 0 ) {
             Exception e = new Exception("Error executing updating on table"
                         + table);
             e.setStackTrace(Thread.currentThread().getStackTrace());
             throw (e);
      } else {
             status = STATUS_UPDATED;
      }

		return status;
	}
	
	/**
	 * Same as above, but the caller supplies the whole where clause and its arguments. If the
	 * clause does not match the row that the values create, every repeated call inserts another
	 * row.
	 */
	public int insertUpdate(String table, ContentValues values, String whereClause, String[] identifier) throws Exception {
        int status;
        long rowsUpdated = database.updateWithOnConflict(table, values, whereClause, identifier, SQLiteDatabase.CONFLICT_FAIL);

        if(rowsUpdated == 0) {
               database.insertOrThrow(table, null, values);
               status = STATUS_INSERTED;
        } else if(rowsUpdated < 0 ) {
               Exception e = new Exception("Error executing updating on table"
                           + table);
               e.setStackTrace(Thread.currentThread().getStackTrace());
               throw (e);
        } else {
               status = STATUS_UPDATED;
        }

  	    return status;
  	}

	/**
	 * Inserts the {@link ContentValues} or throws the corresponding SQL
	 * Exception
	 * 
	 * @param table
	 * @param values
	 * @return the row ID of the inserted row
	 * @throws SQLException
	 */
	public long insertOrThrow(String table, ContentValues values)
			throws SQLException {
		long rowId = database.insertOrThrow(table, null, values);
		return rowId;
	}
	
	

	/**
	 * Inserts a {@link ContentValues} using the insert method, and throws an exception
	 * if the insert method of {@link SQLiteDatabase} returned -1
	 * 
	 * @param table
	 * @param initialValues
	 * @return true if the returned row ID is positive
	 * @throws Exception if the insert failed
	 */
	public boolean insert(String table, ContentValues initialValues)
			throws Exception {
		long result = database.insert(table, null, initialValues);
		if (result < 0) {
			Exception e = new Exception("Error inserting values("
					+ initialValues + ") in table " + table);
			e.setStackTrace(Thread.currentThread().getStackTrace());
			Log.e(TAG, "DB: Failed to insert into " + table
					+ " the values " + initialValues);
			throw e;
		}
		return result > 0;
	}

	public boolean deleteRecord(String table, String whereClause,
			String whereArgs) {
		return database.delete(table, whereClause, new String[] { whereArgs }) > 0;
	}

	public void deleteAll(String tableName) {
		database.delete(tableName, null, null);
	}

	/**
	 * An empty where clause is refused and -1 is returned; deleteAll is the way to empty a table.
	 */
	public long delete(String table, String whereClause, String[] whereArgs) {
		long result = -1;
		if (!TextUtils.isEmpty(whereClause)) {
			result = database.delete(table, whereClause, whereArgs);
		} else {
			Log.e(TAG, "DB: You are trying to delete all records from "
					+ table);
		}

		return result;
	}

	public long update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	public String getDatabaseVersion() {
		// Before the database is open, the constant is reported instead of the stored version.
		return database != null ? String.valueOf(database.getVersion())
				: String.valueOf(DATABASE_VERSION);
	}

	public void createDatabase(Context context) throws SQLiteException,
			GeneralSecurityException {

		open(context);
	}

	/**
	 * Returns false without deleting anything when the helper was never created, that is, when
	 * open was never called.
	 */
	public boolean deleteDatabase(Context ctx) throws SQLiteException {
		boolean result = false;
		if (databaseHelper != null) {
			databaseHelper.close();
			// The next query opens a new database, as after closeDatabase
			database = null;
			result = ctx.deleteDatabase(DATABASE_NAME);
		}

		return result;
	}

	public Cursor fetchAll(String table, String[] wantedColumns) {
		return database.query(table, wantedColumns, null, null, null, null, null);
	}

	@Deprecated
	public Cursor find(Context context, String tableToInspect,
			String columnToCheck, String valueOfColumn) {
		String[] wantedColumns = null;
		// With LIKE, any % or _ in the value acts as a wildcard, and SQLite compares ASCII letters
		// without regard to case.
		String selection = columnToCheck + " LIKE ?";
		String[] selectionArgs = new String[] { valueOfColumn };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		DatabaseAdapter db = getInstance();
		return db.getQueryCursor(context, tableToInspect, wantedColumns,
				selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor getQueryCursor(Context context, boolean distinc, String table,
			String[] columns, String whereArg, String[] whereArgs,
			String groupby, String having, String orderby, String limit) {
		if (database == null) {

			try {
				createDatabase(context);
			} catch (Exception ex) {

			}
		}
		return database.query(distinc, table, columns, whereArg, whereArgs,
				groupby, having, orderby, limit);
	}

	public Cursor getQueryCursor(Context context, String table,
			String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String sortOrder) {

		if (database == null) {

			try {
				createDatabase(context);
			} catch (Exception ex) {

			}
		}

		return database.query(table, columns, selection, selectionArgs,
				groupBy, having, sortOrder);

	}

	public Cursor getRawQueryCursor(String query, String[] selectionArgs) {
		return database.rawQuery(query, selectionArgs);
	}

	public Cursor getRawQueryCursor(String query) {
		return getRawQueryCursor(query, null);
	}

	public Cursor fetchColumnFromTableWhereValue(String tableToInspect,
			String[] wantedColumns, String columnToCheck, String valueOfColumn) {

		return database.query(tableToInspect, wantedColumns, columnToCheck
				+ "=?", new String[] { valueOfColumn }, null, null, null);
	}

	public boolean tableExists(String tableName) {
		// sqlite_master also lists indexes, views and triggers, so any schema object with this
		// name counts as existing.
		String query = "SELECT COUNT(*) FROM sqlite_master WHERE name = ?";
		boolean exists = false;
		Cursor c = database.rawQuery(query, new String[] { tableName });
		try {
			if (c != null) {
				c.moveToFirst();
			}

			while (!c.isAfterLast()) {
				exists = c.getInt(0) > 0;
				c.moveToNext();
			}
		} catch (Exception ex) {
			Log.e(TAG, "DB: Failed to check if table " + tableName
					+ " exists");
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return exists;

	}

	public long simpleQueryForLong(String query) {
		SQLiteStatement stmt = null;
		long result = 0;
		try {
			stmt = database.compileStatement(query);
			// Reads the first column of the first row. A query with no rows gives 0, which cannot
			// be told apart from a stored 0.
			result = stmt.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			// No rows: the default result is returned
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return result;
	}

	public String simpleQueryForString(String query) {
		SQLiteStatement stmt = null;
		String result = null;
		try {
			stmt = database.compileStatement(query);
			result = stmt.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			// No rows: null is returned
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return result;
	}

	public void deleteTables(String tableName) {
		// Without IF EXISTS, this throws when the table is absent.
		database.execSQL("DROP TABLE " + tableName);
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * This only marks the transaction as successful; endTransaction must still be called to commit
	 * it.
	 */
	public void commit() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public void endTransactionSuccesfully() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void execSQL(String sql) throws SQLException {
		database.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		database.execSQL(sql, bindArgs);
	}
	
	public Vector<String> getTableColumns(String table){
		Vector<String> all = new Vector<String>();
		// Column names are read only when a row exists, so an empty table yields an empty vector.
		Cursor ti = database.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
		if (ti.moveToFirst()) {
		    String[] colNames = ti.getColumnNames();
		    for (int i=0; i<colNames.length; i++)
		    	all.add(colNames[i]);
		}
		if(!ti.isClosed()){
			ti.close();
		}
		
		return all;
	}
}
