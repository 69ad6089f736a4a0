/*
 * Plain stand-in of the Twitter sign-in and status service, for the twitter4j calls of the app
 * (twitter4j's own settings twitter4j.restBaseURL and twitter4j.oauth.*URL point them here, under
 * /twitter/): request token, a sign-in page that sends the verifier to the app's callback, access
 * token, users/show, statuses/update and the user's statuses/user_timeline, for the users of
 * data.json's "TwitterUsers". The OAuth signatures are not checked; the tokens are.
 */
package nl.telvavo.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps request tokens, verifiers, access tokens and posted statuses in memory, so a request token
 * must pass authorize and then access_token before any /1.1 call is accepted.
 */
class TwitterSignIn {

	private final JSONArray users;
	/** Request token → the app's callback URL. */
	private final Map<String, String> callbacks = new HashMap<String, String>();
	/** Request token + " " + verifier → the user who signed in. */
	private final Map<String, JSONObject> verified = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> accessTokens = new HashMap<String, JSONObject>();
	/** The statuses posted, newest first. */
	private final List<JSONObject> statuses = new ArrayList<JSONObject>();
	private long lastStatusId;

	TwitterSignIn(JSONArray users) {
		this.users = users;
	}

	/**
	 * Answers a request to /twitter/path: {content type, body}, or null for an unknown path.
	 * Throws SecurityException for an unknown token or verifier.
	 */
	String[] answer(String path, String authorization, String query, String body) throws JSONException {
		Map<String, String> p = new HashMap<String, String>();
		decode(authorization == null ? "" : authorization.replaceFirst("^OAuth ", ""), ",", p);
		decode(query == null ? "" : query, "&", p);
		decode(body, "&", p);
		switch (path) {
		case "/oauth/request_token": {
			String token = random();
			callbacks.put(token, p.get("oauth_callback"));
			return form("oauth_token=" + token + "&oauth_token_secret=" + random() + "&oauth_callback_confirmed=true");
		}
		case "/oauth/authorize": {
			String token = p.get("oauth_token"), callback = callbacks.get(token);
			if (callback == null) {
				throw new SecurityException("unknown request token");
			}
			StringBuilder html = new StringBuilder("<html><body><h1>Inloggen</h1>");
			for (int i = 0; i < users.length(); i++) {
				String verifier = random();
				verified.put(token + " " + verifier, users.getJSONObject(i));
				html.append(callback.equals("oob") ? "<p>" + users.getJSONObject(i).getString("Name") + ": PIN " + verifier + "</p>"
						: "<p><a href=\"" + callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier + "\">"
								+ users.getJSONObject(i).getString("Name") + "</a></p>");
			}
			return new String[] { "text/html; charset=utf-8", html.append("</body></html>").toString() };
		}
		case "/oauth/access_token": {
			JSONObject user = verified.remove(p.get("oauth_token") + " " + p.get("oauth_verifier"));
			if (user == null) {
				throw new SecurityException("unknown verifier");
			}
			callbacks.remove(p.get("oauth_token"));
			String token = user.getLong("Id") + "-" + random();
			accessTokens.put(token, user);
			return form("oauth_token=" + token + "&oauth_token_secret=" + random() + "&user_id=" + user.getLong("Id") + "&screen_name="
					+ user.getString("ScreenName"));
		}
		case "/1.1/users/show.json": {
			signedIn(p);
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).getString("Id").equals(p.get("user_id")) || users.getJSONObject(i).getString("ScreenName").equals(p.get("screen_name"))) {
					return json(user(users.getJSONObject(i)));
				}
			}
			return null;
		}
		case "/1.1/statuses/update.json": {
			JSONObject user = signedIn(p);
			System.out.println("tweet of @" + user.getString("ScreenName") + ": " + p.get("status"));
			lastStatusId++;
			// Unlike Twitter, which refuses a duplicate or over-long status, this stub stores any
			// text it is given.
			statuses.add(0, new JSONObject().put("id", lastStatusId).put("id_str", String.valueOf(lastStatusId)).put("text", p.get("status"))
					.put("created_at", date(new Date())).put("user", user(user)));
			return json(statuses.get(0));
		}
		case "/1.1/statuses/user_timeline.json": {
			// Unlike Twitter, which returns the timeline of the user named by user_id or
			// screen_name, this stub always returns the signed-in user's own statuses and ignores
			// paging parameters such as count.
			JSONObject user = signedIn(p);
			JSONArray timeline = new JSONArray();
			for (JSONObject status : statuses) {
				if (status.getJSONObject("user").getString("id_str").equals(user.getString("Id"))) {
					timeline.put(status);
				}
			}
			return new String[] { "application/json; charset=utf-8", timeline.toString() };
		}
		default:
			return null;
		}
	}

	private JSONObject signedIn(Map<String, String> p) {
		JSONObject user = accessTokens.get(p.get("oauth_token"));
		if (user == null) {
			throw new SecurityException("unknown access token");
		}
		return user;
	}

	private static JSONObject user(JSONObject user) throws JSONException {
		// Here created_at is always the epoch, unlike Twitter, which gives the account's real
		// creation date.
		return new JSONObject().put("id", user.getLong("Id")).put("id_str", user.getString("Id")).put("name", user.getString("Name"))
				.put("screen_name", user.getString("ScreenName")).put("created_at", date(new Date(0)));
	}

	private static void decode(String text, String separator, Map<String, String> into) {
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1).trim().replace("\"", ""), StandardCharsets.UTF_8));
			}
		}
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String date(Date date) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(date);
	}

	private static String[] form(String body) {
		return new String[] { "application/x-www-form-urlencoded", body };
	}

	private static String[] json(JSONObject o) {
		return new String[] { "application/json; charset=utf-8", o.toString() };
	}
}
