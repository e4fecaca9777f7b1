/*
 * Logged-in user whose auth_token the tests set so that requests carry it.
 */
package com.brinezo.gift.client.models;

public class DCUser {
	public String auth_token;
}
