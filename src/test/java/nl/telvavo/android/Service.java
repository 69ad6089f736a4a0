package nl.telvavo.android;

import java.net.URL;

import nl.telvavo.stubserver.StubServer;

import org.junit.rules.ExternalResource;

/**
 * Runs the replacement web service (stubs/, StubServer) on a free port of 127.0.0.1 around a test
 * and points the app at it: telvavo.ws.url for WebServices, twitter4j's own settings for Twitter.
 * Later starts take the same port, because twitter4j reads its settings once.
 */
public class Service extends ExternalResource {

	private StubServer server;

	@Override
	protected void before() throws Throwable {
		String url = System.getProperty("telvavo.ws.url");
		server = StubServer.start(url == null ? 0 : new URL(url).getPort());
		String root = "http://127.0.0.1:" + server.getPort() + "/";
		System.setProperty("telvavo.ws.url", root);
		System.setProperty("twitter4j.restBaseURL", root + "twitter/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", root + "twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", root + "twitter/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", root + "twitter/oauth/access_token");
		System.setProperty("twitter4j.oauth.consumerKey", "telvavo");
		System.setProperty("twitter4j.oauth.consumerSecret", "telvavo");
	}

	@Override
	protected void after() {
		server.stop();
	}
}
