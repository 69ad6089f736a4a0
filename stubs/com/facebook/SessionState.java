/*
 * Stand-in (stubs/) for the Facebook SDK's SessionState: the state of a Session stand-in.
 */
package com.facebook;

public enum SessionState {
	OPENED, CLOSED
}
