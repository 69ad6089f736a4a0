package nl.telvavo.android.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Database helper for handling local database (Favourites)
 */
@SuppressLint("SdCardPath")
public class DatabaseHelper extends SQLiteOpenHelper {
	private static String DB_PATH = "/data/data/nl.telvavo.mobile.android/databases/";
	private static String DB_NAME = "FavouriteProducts.db";
	private static String TableProduct = "Products";
	private static String TableScanned = "Scanned";
	private static String TableFolder = "Folder";

	private static String FieldId = "Id";
	private static String FieldProductId = "ProductId";
	private static String FieldSiteId = "SiteId";
	private static String FieldName = "Name";
	private static String FieldDescription = "Description";
	private static String FieldNormalPrice = "NormalPrice";
	private static String FieldDiscountPrice = "DiscountPrice";
	private static String FieldProductImage = "ProductImage";
	private static String FieldFolderId = "FolderId";
	private static int DB_VERSION = 1;

	/**
	 * Full path used by copyDataBase and openDataBase. It is built here from the fixed default
	 * directory, and getInstance rebuilds it once the context gives the real directory.
	 */
	private static String dbPathAndName = DB_PATH + DB_NAME;
	/**
	 * Single connection shared by every static method below. It is opened only by openDataBase and
	 * is separate from the handle that getReadableDatabase returns.
	 */
	private static SQLiteDatabase database;
	private static DatabaseHelper databaseHelper = null;
	private final Context myContext;
	/**
	 * Shared by the insert methods; each one replaces it with a fresh instance before filling it.
	 */
	private static ContentValues values = null;

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Creates the helper on the first call only, and later calls do nothing even with another
	 * context. It must run before any static query method so that dbPathAndName points at this
	 * app's data directory.
	 */
	public static void getInstance(Context context) {
		if (databaseHelper == null) {
			if (Build.VERSION.SDK_INT >= 4.2)
				DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
			else
				DB_PATH = "/data/data/" + context.getPackageName()
						+ "/databases/";
			// Recomputed because the static initializer built the path from the default directory.
			dbPathAndName = DB_PATH + DB_NAME;
			databaseHelper = new DatabaseHelper(context);
		}
	}

	/**
	 * Copies the bundled database if no file exists yet, then opens the shared connection.
	 */
	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.myContext = context;
		try {
			createDataBase();
		} catch (IOException e) {
		}
		openDataBase();
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		File dbFile = myContext.getDatabasePath(DB_NAME);
		return dbFile.exists();

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	private void createDataBase() throws IOException {

		// Only the file's existence is checked. A file left from an earlier run is never replaced,
		// so a newer bundled asset is not used until that file is gone.
		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {

			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			SQLiteDatabase sql = this.getReadableDatabase();
			// Closed before the copy so no open handle sits on the file being overwritten. Opening
			// it first makes the framework create the databases directory and an empty file at
			// this path.
			sql.close();
			try {

				copyDataBase();

			} catch (IOException e) {

				throw new Error("Error copying database");

			}
		}
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = dbPathAndName;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Opens a new connection only when there is none or the old one was closed, so each static
	 * method can call this first. Synchronized so two threads cannot both open a new connection.
	 */
	public static synchronized void openDataBase() throws SQLException {

		// Open the database
		if (database == null)
			database = SQLiteDatabase.openDatabase(dbPathAndName, null,
					SQLiteDatabase.OPEN_READWRITE);
		else if (!database.isOpen()) {
			database = SQLiteDatabase.openDatabase(dbPathAndName, null,
					SQLiteDatabase.OPEN_READWRITE);
		}

	}

	@Override
	public synchronized void close() {

		// Closes the helper's own handle and the shared static connection. The next static call
		// reopens the shared one through openDataBase.
		super.close();
		if (database != null)
			database.close();

	}

	/***************************************************************************************************************************************************/
	/*************************************** [[[PRODUCT]]] ******************************************************************************************/
	/***************************************************************************************************************************************************/

	public static void InsertProduct(String productid, String siteid,
			String name, String description, String normalprice,
			String discountprice, byte[] image) {
		openDataBase();
		// Each insert runs in its own transaction. setTransactionSuccessful must come before
		// endTransaction or the row is rolled back.
		database.beginTransaction();
		values = new ContentValues();
		values.put(FieldProductId, productid);
		values.put(FieldSiteId, siteid);
		values.put(FieldName, name);
		values.put(FieldDescription, description);
		values.put(FieldNormalPrice, normalprice);
		values.put(FieldDiscountPrice, discountprice);
		// A null image leaves the column out of the row.
		if (image != null)
			values.put(FieldProductImage, image);
		database.insert(TableProduct, null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public static void InsertScanned(String productid, String siteid,
			String normalprice, String discountprice, byte[] image) {
		openDataBase();
		database.beginTransaction();
		values = new ContentValues();
		values.put(FieldProductId, productid);
		values.put(FieldSiteId, siteid);
		values.put(FieldNormalPrice, normalprice);
		values.put(FieldDiscountPrice, discountprice);
		if (image != null)
			values.put(FieldProductImage, image);
		// Any earlier row with the same product id is deleted first, so a product appears in
		// Scanned at most once and a rescan replaces its row.
		database.delete(TableScanned, FieldProductId + "=?",
				new String[] { String.valueOf(productid) });
		database.insert(TableScanned, null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public static void InsertFolder(String folderid) {
		openDataBase();
		database.beginTransaction();
		values = new ContentValues();
		values.put(FieldFolderId, folderid);
		database.insert(TableFolder, null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public static ArrayList<DBProductEntity> SelectProducts() {
		openDataBase();
		ArrayList<DBProductEntity> productEntities = new ArrayList<DBProductEntity>();
		// Columns are read by position below, so positions 1 to 7 must match the table's column
		// order. Column 0 is not read.
		String selectQuery = "SELECT * FROM " + TableProduct;
		Cursor cur = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cur.moveToFirst()) {
			do {
				DBProductEntity dbProductEntity = new DBProductEntity();
				dbProductEntity.setProductid(cur.getString(1));
				dbProductEntity.setSiteid(cur.getString(2));
				dbProductEntity.setName(cur.getString(3));
				dbProductEntity.setDescription(cur.getString(4));
				dbProductEntity.setNormalprice(cur.getString(5));
				dbProductEntity.setDiscountprice(cur.getString(6));
				if (cur.getBlob(7) != null)
					dbProductEntity.setImage(cur.getBlob(7));
				// Adding one entity to list
				productEntities.add(dbProductEntity);
			} while (cur.moveToNext());
			cur.close();
		}
		// return favourite products list
		return productEntities;
	}

	public static ArrayList<DBProductEntity> SelectScanned(int numberofrows) {
		openDataBase();
		ArrayList<DBProductEntity> productEntities = new ArrayList<DBProductEntity>();
		// numberofrows goes directly into LIMIT. Rows come highest Id first, so 10 returns the ten
		// rows with the largest Id.
		String selectQuery = "SELECT * FROM " + TableScanned + " ORDER BY "
				+ FieldId + " DESC LIMIT " + numberofrows;

		Cursor cur = null;
		try {
			cur = database.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cur.moveToFirst()) {
				do {
					DBProductEntity dbProductEntity = new DBProductEntity();
					// Scanned positions 1 to 5 hold product id, site id, normal price, discount
					// price and image.
					dbProductEntity.setProductid(cur.getString(1));
					dbProductEntity.setSiteid(cur.getString(2));
					dbProductEntity.setNormalprice(cur.getString(3));
					dbProductEntity.setDiscountprice(cur.getString(4));
					if (cur.getBlob(5) != null)
						dbProductEntity.setImage(cur.getBlob(5));
					// Adding one entity to list
					productEntities.add(dbProductEntity);
				} while (cur.moveToNext());
				cur.close();
			}
		} catch (Exception e) {
			if (cur != null)
				cur.close();
		}
		return productEntities;
	}

	public static int RemoveScanned(String id) {
		openDataBase();
		// Returns the number of rows deleted, which is 0 when nothing matches.
		return database.delete(TableScanned, FieldProductId + "=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Uses the shared connection without calling openDataBase, so an earlier call must have left
	 * it open. Returns true when at least one Products row has this product id.
	 */
	public static boolean IsFavouriteProduct(String id) {
		String selectQuery = "SELECT * FROM " + TableProduct + " WHERE "
				+ FieldProductId + "=?";
		Cursor cur = database.rawQuery(selectQuery,
				new String[] { String.valueOf(id) });
		boolean isFavourite = false;
		if (cur.getCount() > 0)
			isFavourite = true;
		cur.close();
		return isFavourite;
	}

	/**
	 * Same check against the Folder table.
	 */
	public static boolean IsFavouriteFolder(String id) {
		String selectQuery = "SELECT * FROM " + TableFolder + " WHERE "
				+ FieldFolderId + "=?";
		Cursor cur = database.rawQuery(selectQuery,
				new String[] { String.valueOf(id) });
		boolean isFavourite = false;
		if (cur.getCount() > 0)
			isFavourite = true;
		cur.close();
		return isFavourite;
	}

	public static int DeleteProduct(String id) {
		openDataBase();
		return database.delete(TableProduct, FieldProductId + "=?",
				new String[] { String.valueOf(id) });
	}

	public static int DeleteFolder(String id) {
		openDataBase();
		return database.delete(TableFolder, FieldFolderId + "=?",
				new String[] { String.valueOf(id) });
	}

}
