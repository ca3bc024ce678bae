/*
 * Stand-in for the Facebook SDK 3.x, which no registry here serves: the states of a Session that the
 * app reads.
 */
package com.facebook;

/**
 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
