/*
 * Stand-in (stubs/) for the Facebook SDK's Request: a Graph API call to the sign-in service
 * stand-in. executeAsync() carries it out at once when its session is open: the stand-in keeps
 * each one in posted, newest last, as the service would hold the posts.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public static final List<Request> posted = new ArrayList<Request>();
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
	}

	public String getGraphPath() {
		return graphPath;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void executeAsync() {
		if (session.isOpened()) {
			posted.add(this);
		}
	}
}
