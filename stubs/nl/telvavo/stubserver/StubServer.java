/*
 * Stand-in for the app's web service, which can't be had here: a small HTTP server on 127.0.0.1
 * that the app's WebServices client is pointed at (res/values/webservice.xml, or the system
 * property telvavo.ws.url). It answers the service's methods (POST <any prefix>/<Method> with a
 * JSON body, answer {"d": ...}; see Shop), serves the images its data names as one placeholder
 * PNG, the folder pages (/folders/<id>/page<n>) and product pages (/shop/<id>), and, as a plain
 * stand-in of a sign-in service, the Twitter endpoints twitter4j calls (see TwitterSignIn).
 * State lives in memory; each start begins from data.json.
 */
package nl.telvavo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class StubServer {

	private final HttpServer server;
	private final Shop shop;
	private final TwitterSignIn twitter;
	private final byte[] png;

	private StubServer(int port) throws Exception {
		JSONObject data = new JSONObject(new String(read("data.json"), StandardCharsets.UTF_8));
		shop = new Shop(data);
		twitter = new TwitterSignIn(data.getJSONArray("TwitterUsers"));
		png = read("placeholder.png");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the port of 127.0.0.1 (0 = a free one). */
	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs the server on the port given, 8642 by default, until it is killed. */
	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("web service stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}

	private static byte[] read(String resource) throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream(resource)) {
			return in.readAllBytes();
		}
	}

	private void handle(HttpExchange x) throws IOException {
		int code = 200;
		String[] answer;
		try {
			answer = answer(x);
			if (answer == null) {
				code = 404;
				answer = new String[] { "text/plain", "not found" };
			}
		} catch (SecurityException e) {
			code = 401;
			answer = new String[] { "text/plain", e.getMessage() };
		} catch (NoSuchMethodException e) {
			code = 404;
			answer = new String[] { "text/plain", "no method " + e.getMessage() };
		} catch (Exception e) {
			code = 400;
			answer = new String[] { "text/plain", String.valueOf(e) };
		}
		byte[] bytes = answer[0].equals("image/png") ? png : answer[1].getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", answer[0]);
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	/** {content type, body} of the request, null when there is nothing at its path. */
	private String[] answer(HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] parts = path.split("/");
		if (path.startsWith("/images/")) {
			return new String[] { "image/png", null };
		} else if (path.startsWith("/twitter/")) {
			return twitter.answer(path.substring("/twitter".length()), x.getRequestHeaders().getFirst("Authorization"), x.getRequestURI().getRawQuery(), body);
		} else if (path.matches("/folders/\\d+/page\\d+")) {
			return html(shop.folderPage(Integer.parseInt(parts[2]), Integer.parseInt(parts[3].substring(4))));
		} else if (path.matches("/shop/\\d+")) {
			return html(shop.productPage(Integer.parseInt(parts[2])));
		} else if (!x.getRequestMethod().equals("POST") || parts.length == 0) {
			return null;
		}
		Object d = shop.call(parts[parts.length - 1], new JSONObject(body.isEmpty() ? "{}" : body), x.getRequestHeaders().getFirst("AccessToken"),
				"http://" + x.getRequestHeaders().getFirst("Host"));
		return new String[] { "application/json; charset=utf-8", new JSONObject().put("d", d).toString() };
	}

	private static String[] html(String page) {
		return page == null ? null : new String[] { "text/html; charset=utf-8", page };
	}
}
