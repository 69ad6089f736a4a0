/*
 * Robolectric tests of how the WebServices client reports failure: a wrong password, an unknown
 * e-mail, and a service address where nothing listens, each run with the Service rule applied
 * around the test.
 */
package nl.telvavo.android.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;

import nl.telvavo.android.Service;
import nl.telvavo.android.utilities.Utils;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error paths of the client that the screens check for. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	@Rule
	public Service service = new Service();

	@Test
	public void aWrongPasswordGivesNoUserIdAndNoSession() throws Exception {
		// A failed login gives the empty string, and afterwards no access token may be kept in the
		// user information.
		assertEquals("", WebServices.loginUser(RuntimeEnvironment.getApplication(), "klant@mail.example", "fout", "", "device", ""));
		assertEquals("", Utils.RetrieveUserInformation(RuntimeEnvironment.getApplication(), "accessToken"));
	}

	@Test
	public void anUnknownEmailIsNoUserAndGetsNoPasswordMail() throws Exception {
		assertFalse(WebServices.userExists(RuntimeEnvironment.getApplication(), "onbekend@mail.example", "device"));
		assertNull(WebServices.passwordForgotten("onbekend@mail.example", "device"));
	}

	@Test
	public void anUnreachableServiceThrowsOrGivesNull() throws Exception {
		String url = System.getProperty("telvavo.ws.url");
		// Port 0 makes the system pick a free port; closing the socket at once leaves a local port
		// that nothing listens on, so the calls below cannot connect.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("telvavo.ws.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		try {
			// With no connection, loginWithoutAccount is expected to throw, while the other two
			// calls return null.
			assertThrows(Exception.class, () -> WebServices.loginWithoutAccount());
			assertNull(WebServices.getUpdateMessage());
			assertNull(WebServices.getStores("52.09", "5.11", 1000, "", new JSONArray(), "0", false));
		} finally {
			System.setProperty("telvavo.ws.url", url);
		}
	}
}
