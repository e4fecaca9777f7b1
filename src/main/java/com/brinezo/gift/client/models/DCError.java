/*
 * Holds a failed request's HTTP status code and its message text for callbacks.
 */
package com.brinezo.gift.client.models;

public class DCError {
	public int status_code;
	public String detail;
}
