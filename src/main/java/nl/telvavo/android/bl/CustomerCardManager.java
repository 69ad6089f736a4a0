/*
 * Caches customer cards and their retailers in two tables through the shared DatabaseAdapter
 * singleton. saveCustomerCardsResponse empties both tables, then for each element of the "d" array
 * stores the retailer first and the card second, so the card row can hold the retailer identifier.
 * getCustomerCards reads every card row and, for each non-null retailer id, runs a second query to
 * attach the matching retailer. Reads open the database on demand through getQueryCursor, while
 * the save path calls deleteAll and insertUpdate directly and so expects the adapter's database to
 * be open already.
 */
package nl.telvavo.android.bl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import nl.telvavo.android.database.DatabaseAdapter;
import nl.telvavo.android.entity.CustomerCardRetailer;
import nl.telvavo.android.entity.CustomerCards;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the customer card response of the webservice and stores it in the
 * database. Responses are handled by {@link #saveCustomerCardsResponse(JSONObject)}
 * and {@link #saveCustomerCardResponse(JSONObject)}.
 */
public class CustomerCardManager {

    
	/**
     * Get all the customer cards {@link CustomerCards} stored in the database.
     * 
     * @param context the context used to open the database if needed.
     * @return The {@link ArrayList} of {@link CustomerCards} stored in the 
     *      database, or an empty {@link ArrayList} if no customer cards found.
     */
	public static ArrayList<CustomerCards> getCustomerCards(Context context) {
		
        // Null columns, selection and sort order select every column of every card row, in
        // whatever order SQLite returns them.
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        String[] columns = null;

        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        // getQueryCursor first opens the database with this context when none is open yet.
        Cursor cursor = db.getQueryCursor(context,
        		DatabaseAdapter.TABLE_PLUX_CARD, columns, selection, selectionArgs,
        		groupBy, having, sortOrder);

        ArrayList<CustomerCards> cards = new ArrayList<CustomerCards>(); 
        
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){

            CustomerCards card = new CustomerCards();
            card.setId(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardIdentifier")));
            card.setBarcode(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardBarcode")));
            card.setBarcodeType(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardBarcodeType")));
            card.setDistance(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardDistance")));
            // A null retailer id leaves the card without a retailer; a non-null id can still yield
            // null when no retailer row matches it.
            String retailerId = cursor.getString(cursor.getColumnIndex(
            				"pluxCardRetailerId"));
            if(retailerId != null) {
                // This is one extra query per card, so 10 cards cost 11 queries in total.
                CustomerCardRetailer retailer = getCustomerCardRetailer(context, 
                		retailerId);
                card.setCustomerCardRetailer(retailer);
            }
            
            cards.add(card);
            
            cursor.moveToNext();
        }
        cursor.close();
        return cards;
	}
	
	/**
	 * Returns the first retailer row whose identifier equals id, or null when none matches, and
	 * closes the cursor in both cases.
	 */
	private static CustomerCardRetailer getCustomerCardRetailer(
			Context context, String id) {
		
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        String[] columns = null;

        String selection = 
        		"pluxCardRetailerIdentifier"
        		+ " = ?";
        String[] selectionArgs = { id };
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        Cursor cursor = db.getQueryCursor(context,
        		DatabaseAdapter.TABLE_PLUX_CARD_RETAILER, columns, selection, 
        		selectionArgs, groupBy, having, sortOrder);

        CustomerCardRetailer retailer = null;
        
        if(cursor.moveToFirst()) {
        	retailer = new CustomerCardRetailer();
        	retailer.setId(
        			cursor.getString(cursor.getColumnIndex(
        					"pluxCardRetailerIdentifier")));
            retailer.setColor1(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardRetailerColor1")));
            retailer.setColor2(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardRetailerColor2")));
            retailer.setLogo(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardRetailerLogo")));
            retailer.setName(
            		cursor.getString(cursor.getColumnIndex(
            				"pluxCardRetailerName")));
        }
        cursor.close();
        return retailer;
	}
	
    /**
	 * Replaces all the customer cards in the database with those of the response.
	 * 
	 * @param response the {@link JSONObject} response from the webservice.
	 * @throws Exception if the response can't be parsed or stored.
	 */
    public static void saveCustomerCardsResponse(JSONObject response) 
			throws Exception {
		
        // getJSONArray throws when "d" is missing or is not an array, which happens before
        // anything is deleted.
        JSONArray array = response.getJSONArray("d");
        int arrayLength = array.length();
        
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        // Both tables are emptied before any element is parsed, so an exception partway through
        // leaves only the cards saved before it.
        db.deleteAll(DatabaseAdapter.TABLE_PLUX_CARD);
        db.deleteAll(DatabaseAdapter.TABLE_PLUX_CARD_RETAILER);
        
        for(int i = 0; i < arrayLength; i++){
            // An exception on element i ends the loop and is passed on to the caller.
            saveCustomerCardResponse(array.getJSONObject(i));
        }
	}
	private static void saveCustomerCardResponse(JSONObject response) 
			throws Exception {
		
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        ContentValues values = new ContentValues();
        
        // getString throws when a key is absent, so the card is not stored if any of these four
        // fields is missing.
        String identifier = response.getString("Id");
        values.put("pluxCardIdentifier", identifier);
        values.put("pluxCardBarcode", 
        		response.getString("Barcode"));
        values.put("pluxCardBarcodeType", 
        		response.getString("BarcodeType"));
        values.put("pluxCardDistance", 
        		response.getString("ClosestLocationDistance"));
        
        // The retailer is saved first so that its identifier, either the service id or the site
        // name, can fill this card's pluxCardRetailerId column.
        String pluxCardRetailerId = saveCustomerCardRetailerResponse(response);
        values.put("pluxCardRetailerId", pluxCardRetailerId);
        
		// Rows are matched on pluxCardIdentifier, so a second element with the same Id updates the
		// first row instead of adding another.
		String selection = "pluxCardIdentifier";
		db.insertUpdate(DatabaseAdapter.TABLE_PLUX_CARD, values, 
				selection, identifier);
	}
	
	private static String saveCustomerCardRetailerResponse(
			JSONObject response) throws Exception {
		
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        String otherSiteName = response.getString("OtherSitename");
        String id;
        String name;
        String logo;
        String color1;
        String color2;
        
        // Cards of retailers unknown to the service only carry a site name
        if(otherSiteName.equalsIgnoreCase("null")) {
            JSONObject plsCardRetailer = response.getJSONObject(
            		"CustomercardRetailer");
            id = plsCardRetailer.getString("Id");
            name = plsCardRetailer.getString("Name");
            logo = plsCardRetailer.getString("Logo");
            color1 = plsCardRetailer.getString("Color1");
            color2 = plsCardRetailer.getString("Color2");
        } else {
        	// The site name serves as both id and name, so two cards with the same site name share
        	// one retailer row, filled with the default logo and grey colours.
        	id = otherSiteName;
        	name = otherSiteName;
        	logo = "http://content.cards.example/logos/klantenkaart/default_logo.png";
        	color1 = "#d5d5d5";
        	color2 = "#f5f5f5";
        }
        
        ContentValues values = new ContentValues();
        values.put("pluxCardRetailerIdentifier", id);
        values.put("pluxCardRetailerName", name);
        values.put("pluxCardRetailerColor1", color1);
        values.put("pluxCardRetailerColor2", color2);
        values.put("pluxCardRetailerLogo", logo);
        
		String selection = 
				"pluxCardRetailerIdentifier";
		// Rows are matched on the retailer identifier, so a retailer shared by several cards is
		// rewritten once per card and keeps the last values written.
		db.insertUpdate(DatabaseAdapter.TABLE_PLUX_CARD_RETAILER, values, 
				selection, id);
		return id;
	}
}
