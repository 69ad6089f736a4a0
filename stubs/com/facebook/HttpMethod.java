/*
 * Stand-in (stubs/) for the Facebook SDK's HttpMethod: how a Request of the sign-in service
 * stand-in is sent.
 */
package com.facebook;

public enum HttpMethod {
	POST
}
