/*
 * Stand-in (stubs/) for the Facebook SDK's Session: a plain stand-in of the sign-in service. With
 * the login UI allowed, openActiveSession signs in at once with a fresh access token and makes the
 * session the active one; closeAndClearTokenInformation closes it and drops the token.
 */
package com.facebook;

import android.app.Activity;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.OPENED;
	private String accessToken = UUID.randomUUID().toString();

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Without the login UI there is no way to sign in (no token is kept between sessions): null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		activeSession = new Session();
		if (callback != null) {
			callback.call(activeSession, activeSession.state, null);
		}
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}
}
