/*
 * Each public method goes through call, which sends the request with post and returns the answer's
 * "d". Lookups that can find nothing pass d through object, so a JSON null becomes a Java null,
 * and the list methods turn each array row into an entity. The row parsers product, store and
 * folders are shared, so a product row of GetProductsNew and of GetHistory, and a store row of
 * GetStores and of GetStore, must carry the same keys. keepSession saves the token that post reads
 * for every later request, so a login call has to come before calls that need a session.
 * getProductsNew also writes BaseActivity.totalcount.
 */
package nl.telvavo.android.webservices;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import nl.telvavo.android.BaseActivity;
import nl.telvavo.android.bl.CustomerCardManager;
import nl.telvavo.android.entity.Accessories;
import nl.telvavo.android.entity.Cities;
import nl.telvavo.android.entity.CompatibleProducts;
import nl.telvavo.android.entity.CustomerCardRetailer;
import nl.telvavo.android.entity.CustomerCards;
import nl.telvavo.android.entity.Folders;
import nl.telvavo.android.entity.Images;
import nl.telvavo.android.entity.OperationHour;
import nl.telvavo.android.entity.ProductCategories;
import nl.telvavo.android.entity.ProductDetail;
import nl.telvavo.android.entity.Products;
import nl.telvavo.android.entity.Reviews;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.entity.SpecialOperationHour;
import nl.telvavo.android.entity.Specification;
import nl.telvavo.android.entity.SpecificationCategories;
import nl.telvavo.android.entity.Stocks;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.entity.Videos;
import nl.telvavo.android.entity.ViewHistory;
import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.MyApplication;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the shop's JSON web service. Every call POSTs its parameters as a JSON object to
 * the base URL followed by the method name, and reads the "d" of the answer: PascalCase keys, ids,
 * coordinates and prices as text, dates as "/Date(ms)/". The base URL is the environment_urls item
 * of the environment in pref "wsUrlType" (the system property telvavo.ws.url replaces it), and the
 * session token that the login calls keep in pref "accessToken" goes along in the AccessToken
 * header. A call that fails throws; the screens call these on background tasks and catch.
 */
public class WebServices {

	/** The rows per page of getProductsNew and getHistory. */
	public static final int PRODUCTS_PAGE_SIZE = 10;

	/** The user id, or "" when e-mail and password (or the Facebook user) don't sign in. */
	public static String loginUser(Context context, String email, String password, String unknown, String deviceId, String facebookUserId)
			throws Exception {
		// The answer's d is either an object with AccessToken and UserId or JSON null when sign-in
		// fails; keepSession turns the null case into "".
		return keepSession(context, call("LoginUser", "Email", email, "Password", password, "DeviceId", deviceId, "FacebookUserId", facebookUserId));
	}

	/** Starts a guest session: the guest's id, "" on failure. */
	public static String loginWithoutAccount() throws Exception {
		// No context is passed here, so the application context holds the saved token; the guest's
		// token then goes along with later calls just as a member's does.
		return keepSession(MyApplication.getAppContext(), call("LoginWithoutAccount"));
	}

	private static String keepSession(Context context, Object session) throws JSONException {
		// session is the raw d, and org.json gives one shared sentinel for a JSON null, so an
		// identity check is enough. Any other d is cast to JSONObject, so a d of another type
		// throws ClassCastException.
		if (session == JSONObject.NULL)
			return "";
		// The token is saved before UserId is read, so a missing UserId throws JSONException with
		// the token already stored.
		Utils.SaveUserInformation(context, "accessToken", ((JSONObject) session).getString("AccessToken"));
		return ((JSONObject) session).getString("UserId");
	}

	public static boolean logout() throws Exception {
		// The cast unboxes d; a d that is JSON null or not a boolean throws ClassCastException,
		// which the calling task catches like any failed call.
		return (Boolean) call("Logout");
	}

	public static boolean userExists(Context context, String email, String deviceId) throws Exception {
		return (Boolean) call("UserExists", "Email", email, "DeviceId", deviceId);
	}

	public static boolean addUser(String email, String password, String unknown, String deviceId) throws Exception {
		return (Boolean) call("AddUser", "Email", email, "Password", password, "DeviceId", deviceId);
	}

	/** Booleans "Success" and "IsFacebookUser", or null when the e-mail is unknown. */
	public static JSONObject passwordForgotten(String email, String deviceId) throws Exception {
		// object turns a JSON null d into null, which lets the caller tell an unknown e-mail apart
		// from one that was found.
		return object(call("PasswordForgotten", "Email", email, "DeviceId", deviceId));
	}

	public static boolean changePassword(String oldPassword, String newPassword, String deviceId) throws Exception {
		return (Boolean) call("ChangePassword", "OldPassword", oldPassword, "NewPassword", newPassword, "DeviceId", deviceId);
	}

	public static boolean storeSettingsV3(String gender, String firstname, String middlename, String lastname, String street, String houseno,
			String zipcode, String city, String email, String contactno, String yearofbirth, String unknown1, String unknown2, String unknown3,
			String birthday) throws Exception {
		// Values go under PascalCase keys in the order given. A null argument is left out of the
		// body, because JSONObject.put removes the key for a null value.
		return (Boolean) call("StoreSettingsV3", "Gender", gender, "FirstName", firstname, "MiddleName", middlename, "LastName", lastname,
				"Street", street, "HouseNo", houseno, "Zipcode", zipcode, "City", city, "Email", email, "ContactNo", contactno, "YearOfBirth",
				yearofbirth, "Birthday", birthday);
	}

	/** The street and city of a Dutch postcode and house number, or null when unknown. */
	public static HashMap<String, String> getAdress(String zipcode, String houseNumber) throws Exception {
		JSONObject found = object(call("GetAdress", "Zipcode", zipcode, "HouseNumber", houseNumber));
		// A JSON null d means the postcode and number are not known; null is returned before any
		// key is read.
		if (found == null)
			return null;
		HashMap<String, String> address = new HashMap<String, String>();
		// The map is keyed by the CommonStrings profile address constants, not by the service's
		// names. A missing Street or City throws JSONException.
		address.put(CommonStrings.PROFILE_ADDRESS_STREET, found.getString("Street"));
		address.put(CommonStrings.PROFILE_ADDRESS_CITY, found.getString("City"));
		return address;
	}

	/** {latitude, longitude} of the city, or null when unknown. */
	public static String[] getGeoLocation(Context context, String city) throws Exception {
		JSONObject found = object(call("GetGeoLocation", "City", city));
		// Coordinates stay as the service's text; index 0 is the latitude and index 1 the
		// longitude.
		return found == null ? null : new String[] { found.getString("Latitude"), found.getString("Longitude") };
	}

	/** The settings; "UpdateMessage" holds the update message when there is one. */
	public static JSONObject getApplicationSettings() throws Exception {
		// The cast assumes d is an object; a JSON null d fails it with ClassCastException.
		return (JSONObject) call("GetApplicationSettings");
	}

	/** The update message of the settings, or null when there is none or no answer. */
	public static JSONObject getUpdateMessage() {
		try {
			// optJSONObject gives null when UpdateMessage is absent or not an object, so a missing
			// message does not throw; a failed call or a d that is not an object ends in the
			// catch.
			return getApplicationSettings().optJSONObject("UpdateMessage");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static ArrayList<Sites> getSites() throws Exception {
		JSONArray rows = (JSONArray) call("GetSites");
		ArrayList<Sites> sites = new ArrayList<Sites>();
		// getString throws JSONException when a key is missing, so one incomplete row fails the
		// whole list instead of being skipped. The same holds for every row loop below.
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Sites site = new Sites();
			site.setId(row.getString("Id"));
			site.setAbbreviation(row.getString("Abbreviation"));
			site.setCategoryId(row.getString("CategoryId"));
			site.setClickAndCollect(row.getString("ClickAndCollect"));
			site.setMaplogourl(row.getString("MapLogoUrl"));
			site.setCustomerthumburl(row.getString("CustomerThumbUrl"));
			site.setCustomerbarurl(row.getString("CustomerBarUrl"));
			sites.add(site);
		}
		return sites;
	}

	/** Puts the user in the retail mode of a store; siteId "" leaves it. */
	public static boolean setRetailMode(String siteId, String storeId) throws Exception {
		// Site and store ids go as text here, unlike the int ids of most other calls.
		return (Boolean) call("SetRetailMode", "SiteId", siteId, "StoreId", storeId);
	}

	public static ArrayList<Cities> getCities() throws Exception {
		JSONArray rows = (JSONArray) call("GetCities");
		ArrayList<Cities> cities = new ArrayList<Cities>();
		for (int i = 0; i < rows.length(); i++) {
			Cities city = new Cities();
			// Only the City field of each row is kept.
			city.setCity(rows.getJSONObject(i).getString("City"));
			cities.add(city);
		}
		return cities;
	}

	/** The categories under parentId (0 = the top level), ordered by orderBy ("Name"). */
	public static ArrayList<ProductCategories> getCategories(int parentId, String unknown1, boolean unknown2, String orderBy) throws Exception {
		// ParentId goes as a JSON number and OrderBy as text.
		JSONArray rows = (JSONArray) call("GetCategories", "ParentId", parentId, "OrderBy", orderBy);
		ArrayList<ProductCategories> categories = new ArrayList<ProductCategories>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			ProductCategories category = new ProductCategories();
			category.setId(row.getString("Id"));
			category.setTitle(row.getString("Title"));
			category.setNrproducts(row.getString("NrProducts"));
			category.setThumbnail(row.getString("Thumbnail"));
			// IsExcluded stays as the service's text.
			category.setIsexcluded(row.getString("IsExcluded"));
			categories.add(category);
		}
		return categories;
	}

	public static boolean saveExcludedCategories(JSONArray categoryIds) throws Exception {
		// categoryIds is nested in the body as a JSON array, not flattened into text.
		return (Boolean) call("SaveExcludedCategories", "CategoryIds", categoryIds);
	}

	public static boolean removeExcludedCategories(JSONArray categoryIds) throws Exception {
		return (Boolean) call("RemoveExcludedCategories", "CategoryIds", categoryIds);
	}

	/**
	 * Appends page (from 1) of the products matching keyword within categoryId (0 = all) to
	 * products, in the order of sort ("ViewCountD", "Price", "PriceD" or "Relevance"), each with
	 * its stock in the user's store (pref "storeid"). Sets BaseActivity.totalcount and returns the
	 * number of matches.
	 */
	public static int getProductsNew(ArrayList<Products> products, int page, int categoryId, String keyword, String sort, JSONArray unknown1,
			JSONArray unknown2, Context context) throws Exception {
		// StoreId comes from pref "storeid"; when none is stored it goes as "", the default of
		// RetrieveUserInformation.
		JSONObject result = (JSONObject) call("GetProductsNew", "Page", page, "PageSize", PRODUCTS_PAGE_SIZE, "CategoryId", categoryId,
				"Keyword", keyword, "Sort", sort, "StoreId", Utils.RetrieveUserInformation(context, "storeid"));
		// Any sort other than "Price" and "PriceD", such as "Relevance" or "ViewCountD", maps to
		// popularity. For example "PriceD" gives SORT_BY_PRICE_DESC, and each product of the page
		// gets that value.
		int sortMethod = sort.equals("Price") ? Products.SORT_BY_PRICE_ASC : sort.equals("PriceD") ? Products.SORT_BY_PRICE_DESC
				: Products.SORT_BY_POPULARITY;
		JSONArray rows = result.getJSONArray("Products");
		// Rows are appended rather than replacing the list, so one list grows across pages: page 2
		// adds matches 11 to 20.
		for (int i = 0; i < rows.length(); i++) {
			Products product = product(rows.getJSONObject(i));
			product.setSortMethod(sortMethod);
			products.add(product);
		}
		// TotalCount goes to the shared BaseActivity field while RowCount is returned; the two
		// come from different keys of the answer.
		BaseActivity.totalcount = result.getInt("TotalCount");
		return result.getInt("RowCount");
	}

	/**
	 * Shared by getProductsNew and getHistory. ViewCount is read with getInt, so a missing or
	 * non-numeric value throws JSONException.
	 */
	private static Products product(JSONObject row) throws JSONException {
		Products product = new Products();
		product.setId(row.getString("Id"));
		product.setSiteid(row.getString("SiteId"));
		product.setName(row.getString("Name"));
		product.setDescription(row.getString("Description"));
		product.setPriceincvat(row.getString("PriceIncVat"));
		product.setDiscountpriceincvat(row.getString("DiscountPriceIncVat"));
		product.setDiscountenddate(row.getString("DiscountEndDate"));
		product.setImage(row.getString("Image"));
		product.setStock(row.getString("Stock"));
		product.setViewCount(row.getInt("ViewCount"));
		return product;
	}

	/** The product of the site, or null when it has none of that id. */
	public static ProductDetail getProduct(int productId, int siteId) throws Exception {
		JSONObject found = object(call("GetProduct", "ProductId", productId, "SiteId", siteId));
		// A JSON null d means no product of that id on that site.
		if (found == null)
			return null;
		ProductDetail detail = new ProductDetail();
		detail.setId(found.getString("Id"));
		detail.setSiteid(found.getString("SiteId"));
		detail.setCode(found.getString("Code"));
		detail.setName(found.getString("Name"));
		detail.setShortdescription(found.getString("ShortDescription"));
		detail.setMarketingtext(found.getString("MarketingText"));
		detail.setPriceincvalue(found.getString("PriceIncValue"));
		detail.setDiscountpriceincvalue(found.getString("DiscountPriceIncValue"));
		detail.setEnddate(found.getString("EndDate"));
		detail.setWeburl(found.getString("WebUrl"));
		detail.setReviewaverage(found.getString("ReviewAverage"));
		detail.setReviewcount(found.getString("ReviewCount"));
		// Images, Videos, Specifications, Accessories and CompatibleProducts must each be present,
		// even as an empty array, because getJSONArray throws on a missing key.
		JSONArray rows = found.getJSONArray("Images");
		ArrayList<Images> images = new ArrayList<Images>();
		for (int i = 0; i < rows.length(); i++) {
			Images image = new Images();
			// IsDefault stays as the service's text.
			image.setUrl(rows.getJSONObject(i).getString("Url"));
			image.setIsdefault(rows.getJSONObject(i).getString("IsDefault"));
			images.add(image);
		}
		detail.setImages(images);
		rows = found.getJSONArray("Videos");
		ArrayList<Videos> videos = new ArrayList<Videos>();
		for (int i = 0; i < rows.length(); i++) {
			Videos video = new Videos();
			video.setUrl(rows.getJSONObject(i).getString("Url"));
			videos.add(video);
		}
		detail.setVideosArrayList(videos);
		rows = found.getJSONArray("Specifications");
		ArrayList<Specification> specifications = new ArrayList<Specification>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Specification specification = new Specification();
			specification.setName(row.getString("Name"));
			specification.setValue(row.getString("Value"));
			specification.setUnitofmeasure(row.getString("UnitOfMeasure"));
			specification.setCategoryid(row.getString("CategoryId"));
			SpecificationCategories category = new SpecificationCategories();
			// Each specification gets a category object of its own that holds only the name;
			// specifications of the same category do not share one instance.
			category.setName(row.getString("CategoryName"));
			specification.setSpecificationCategories(category);
			specifications.add(specification);
		}
		detail.setSpecificationArrayList(specifications);
		rows = found.getJSONArray("Accessories");
		ArrayList<Accessories> accessories = new ArrayList<Accessories>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Accessories accessory = new Accessories();
			accessory.setId(row.getString("Id"));
			accessory.setSiteid(row.getString("SiteId"));
			accessory.setName(row.getString("Name"));
			accessory.setDescription(row.getString("Description"));
			accessory.setImage(row.getString("Image"));
			accessory.setPriceincvalue(row.getString("PriceIncValue"));
			accessories.add(accessory);
		}
		detail.setAccessoriesArrayList(accessories);
		rows = found.getJSONArray("CompatibleProducts");
		ArrayList<CompatibleProducts> compatibleProducts = new ArrayList<CompatibleProducts>();
		for (int i = 0; i < rows.length(); i++) {
			CompatibleProducts compatible = new CompatibleProducts();
			compatible.setDescription(rows.getJSONObject(i).getString("Description"));
			compatibleProducts.add(compatible);
		}
		detail.setCompatibleProductsArrayList(compatibleProducts);
		return detail;
	}

	/** The stock of the product per store, nearest store first. */
	public static ArrayList<Stocks> getStock(int productId, String latitude, String longitude) throws Exception {
		// Latitude and longitude are sent as text; the nearest-first order is the one the service
		// returns.
		JSONArray rows = (JSONArray) call("GetStock", "ProductId", productId, "Latitude", latitude, "Longitude", longitude);
		ArrayList<Stocks> stocks = new ArrayList<Stocks>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Stocks stock = new Stocks();
			stock.setStoreid(row.getString("StoreId"));
			stock.setStock(row.getString("Stock"));
			stock.setClickandcollect(row.getString("ClickAndCollect"));
			// UseText is read as a real boolean, unlike the other flags here, which stay as text.
			stock.setUsetext(row.getBoolean("UseText"));
			stock.setStocktext(row.getString("StockText"));
			stocks.add(stock);
		}
		return stocks;
	}

	public static ArrayList<Reviews> getReview(String productId) throws Exception {
		JSONArray rows = (JSONArray) call("GetReview", "ProductId", productId);
		ArrayList<Reviews> reviews = new ArrayList<Reviews>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Reviews review = new Reviews();
			review.setTitle(row.getString("Title"));
			review.setName(row.getString("Name"));
			review.setReview(row.getString("Review"));
			review.setAdvantages(row.getString("Advantages"));
			review.setDisadvantages(row.getString("Disadvantages"));
			review.setRating(row.getString("Rating"));
			review.setPurchaseDate(row.getString("PurchaseDate"));
			reviews.add(review);
		}
		return reviews;
	}

	/**
	 * The stores of siteId ("0" = all sites) in city ("" = all) within distance km of the point
	 * ("0", "0" = anywhere), nearest first; with withFolders only those with current folders.
	 * Null when the service can't be reached.
	 */
	public static ArrayList<Stores> getStores(String latitude, String longitude, int distance, String city, JSONArray unknown, String siteId,
			boolean withFolders) {
		// Both a network failure and an answer that can't be parsed become null. An empty list
		// means the call worked and no store matched.
		try {
			return stores(latitude, longitude, distance, city, siteId, withFolders);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The stores of getStores by id. */
	public static HashMap<String, Stores> getStoresMap(String latitude, String longitude, int distance, String city, JSONArray unknown,
			String siteId, boolean withFolders) throws Exception {
		HashMap<String, Stores> stores = new HashMap<String, Stores>();
		// Unlike getStores this lets failures throw. A second store with the same id replaces the
		// first in the map.
		for (Stores store : stores(latitude, longitude, distance, city, siteId, withFolders))
			stores.put(store.getId(), store);
		return stores;
	}

	private static ArrayList<Stores> stores(String latitude, String longitude, int distance, String city, String siteId, boolean withFolders)
			throws Exception {
		// Distance goes as a JSON number and WithFolders as a JSON boolean.
		JSONArray rows = (JSONArray) call("GetStores", "Latitude", latitude, "Longitude", longitude, "Distance", distance, "City", city, "SiteId",
				siteId, "WithFolders", withFolders);
		ArrayList<Stores> stores = new ArrayList<Stores>();
		for (int i = 0; i < rows.length(); i++)
			stores.add(store(rows.getJSONObject(i)));
		return stores;
	}

	/** The store, or null when there is none of that id. */
	public static Stores getStore(int storeId) throws Exception {
		JSONObject found = object(call("GetStore", "StoreId", storeId));
		return found == null ? null : store(found);
	}

	/**
	 * Shared by stores and getStore. OperationHours, SpecialOperationHours, Folders and Images
	 * must all be present as arrays.
	 */
	private static Stores store(JSONObject row) throws JSONException {
		Stores store = new Stores();
		store.setId(row.getString("Id"));
		store.setSiteid(row.getString("SiteId"));
		store.setName(row.getString("Name"));
		store.setAddress1(row.getString("Address1"));
		store.setAddress2(row.getString("Address2"));
		store.setAddressno(row.getString("AddressNo"));
		store.setZipcode(row.getString("Zipcode"));
		store.setCity(row.getString("City"));
		store.setPhone(row.getString("Phone"));
		store.setLatitude(row.getString("Latitude"));
		store.setLongitude(row.getString("Longitude"));
		store.setImage(row.getString("Image"));
		store.setIswebshop(row.getString("IsWebshop"));
		store.setWebsite(row.getString("Website"));
		store.setParkinginfo(row.getString("ParkingInfo"));
		store.setShortDistance(row.getString("ShortDistance"));
		JSONArray rows = row.getJSONArray("OperationHours");
		ArrayList<OperationHour> hours = new ArrayList<OperationHour>();
		for (int i = 0; i < rows.length(); i++) {
			OperationHour hour = new OperationHour();
			hour.setDayString(rows.getJSONObject(i).getString("Day"));
			hour.setOpeningtimeString(rows.getJSONObject(i).getString("Open"));
			hour.setClosingtimeString(rows.getJSONObject(i).getString("Close"));
			hours.add(hour);
		}
		store.setOperationhourArrayList(hours);
		rows = row.getJSONArray("SpecialOperationHours");
		ArrayList<SpecialOperationHour> specialHours = new ArrayList<SpecialOperationHour>();
		for (int i = 0; i < rows.length(); i++) {
			SpecialOperationHour hour = new SpecialOperationHour();
			hour.setDate(rows.getJSONObject(i).getString("Date"));
			hour.setNoteString(rows.getJSONObject(i).getString("Note"));
			hour.setOpeningtimeString(rows.getJSONObject(i).getString("Open"));
			hour.setClosingtimeString(rows.getJSONObject(i).getString("Close"));
			specialHours.add(hour);
		}
		store.setSpecialOperationhourArrayList(specialHours);
		// The folders of a store use the same keys as those of GetFolders, so both go through
		// folders.
		store.setFoldersArrayList(folders(row.getJSONArray("Folders")));
		rows = row.getJSONArray("Images");
		ArrayList<Images> images = new ArrayList<Images>();
		for (int i = 0; i < rows.length(); i++) {
			Images image = new Images();
			// Store images carry only Url; IsDefault stays unset, unlike the product images of
			// getProduct.
			image.setUrl(rows.getJSONObject(i).getString("Url"));
			images.add(image);
		}
		store.setStoreImageArrayList(images);
		return store;
	}

	/** The current folders, leaving out those of the categories in excludedCategoryIds. */
	public static ArrayList<Folders> getFolders(JSONArray excludedCategoryIds) throws Exception {
		return folders((JSONArray) call("GetFolders", "ExcludedCategoryIds", excludedCategoryIds));
	}

	private static ArrayList<Folders> folders(JSONArray rows) throws JSONException {
		ArrayList<Folders> folders = new ArrayList<Folders>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Folders folder = new Folders();
			folder.setId(row.getString("Id"));
			folder.setTitle(row.getString("Title"));
			folder.setEnddate(row.getString("EndDate"));
			folder.setThumbnailurl(row.getString("ThumbnailUrl"));
			folder.setWeburl(row.getString("WebUrl"));
			folders.add(folder);
		}
		return folders;
	}

	/**
	 * Appends page (from 1) of the user's history, newest first, to history; only the products of
	 * siteId when it is not "". Returns the number of entries.
	 */
	public static int getHistory(ArrayList<ViewHistory> history, int page, String siteId) throws Exception {
		// It uses the same page size as the products, so page 3 holds entries 21 to 30.
		JSONObject result = (JSONObject) call("GetHistory", "Page", page, "PageSize", PRODUCTS_PAGE_SIZE, "SiteId", siteId);
		JSONArray rows = result.getJSONArray("History");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			ViewHistory entry = new ViewHistory();
			entry.setId(row.getString("Id"));
			entry.setType(row.getInt("Type"));
			// setViewdate takes the text between the last "(" and ")" and parses it as a long, so
			// a ViewDate in another form throws.
			entry.setViewdate(row.getString("ViewDate"));
			// Product is a nested object, parsed by the same helper as search results.
			entry.setProducts(product(row.getJSONObject("Product")));
			history.add(entry);
		}
		return result.getInt("RowCount");
	}

	/** Adds the product to the user's history; type 1 opened, 2 scanned. */
	public static boolean addHistory(int type, int productId, String name) throws Exception {
		return (Boolean) call("AddHistory", "Type", type, "ProductId", productId);
	}

	public static boolean removeHistory(int historyId) throws Exception {
		return (Boolean) call("RemoveHistory", "HistoryId", historyId);
	}

	/**
	 * The user's membership cards with the distance to the nearest store of each retailer, kept
	 * through CustomerCardManager and read back from there.
	 */
	public static ArrayList<CustomerCards> getCustomerCard(Context context, String latitude, String longitude, int distance) throws Exception {
		// post is used instead of call, so CustomerCardManager gets the whole answer with its "d"
		// wrapper. The list returned is what the manager reads back after saving, not something
		// parsed here.
		CustomerCardManager.saveCustomerCardsResponse(post("GetCustomerCard", "Latitude", latitude, "Longitude", longitude, "Distance", distance));
		return CustomerCardManager.getCustomerCards(context);
	}

	/** The retailers a membership card can be of. */
	public static ArrayList<CustomerCardRetailer> getRetailers() throws Exception {
		JSONArray rows = (JSONArray) call("GetRetailers");
		ArrayList<CustomerCardRetailer> retailers = new ArrayList<CustomerCardRetailer>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			CustomerCardRetailer retailer = new CustomerCardRetailer();
			retailer.setId(row.getString("Id"));
			retailer.setName(row.getString("Name"));
			retailer.setLogo(row.getString("Logo"));
			retailer.setColor1(row.getString("Color1"));
			retailer.setColor2(row.getString("Color2"));
			retailers.add(retailer);
		}
		return retailers;
	}

	/** Stores a card of the retailer, or with retailerId 0 of the store named otherSiteName. */
	public static boolean storeCustomerCards(int retailerId, String barcode, String otherSiteName) throws Exception {
		// The key is sent as OtherSitename, with a lower-case n as written here.
		return (Boolean) call("StoreCustomerCards", "RetailerId", retailerId, "Barcode", barcode, "OtherSitename", otherSiteName);
	}

	public static boolean removeCustomerCard(int cardId) throws Exception {
		return (Boolean) call("RemoveCustomerCard", "CardId", cardId);
	}

	/** Reserves quantity of the product in the store; false when the store hasn't that many. */
	public static boolean saveProductReservation(int productId, int storeId, int quantity, String gender, String firstname, String middlename,
			String lastname, String dateTime, String email, String phone, String remark) throws Exception {
		// Every argument, dateTime included, goes as given with no formatting here; the ints go as
		// JSON numbers.
		return (Boolean) call("SaveProductReservation", "ProductId", productId, "StoreId", storeId, "Quantity", quantity, "Gender", gender,
				"FirstName", firstname, "MiddleName", middlename, "LastName", lastname, "DateTime", dateTime, "Email", email, "Phone", phone,
				"Remark", remark);
	}

	/** The "d" of the answer. */
	private static Object call(String method, Object... parameters) throws Exception {
		// get("d") throws JSONException when d is absent. A d of JSON null comes back as the
		// JSONObject.NULL sentinel, not as a Java null.
		return post(method, parameters).get("d");
	}

	private static JSONObject object(Object d) {
		// The identity check against the sentinel finds JSON null; any other value is cast, so a d
		// that is an array throws ClassCastException.
		return d == JSONObject.NULL ? null : (JSONObject) d;
	}

	/** Posts the parameters (name, value, ...) to the method; the answer. */
	private static JSONObject post(String method, Object... parameters) throws Exception {
		JSONObject body = new JSONObject();
		// Parameters alternate name and value: ("Email", e, "DeviceId", d) gives
		// {"Email":e,"DeviceId":d}. An odd count throws ArrayIndexOutOfBoundsException, a repeated
		// name keeps the later value, and a null value drops the key.
		for (int i = 0; i < parameters.length; i += 2)
			body.put((String) parameters[i], parameters[i + 1]);
		// The application context lets the static calls read the token and environment prefs
		// without a context argument.
		Context context = MyApplication.getAppContext();
		// The base URL and the method name are joined with nothing between them, so the base must
		// already end where a method name can follow.
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl(context) + method).openConnection();
		try {
			// Turning output on makes HttpURLConnection send the body as a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			String token = Utils.RetrieveUserInformation(context, "accessToken");
			// Before any login has saved a token the pref reads "", and no AccessToken header is
			// sent at all.
			if (!TextUtils.isEmpty(token))
				connection.setRequestProperty("AccessToken", token);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 throws with the method name and the status, even 201 or
			// 204, so the input stream is read only on 200.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(method + ": HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole answer is buffered first, because JSONObject parses only a complete text.
			for (int n; (n = in.read(buffer)) != -1;)
				answer.write(buffer, 0, n);
			in.close();
			// It is decoded as UTF-8 to match the request. A body that is not a JSON object throws
			// JSONException.
			return new JSONObject(answer.toString("UTF-8"));
		} finally {
			// disconnect runs in finally, so the connection is released on an HTTP error or a
			// parse failure as well.
			connection.disconnect();
		}
	}

	/** The URL of the environment in pref "wsUrlType", unless the system property telvavo.ws.url gives one. */
	private static String baseUrl(Context context) {
		String url = System.getProperty("telvavo.ws.url");
		// Any non-null property wins over the prefs, even an empty one.
		if (url != null)
			return url;
		Resources resources = context.getResources();
		// The stored environment name is looked up in environment_array, and its index picks the
		// entry at the same position in environment_urls.
		int environment = Arrays.asList(resources.getStringArray(R.array.environment_array)).indexOf(
				Utils.RetrieveUserInformation(context, "wsUrlType"));
		// A name that isn't found gives -1, which Math.max turns into 0, so the first URL is the
		// fallback.
		return resources.getStringArray(R.array.environment_urls)[Math.max(environment, 0)];
	}
}
