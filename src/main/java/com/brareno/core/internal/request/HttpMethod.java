/*
 * HTTP verbs; PPHttpClient sends each constant's name as the request method.
 */
package com.brareno.core.internal.request;

public enum HttpMethod {
	GET,
	POST,
	PUT,
	DELETE
}
