/*
 * Stand-in for the shop's JSON web service that nl.telvavo.android.webservices.WebServices calls,
 * run by StubServer. It answers every method from the data in data.json (sites, stores, folders,
 * cities, categories, products, card retailers, addresses) and keeps in memory what the calls
 * change: users and their sessions, profiles, membership cards, history, excluded categories,
 * retail mode, and the stock that reservations take.
 */
package nl.telvavo.stubserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Shop {

	private static class User {
		int id;
		String email, password, facebookUserId, siteId = "", storeId = "";
		JSONObject profile;
		final List<JSONObject> cards = new ArrayList<JSONObject>(), history = new ArrayList<JSONObject>();
		final Set<Integer> excluded = new HashSet<Integer>();
	}

	private final JSONObject data;
	private final Map<Integer, JSONObject> sites, stores, folders, categories, products, retailers;
	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private int nextId = 1000;
	private String root;

	Shop(JSONObject data) throws JSONException {
		this.data = data;
		sites = index("Sites");
		stores = index("Stores");
		folders = index("Folders");
		categories = index("Categories");
		products = index("Products");
		retailers = index("CardRetailers");
		JSONArray given = data.getJSONArray("Users");
		for (int i = 0; i < given.length(); i++) {
			newUser(given.getJSONObject(i).getString("Email"), given.getJSONObject(i).getString("Password"));
		}
	}

	/**
	 * Runs one method of the service; root is "http://host:port" of the request, for the URLs in
	 * the answer. Throws SecurityException when the method needs a session and token has none.
	 */
	Object call(String method, JSONObject in, String token, String root) throws Exception {
		this.root = root;
		User user = token == null ? null : sessions.get(token);
		switch (method) {
		case "LoginUser": return loginUser(in);
		case "LoginWithoutAccount": return session(newUser(null, null));
		case "Logout": sessions.remove(token); return true;
		case "UserExists": return find(in.getString("Email")) != null;
		case "AddUser": return addUser(in);
		case "PasswordForgotten": return passwordForgotten(in.getString("Email"));
		case "ChangePassword": return changePassword(signedIn(user), in);
		case "StoreSettingsV3": signedIn(user).profile = in; return true;
		case "SetRetailMode": return setRetailMode(signedIn(user), in.getString("SiteId"), in.getString("StoreId"));
		case "GetApplicationSettings": return settings(user);
		case "GetSites": return list(sites, null, this::site);
		case "GetCities": return cities();
		case "GetGeoLocation": return geoLocation(in.getString("City"));
		case "GetAdress": return address(in.getString("Zipcode"), in.getString("HouseNumber"));
		case "GetCategories": return categories(user, in.getInt("ParentId"), in.getString("OrderBy"));
		case "SaveExcludedCategories": return exclude(signedIn(user), in.getJSONArray("CategoryIds"), true);
		case "RemoveExcludedCategories": return exclude(signedIn(user), in.getJSONArray("CategoryIds"), false);
		case "GetProductsNew": return productsNew(in);
		case "GetProduct": return product(in.getInt("ProductId"), in.getInt("SiteId"));
		case "GetStock": return stock(in.getInt("ProductId"), point(in));
		case "GetReview": return reviews(Integer.parseInt(in.getString("ProductId")));
		case "GetStores": return stores(in);
		case "GetStore": return stores.containsKey(in.getInt("StoreId")) ? store(stores.get(in.getInt("StoreId")), null) : JSONObject.NULL;
		case "GetFolders": return currentFolders(in.getJSONArray("ExcludedCategoryIds"));
		case "GetHistory": return history(signedIn(user), in.getInt("Page"), in.getInt("PageSize"), in.getString("SiteId"));
		case "AddHistory": return addHistory(signedIn(user), in.getInt("Type"), in.getInt("ProductId"));
		case "RemoveHistory": return signedIn(user).history.removeIf(h -> h.optInt("Id") == in.optInt("HistoryId"));
		case "GetRetailers": return list(retailers, null, this::retailer);
		case "GetCustomerCard": return cards(signedIn(user), point(in), in.getInt("Distance"));
		case "StoreCustomerCards": return storeCard(signedIn(user), in.getInt("RetailerId"), in.getString("Barcode"), in.getString("OtherSitename"));
		case "RemoveCustomerCard": return signedIn(user).cards.removeIf(c -> c.optInt("Id") == in.optInt("CardId"));
		case "SaveProductReservation": return reserve(in);
		default: throw new NoSuchMethodException(method);
		}
	}

	// ---- users

	private User newUser(String email, String password) {
		User user = new User();
		user.id = users.size() + 1;
		user.email = email;
		user.password = password;
		users.add(user);
		return user;
	}

	private User find(String email) {
		for (User user : users) {
			if (user.email != null && user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	private static User signedIn(User user) {
		if (user == null) {
			throw new SecurityException("no session");
		}
		return user;
	}

	private JSONObject session(User user) throws JSONException {
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		return new JSONObject().put("UserId", String.valueOf(user.id)).put("AccessToken", token);
	}

	/**
	 * With a password: e-mail and password must match (a given Facebook id is then linked). Without
	 * one, the Facebook id signs in: its user, else the user of the e-mail, else a new user.
	 */
	private Object loginUser(JSONObject in) throws JSONException {
		String email = in.getString("Email"), password = in.getString("Password"), facebookUserId = in.getString("FacebookUserId");
		User user = find(email);
		if (password.length() > 0) {
			if (user == null || !password.equals(user.password)) {
				return JSONObject.NULL;
			}
		} else if (facebookUserId.length() > 0) {
			for (User other : users) {
				if (facebookUserId.equals(other.facebookUserId)) {
					user = other;
				}
			}
			if (user == null) {
				user = newUser(email, null);
			}
		} else {
			return JSONObject.NULL;
		}
		if (facebookUserId.length() > 0) {
			user.facebookUserId = facebookUserId;
		}
		return session(user);
	}

	private boolean addUser(JSONObject in) throws JSONException {
		String email = in.getString("Email"), password = in.getString("Password");
		if (!email.contains("@") || password.isEmpty() || find(email) != null) {
			return false;
		}
		newUser(email, password);
		return true;
	}

	/** Mails (here: prints) a new password; a Facebook user has none to reset. */
	private Object passwordForgotten(String email) throws JSONException {
		User user = find(email);
		if (user == null) {
			return JSONObject.NULL;
		}
		boolean facebook = user.password == null;
		if (!facebook) {
			user.password = UUID.randomUUID().toString().substring(0, 8);
			System.out.println("mail to " + email + ": your new password is " + user.password);
		}
		return new JSONObject().put("Success", !facebook).put("IsFacebookUser", facebook);
	}

	private boolean changePassword(User user, JSONObject in) throws JSONException {
		String newPassword = in.getString("NewPassword");
		if (user.password == null || !user.password.equals(in.getString("OldPassword")) || newPassword.isEmpty()) {
			return false;
		}
		user.password = newPassword;
		return true;
	}

	/** siteId "" leaves retail mode; otherwise the store must be one of the site. */
	private boolean setRetailMode(User user, String siteId, String storeId) throws JSONException {
		if (siteId.length() > 0) {
			JSONObject store = stores.get(Integer.parseInt(storeId));
			if (store == null || !store.getString("SiteId").equals(siteId)) {
				return false;
			}
		}
		user.siteId = siteId;
		user.storeId = siteId.isEmpty() ? "" : storeId;
		return true;
	}

	private JSONObject settings(User user) throws JSONException {
		JSONObject settings = new JSONObject().putOpt("UpdateMessage", data.optJSONObject("UpdateMessage"));
		if (user != null && user.siteId.length() > 0) {
			settings.put("RetailMode", new JSONObject().put("SiteId", user.siteId).put("StoreId", user.storeId));
		}
		return settings;
	}

	// ---- places

	private JSONObject site(JSONObject site) throws JSONException {
		JSONObject o = copy(site, "Id", "Abbreviation", "CategoryId", "ClickAndCollect");
		for (String key : new String[] { "MapLogoUrl", "CustomerThumbUrl", "CustomerBarUrl" }) {
			o.put(key, url(site.getString(key)));
		}
		return o;
	}

	private JSONArray cities() throws JSONException {
		JSONArray cities = data.getJSONArray("Cities"), result = new JSONArray();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < cities.length(); i++) {
			String city = cities.getJSONObject(i).getString("City");
			for (JSONObject store : stores.values()) {
				if (store.getString("City").equals(city) && !names.contains(city)) {
					names.add(city);
				}
			}
		}
		names.sort(null);
		for (String city : names) {
			result.put(new JSONObject().put("City", city));
		}
		return result;
	}

	private Object geoLocation(String city) throws JSONException {
		JSONArray cities = data.getJSONArray("Cities");
		for (int i = 0; i < cities.length(); i++) {
			if (cities.getJSONObject(i).getString("City").equalsIgnoreCase(city.trim())) {
				return copy(cities.getJSONObject(i), "Latitude", "Longitude");
			}
		}
		return JSONObject.NULL;
	}

	/** Dutch postcode lookup: "3511 aw" and house number "12a" find the street of 3511AW 1-199. */
	private Object address(String zipcode, String houseNumber) throws JSONException {
		String number = houseNumber.replaceAll("\\D.*$", "");
		JSONArray addresses = data.getJSONArray("Addresses");
		for (int i = 0; i < addresses.length() && number.length() > 0; i++) {
			JSONObject a = addresses.getJSONObject(i);
			if (a.getString("Zipcode").equals(zipcode.replace(" ", "").toUpperCase(Locale.ROOT))
					&& a.getInt("From") <= Integer.parseInt(number) && Integer.parseInt(number) <= a.getInt("To")) {
				return copy(a, "Street", "City");
			}
		}
		return JSONObject.NULL;
	}

	/** The point of Latitude/Longitude, or null for "0","0" (no position given). */
	private static double[] point(JSONObject in) throws JSONException {
		double latitude = Double.parseDouble(in.getString("Latitude")), longitude = Double.parseDouble(in.getString("Longitude"));
		return latitude == 0 && longitude == 0 ? null : new double[] { latitude, longitude };
	}

	/** Great-circle distance in km from the point to the store. */
	private static double km(double[] from, JSONObject store) throws JSONException {
		double lat = Math.toRadians(store.getDouble("Latitude")), lat0 = Math.toRadians(from[0]);
		double a = Math.pow(Math.sin((lat - lat0) / 2), 2)
				+ Math.cos(lat) * Math.cos(lat0) * Math.pow(Math.sin(Math.toRadians(store.getDouble("Longitude") - from[1]) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	/** Stores of SiteId ("0" = all) in City ("" = all) within Distance km of the point, nearest first. */
	private JSONArray stores(JSONObject in) throws JSONException {
		double[] from = point(in);
		String city = in.getString("City"), siteId = in.getString("SiteId");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject store : stores.values()) {
			if ((siteId.equals("0") || store.getString("SiteId").equals(siteId)) && (city.isEmpty() || store.getString("City").equalsIgnoreCase(city))
					&& (from == null || km(from, store) <= in.getInt("Distance"))
					&& (!in.getBoolean("WithFolders") || currentFolders(store.getInt("SiteId")).length() > 0)) {
				found.add(store);
			}
		}
		found.sort(Comparator.comparingDouble(s -> from == null ? 0 : unchecked(() -> km(from, s))));
		JSONArray result = new JSONArray();
		for (JSONObject store : found) {
			result.put(store(store, from));
		}
		return result;
	}

	private JSONObject store(JSONObject store, double[] from) throws JSONException {
		JSONObject site = sites.get(store.getInt("SiteId"));
		JSONObject o = copy(store, "Id", "SiteId", "Name", "Address1", "Address2", "AddressNo", "Zipcode", "City", "Phone", "Latitude", "Longitude",
				"ParkingInfo");
		o.put("Image", url(site.getString("CustomerThumbUrl"))).put("IsWebshop", String.valueOf(store.optBoolean("IsWebshop")))
				.put("Website", store.optString("Website")).put("ShortDistance", from == null ? "" : String.format(Locale.US, "%.1f", km(from, store)));
		JSONArray hours = store.has("Hours") ? store.getJSONArray("Hours") : site.getJSONArray("Hours"), week = new JSONArray();
		for (int day = 0; day < 7; day++) {
			week.put(new JSONObject().put("Day", String.valueOf(day + 1)).put("Open", hours.getJSONArray(day).getString(0))
					.put("Close", hours.getJSONArray(day).getString(1)));
		}
		JSONArray special = store.optJSONArray("Special"), specials = new JSONArray();
		for (int i = 0; special != null && i < special.length(); i++) {
			specials.put(copy(special.getJSONObject(i), "Note", "Open", "Close").put("Date", day(special.getJSONObject(i).getInt("Days"))));
		}
		JSONArray images = store.getJSONArray("Images"), storeImages = new JSONArray();
		for (int i = 0; i < images.length(); i++) {
			storeImages.put(new JSONObject().put("Url", url(images.getString(i))));
		}
		return o.put("OperationHours", week).put("SpecialOperationHours", specials).put("Folders", currentFolders(site.getInt("Id")))
				.put("Images", storeImages);
	}

	// ---- folders

	private JSONArray currentFolders(int siteId) throws JSONException {
		return folders(f -> f.getInt("SiteId") == siteId);
	}

	private JSONArray currentFolders(JSONArray excludedCategoryIds) throws JSONException {
		Set<String> excluded = new HashSet<String>();
		for (int i = 0; i < excludedCategoryIds.length(); i++) {
			excluded.add(excludedCategoryIds.getString(i));
		}
		return folders(f -> !excluded.contains(f.getString("CategoryId")));
	}

	/** The folders that have not ended (Days >= 0) and pass the filter, the first to end first. */
	private JSONArray folders(JsonPredicate filter) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject folder : folders.values()) {
			if (folder.getInt("Days") >= 0 && filter.test(folder)) {
				found.add(folder);
			}
		}
		found.sort(Comparator.comparingInt(f -> f.optInt("Days")));
		JSONArray result = new JSONArray();
		for (JSONObject folder : found) {
			result.put(copy(folder, "Id", "Title").put("EndDate", lastMoment(folder.getInt("Days"))).put("ThumbnailUrl", url(folder.getString("Thumbnail")))
					.put("WebUrl", url("/folders/" + folder.getInt("Id") + "/page1")));
		}
		return result;
	}

	/** A page of a folder: its products, each linked by its code as ItemNo, and the next page. */
	String folderPage(int id, int page) throws JSONException {
		JSONObject folder = folders.get(id);
		JSONArray pages = folder == null ? null : folder.getJSONArray("Pages");
		if (pages == null || page < 1 || page > pages.length()) {
			return null;
		}
		StringBuilder html = new StringBuilder("<html><body><h1>" + folder.getString("Title") + "</h1>");
		for (int i = 0; i < pages.getJSONArray(page - 1).length(); i++) {
			JSONObject product = products.get(pages.getJSONArray(page - 1).getInt(i));
			html.append("<p><a href=\"?ItemNo=").append(product.getString("Code")).append("\"><img src=\"")
					.append(product.getJSONArray("Images").getString(0)).append("\"/>").append(product.getString("Name")).append("</a></p>");
		}
		return html.append(page < pages.length() ? "<a href=\"page" + (page + 1) + "\">Volgende</a>" : "").append("</body></html>").toString();
	}

	String productPage(int id) throws JSONException {
		JSONObject product = products.get(id);
		return product == null ? null : "<html><body><h1>" + product.getString("Name") + "</h1><img src=\"" + product.getJSONArray("Images").getString(0)
				+ "\"/><p>" + product.getString("Description") + "</p><p>" + price(product.getDouble("Price")) + "</p></body></html>";
	}

	// ---- categories and products

	private boolean within(int categoryId, int ancestorId) throws JSONException {
		for (int id = categoryId; id != 0; id = categories.get(id).getInt("ParentId")) {
			if (id == ancestorId) {
				return true;
			}
		}
		return false;
	}

	private JSONArray categories(User user, int parentId, String orderBy) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject category : categories.values()) {
			if (category.getInt("ParentId") == parentId) {
				found.add(category);
			}
		}
		if (orderBy.equals("Name")) {
			found.sort(Comparator.comparing(c -> c.optString("Title")));
		}
		JSONArray result = new JSONArray();
		for (JSONObject category : found) {
			int count = 0;
			for (JSONObject product : products.values()) {
				count += within(product.getInt("CategoryId"), category.getInt("Id")) ? 1 : 0;
			}
			result.put(copy(category, "Id", "Title").put("NrProducts", String.valueOf(count)).put("Thumbnail", url(category.getString("Thumbnail")))
					.put("IsExcluded", String.valueOf(user != null && user.excluded.contains(category.getInt("Id")))));
		}
		return result;
	}

	private boolean exclude(User user, JSONArray categoryIds, boolean add) throws JSONException {
		for (int i = 0; i < categoryIds.length(); i++) {
			if (add) {
				user.excluded.add(categoryIds.getInt(i));
			} else {
				user.excluded.remove(categoryIds.getInt(i));
			}
		}
		return true;
	}

	private static boolean matches(JSONObject product, String[] words) throws JSONException {
		String text = (product.getString("Name") + " " + product.getString("Description") + " " + product.getString("Code")).toLowerCase(Locale.ROOT);
		for (String word : words) {
			if (!text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** Relevance of a match: the code itself, then a name with every word, then the rest. */
	private static int relevance(JSONObject product, String[] words) {
		if (String.join(" ", words).equals(product.optString("Code"))) {
			return 3;
		}
		for (String word : words) {
			if (!product.optString("Name").toLowerCase(Locale.ROOT).contains(word)) {
				return 1;
			}
		}
		return 2;
	}

	/**
	 * One page of the products matching every word of Keyword within CategoryId (0 = all), in the
	 * order of Sort. RowCount counts the matches; TotalCount too, unless there are none in the
	 * category: then it counts the keyword's matches in all categories.
	 */
	private JSONObject productsNew(JSONObject in) throws JSONException {
		String keyword = in.getString("Keyword").trim().toLowerCase(Locale.ROOT);
		String[] words = keyword.isEmpty() ? new String[0] : keyword.split("\\s+");
		int categoryId = in.getInt("CategoryId"), all = 0;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject product : products.values()) {
			if (matches(product, words)) {
				all++;
				if (categoryId == 0 || within(product.getInt("CategoryId"), categoryId)) {
					found.add(product);
				}
			}
		}
		Comparator<JSONObject> views = Comparator.comparingInt(p -> -p.optInt("ViewCount"));
		String sort = in.getString("Sort");
		Comparator<JSONObject> order = switch (sort) {
		case "ViewCountD" -> views;
		case "Price" -> Comparator.comparingDouble(p -> p.optDouble("Price"));
		case "PriceD" -> Comparator.comparingDouble(p -> -p.optDouble("Price"));
		case "Relevance" -> Comparator.<JSONObject> comparingInt(p -> -relevance(p, words)).thenComparing(views);
		default -> throw new IllegalArgumentException("Sort " + sort);
		};
		found.sort(order.thenComparingInt(p -> p.optInt("Id")));
		int size = in.getInt("PageSize"), first = Math.min((in.getInt("Page") - 1) * size, found.size());
		JSONArray page = new JSONArray();
		for (JSONObject product : found.subList(first, Math.min(first + size, found.size()))) {
			page.put(productRow(product, in.getString("StoreId")));
		}
		return new JSONObject().put("RowCount", found.size()).put("TotalCount", found.isEmpty() ? all : found.size()).put("Products", page);
	}

	/** A product in a list; Stock is its stock in the given store, "" when unknown. */
	private JSONObject productRow(JSONObject product, String storeId) throws JSONException {
		JSONObject discount = product.optJSONObject("Discount"), stock = product.getJSONObject("Stock");
		return copy(product, "Id", "SiteId", "Name", "Description").put("ViewCount", product.getInt("ViewCount")).put("PriceIncVat", price(product.getDouble("Price")))
				.put("DiscountPriceIncVat", discount == null ? "0.00" : price(discount.getDouble("Price")))
				.put("DiscountEndDate", discount == null ? "" : day(discount.getInt("Days") + 1)).put("Image", url(product.getJSONArray("Images").getString(0)))
				.put("Stock", stock.has(storeId) ? stock.getString(storeId) : "");
	}

	private Object product(int productId, int siteId) throws JSONException {
		JSONObject p = products.get(productId);
		if (p == null || p.getInt("SiteId") != siteId) {
			return JSONObject.NULL;
		}
		JSONObject discount = p.optJSONObject("Discount");
		JSONArray reviews = p.getJSONArray("Reviews"), images = new JSONArray(), videos = new JSONArray(), specs = new JSONArray();
		double rating = 0;
		for (int i = 0; i < reviews.length(); i++) {
			rating += reviews.getJSONObject(i).getInt("Rating");
		}
		for (int i = 0; i < p.getJSONArray("Images").length(); i++) {
			images.put(new JSONObject().put("Url", url(p.getJSONArray("Images").getString(i))).put("IsDefault", String.valueOf(i == 0)));
		}
		for (int i = 0; i < p.getJSONArray("Videos").length(); i++) {
			videos.put(new JSONObject().put("Url", url("/watch?v=" + p.getJSONArray("Videos").getString(i) + "&feature=player_embedded")));
		}
		for (int i = 0; i < p.getJSONArray("Specs").length(); i++) {
			JSONArray spec = p.getJSONArray("Specs").getJSONArray(i);
			specs.put(new JSONObject().put("CategoryId", spec.getString(0)).put("CategoryName", data.getJSONObject("SpecCategories").getString(spec.getString(0)))
					.put("Name", spec.getString(1)).put("Value", spec.getString(2)).put("UnitOfMeasure", spec.getString(3)));
		}
		return copy(p, "Id", "SiteId", "Code", "Name", "MarketingText").put("ShortDescription", p.getString("Description"))
				.put("PriceIncValue", price(p.getDouble("Price"))).put("DiscountPriceIncValue", discount == null ? "0.00" : price(discount.getDouble("Price")))
				.put("EndDate", discount == null ? "" : day(discount.getInt("Days") + 1)).put("WebUrl", url(p.getString("WebUrl")))
				.put("ReviewAverage", String.valueOf(Math.round(reviews.length() == 0 ? 0 : rating / reviews.length())))
				.put("ReviewCount", String.valueOf(reviews.length())).put("Images", images).put("Videos", videos).put("Specifications", specs)
				.put("Accessories", list(products, p.getJSONArray("Accessories"), a -> copy(a, "Id", "SiteId", "Name", "Description")
						.put("Image", url(a.getJSONArray("Images").getString(0))).put("PriceIncValue", price(a.getDouble("Price")))))
				.put("CompatibleProducts", list(products, p.getJSONArray("Compatible"), c -> new JSONObject().put("Description", c.getString("Name"))));
	}

	/** The stock of the product per store of its site, nearest store first; webshops tell it in words. */
	private JSONArray stock(int productId, double[] from) throws JSONException {
		JSONObject product = products.get(productId);
		JSONArray result = new JSONArray();
		if (product == null) {
			return result;
		}
		JSONObject stock = product.getJSONObject("Stock");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject store : stores.values()) {
			if (stock.has(store.getString("Id"))) {
				found.add(store);
			}
		}
		found.sort(Comparator.comparingDouble(s -> from == null ? 0 : unchecked(() -> km(from, s))));
		for (JSONObject store : found) {
			int count = stock.getInt(store.getString("Id"));
			boolean webshop = store.optBoolean("IsWebshop");
			result.put(new JSONObject().put("StoreId", store.getString("Id")).put("Stock", String.valueOf(count))
					.put("ClickAndCollect", String.valueOf(!webshop && sites.get(store.getInt("SiteId")).getBoolean("ClickAndCollect")))
					.put("UseText", webshop).put("StockText", !webshop ? "" : count > 0 ? "Online op voorraad" : "Online uitverkocht"));
		}
		return result;
	}

	private JSONArray reviews(int productId) throws JSONException {
		JSONArray result = new JSONArray(), reviews = products.containsKey(productId) ? products.get(productId).getJSONArray("Reviews") : new JSONArray();
		for (int i = 0; i < reviews.length(); i++) {
			JSONObject review = reviews.getJSONObject(i);
			result.put(copy(review, "Title", "Name", "Review", "Advantages", "Disadvantages", "Rating").put("PurchaseDate", day(review.getInt("Days"))));
		}
		return result;
	}

	/** Takes the quantity from the store's stock; there must be enough. */
	private boolean reserve(JSONObject in) throws JSONException {
		JSONObject product = products.get(in.getInt("ProductId"));
		String storeId = String.valueOf(in.getInt("StoreId"));
		int quantity = in.getInt("Quantity");
		if (product == null || quantity < 1 || product.getJSONObject("Stock").optInt(storeId) < quantity) {
			return false;
		}
		product.getJSONObject("Stock").put(storeId, product.getJSONObject("Stock").getInt(storeId) - quantity);
		System.out.println("reservation for store " + storeId + ": " + in);
		return true;
	}

	// ---- history and cards

	private boolean addHistory(User user, int type, int productId) throws JSONException {
		if (!products.containsKey(productId)) {
			return false;
		}
		user.history.add(0, new JSONObject().put("Id", ++nextId).put("Type", type).put("ProductId", productId).put("ViewDate", System.currentTimeMillis()));
		return true;
	}

	/** A page of the user's history, newest first, of the site's products only when siteId is set. */
	private JSONObject history(User user, int page, int size, String siteId) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject entry : user.history) {
			if (siteId.isEmpty() || products.get(entry.getInt("ProductId")).getString("SiteId").equals(siteId)) {
				found.add(entry);
			}
		}
		int first = Math.min((page - 1) * size, found.size());
		JSONArray result = new JSONArray();
		for (JSONObject entry : found.subList(first, Math.min(first + size, found.size()))) {
			result.put(copy(entry, "Id").put("Type", entry.getInt("Type")).put("ViewDate", "/Date(" + entry.getLong("ViewDate") + ")/")
					.put("Product", productRow(products.get(entry.getInt("ProductId")), "")));
		}
		return new JSONObject().put("RowCount", found.size()).put("History", result);
	}

	private JSONObject retailer(JSONObject retailer) throws JSONException {
		return copy(retailer, "Id", "Name", "Color1", "Color2").put("Logo", url(retailer.getString("Logo")));
	}

	/** retailerId 0 is a store the service doesn't know, named by otherSiteName. */
	private boolean storeCard(User user, int retailerId, String barcode, String otherSiteName) throws JSONException {
		if (barcode.isEmpty() || (retailerId == 0 ? otherSiteName.isEmpty() : !retailers.containsKey(retailerId))) {
			return false;
		}
		String type = barcode.matches("\\d{8}") ? "0" : barcode.matches("\\d{13}") ? "1" : barcode.matches("\\d{12}") ? "2" : "4";
		user.cards.add(new JSONObject().put("Id", ++nextId).put("RetailerId", retailerId).put("Barcode", barcode).put("BarcodeType", type)
				.put("OtherSitename", otherSiteName));
		return true;
	}

	/** The user's cards, each with the distance to its retailer's nearest store within distance km ("0" when none). */
	private JSONArray cards(User user, double[] from, int distance) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject card : user.cards) {
			JSONObject retailer = retailers.get(card.getInt("RetailerId"));
			double nearest = 0;
			for (JSONObject store : stores.values()) {
				if (retailer != null && from != null && store.getString("SiteId").equals(retailer.optString("SiteId")) && km(from, store) <= distance
						&& (nearest == 0 || km(from, store) < nearest)) {
					nearest = km(from, store);
				}
			}
			result.put(copy(card, "Id", "Barcode", "BarcodeType").put("ClosestLocationDistance", String.format(Locale.US, "%.2f", nearest))
					.put("OtherSitename", retailer == null ? card.getString("OtherSitename") : JSONObject.NULL)
					.put("CustomercardRetailer", retailer == null ? JSONObject.NULL : retailer(retailer)));
		}
		return result;
	}

	// ---- helpers

	private interface JsonPredicate {
		boolean test(JSONObject o) throws JSONException;
	}

	private interface JsonFunction {
		JSONObject apply(JSONObject o) throws JSONException;
	}

	private interface JsonSupplier {
		double get() throws JSONException;
	}

	private static double unchecked(JsonSupplier supplier) {
		try {
			return supplier.get();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<Integer, JSONObject> index(String key) throws JSONException {
		Map<Integer, JSONObject> index = new LinkedHashMap<Integer, JSONObject>();
		JSONArray array = data.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			index.put(array.getJSONObject(i).getInt("Id"), array.getJSONObject(i));
		}
		return index;
	}

	/** The objects of ids (all of them when null), each made by f. */
	private static JSONArray list(Map<Integer, JSONObject> objects, JSONArray ids, JsonFunction f) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < (ids == null ? objects.size() : ids.length()); i++) {
			result.put(f.apply(ids == null ? new ArrayList<JSONObject>(objects.values()).get(i) : objects.get(ids.getInt(i))));
		}
		return result;
	}

	/** The given keys of o, every value as text. */
	private static JSONObject copy(JSONObject o, String... keys) throws JSONException {
		JSONObject copy = new JSONObject();
		for (String key : keys) {
			copy.put(key, o.getString(key));
		}
		return copy;
	}

	/** A path of this server as a URL; "" stays "". */
	private String url(String path) {
		return path.isEmpty() ? "" : root + path;
	}

	private static String price(double price) {
		return String.format(Locale.US, "%.2f", price);
	}

	/** Local midnight of today + days, as the service writes dates. */
	private static String day(int days) {
		return "/Date(" + midnight(days) + ")/";
	}

	/** The last millisecond of the day that many days from today, as the service writes dates. */
	private static String lastMoment(int days) {
		return "/Date(" + (midnight(days + 1) - 1) + ")/";
	}

	private static long midnight(int days) {
		return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
