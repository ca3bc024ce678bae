/*
 * Stand-in for the Facebook SDK 3.x Session, which no registry here serves; a sign-in service is not
 * rebuilt. Opening a session makes it OPENED with a token for its application id and calls its
 * callback; closing clears the token. No session is ever saved, so none is restored.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Session {

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session(final String applicationId) {
		this.applicationId = applicationId;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(final Session session) {
		activeSession = session;
	}

	public static Session restoreSession(final Context context, final Object tokenCachingStrategy,
			final StatusCallback callback, final Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(final Activity activity, final boolean allowLoginUI, final StatusCallback callback) {
		// The SDK reads the application id from the manifest; this needs an active session or
		// throws.
		Session session = new Session(activeSession.applicationId);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(final OpenRequest request) {
		// Skips the SDK's sign-in step.
		state = SessionState.OPENED;
		accessToken = applicationId + "-" + System.nanoTime();
		request.callback.call(this, state, null);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public static class Builder {
		private String applicationId;

		public Builder(final Context context) {
		}

		public Builder setApplicationId(final String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(final Activity activity) {
		}

		public OpenRequest setCallback(final StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
