/*
 * Drives the share popup of the product and accessory detail screens under Robolectric, with the
 * Service rule pointing web-service and Twitter calls at a local server. Each test opens a detail
 * screen through ProductDetailTest, clicks a button of the popup and checks what comes out: the
 * extras of the mail intent, the request recorded in Request.posted, or the tweet read back from
 * the user timeline. The @Before step calls ProductDetailTest.reset and empties the static
 * Request.posted, and @After calls ProductDetailTest.close. Twitter sharing first meets the
 * connect prompt; linkTwitter then saves tokens, and the next share goes through.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.facebook.Request;

import java.net.URL;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** Sharing a product from the detail screen: e-mail, Facebook and Twitter (their stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Rule
	public Service service = new Service();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void sites() throws Exception {
		ProductDetailTest.reset();
		// Request.posted is static, so a post left over from an earlier test would end the wait in
		// facebookPostsTheProduct at once, and its get(0) could read that older post.
		Request.posted.clear();
	}

	@After
	public void leave() {
		ProductDetailTest.close();
	}

	/** The share popup of the product's detail screen. */
	private static Dialog share(ProductDetailActivity screen) {
		screen.findViewById(R.id.product_detail_btn_share).performClick();
		// ShadowDialog.getLatestDialog returns the most recently shown dialog, so this relies on
		// the click having shown the popup by the time performClick returns.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theMailCarriesTheProductItsPriceAndStore() throws Exception {
		ProductDetailActivity screen = ProductDetailTest.detail(107, 1);
		share(screen).findViewById(R.id.popup_share_btn_email).performClick();
		// getNextStartedActivity takes the intent that the e-mail button fired off the queue, so a
		// second call would not see it again.
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals("Producttip: Ardent in-ear oordopjes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Bekijk Ardent in-ear oordopjes voor 39,95.\nNog 20 op voorraad bij Beeldwerk Utrecht Centrum.", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookPostsTheProduct() throws Exception {
		ProductDetailActivity screen = ProductDetailTest.detail(108, 1);
		share(screen).findViewById(R.id.popup_share_btn_facebook).performClick();
		// The post is not checked straight after the click; the wait holds until Request.posted
		// has an entry, and only then is get(0) read.
		Ui.waitFor(() -> !Request.posted.isEmpty());
		assertEquals("me/feed", Request.posted.get(0).getGraphPath());
		assertEquals("Novix bluetooth speaker", Request.posted.get(0).getParameters().getString("name"));
		// Only the end of the link is checked, because its host and port come from the server,
		// which starts on a free port.
		assertTrue(Request.posted.get(0).getParameters().getString("link").endsWith("/shop/108"));
	}

	/** Links a Twitter account as MyPlux does: the stand-in's sign-in page, then the tokens kept. */
	private AccessToken linkTwitter() throws Exception {
		Twitter twitter = new TwitterFactory().getInstance();
		// The OAuth calls reach the local server through the twitter4j properties Service sets;
		// the callback URL is passed but never visited.
		RequestToken request = twitter.getOAuthRequestToken("http://localhost/twitter-callback");
		String page = new String(new URL(request.getAuthorizationURL()).openStream().readAllBytes(), "UTF-8");
		// The whole authorization page is read as UTF-8, and the regex keeps only the word
		// characters after oauth_verifier=, which are then exchanged with the request token for
		// the access token.
		AccessToken access = twitter.getOAuthAccessToken(request, page.replaceAll("(?s).*oauth_verifier=(\\w+).*", "$1"));
		// The share button tweets only once these two values are saved; before that it shows the
		// connect_twitter prompt, as the first click in twitterTweetsNameAndLinkOnceLinked shows.
		Utils.SaveUserInformation(app, "oauth_token", access.getToken());
		Utils.SaveUserInformation(app, "oauth_token_secret", access.getTokenSecret());
		return access;
	}

	/** Tweets through the share popup; the tweet the stand-in now holds. */
	private static String tweet(Dialog popup, AccessToken access) throws Exception {
		popup.findViewById(R.id.popup_share_btn_twitter).performClick();
		// The tweet counts as sent once the latest dialog has closed; reading the timeline earlier
		// could find no tweet yet.
		Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A fresh Twitter instance with the same access token reads the user timeline from the
		// server, and get(0) is taken as the newest tweet.
		return new TwitterFactory().getInstance(access).getUserTimeline().get(0).getText();
	}

	@Test
	public void twitterTweetsNameAndLinkOnceLinked() throws Exception {
		ProductDetailActivity screen = ProductDetailTest.detail(108, 1);
		share(screen).findViewById(R.id.popup_share_btn_twitter).performClick();
		// Before linking, the share click only shows an alert whose message is connect_twitter,
		// and nothing is tweeted.
		assertEquals(app.getString(R.string.connect_twitter), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Arguments are evaluated first, so share(screen) opens a fresh popup and linkTwitter
		// saves the tokens before tweet clicks its Twitter button.
		String tweet = tweet(share(screen), linkTwitter());
		// The port is matched with \d+ since the server takes a free port; the tweet text is also
		// the failure message, so a mismatch shows what was sent.
		assertTrue(tweet, tweet.matches("Novix bluetooth speaker - http://127.0.0.1:\\d+/shop/108"));
	}

	@Test
	public void theAccessoryDetailSharesTheSameWay() throws Exception {
		ProductAccessoryDetailActivity screen = ProductDetailTest.openAccessory(107, 1).get();
		screen.findViewById(R.id.product_detail_btn_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_share_btn_email).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals("Producttip: Ardent in-ear oordopjes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the start of the mail body is checked here, unlike the full text checked for the
		// product screen.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bekijk Ardent in-ear oordopjes voor 39,95."));
		screen.findViewById(R.id.product_detail_btn_share).performClick();
		// The accessory tweet carries the name and separator with nothing after them, so the whole
		// text is compared.
		assertEquals("Ardent in-ear oordopjes - ", tweet(ShadowDialog.getLatestDialog(), linkTwitter()));
	}

	@Test
	public void theShopVersionSharesByMailOnly() throws Exception {
		// shopVersion is called before detail(...) so the screen opens already in the shop
		// version.
		ProductDetailTest.shopVersion("1", "11", "52.0907", "5.1214");
		Dialog popup = share(ProductDetailTest.detail(108, 1));
		// In the shop version the Facebook and Twitter buttons are GONE, which leaves e-mail as
		// the only way to share.
		assertEquals(View.GONE, popup.findViewById(R.id.popup_share_btn_facebook).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.popup_share_btn_twitter).getVisibility());
	}
}
