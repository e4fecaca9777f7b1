/*
 * Keeps the logged-in user in one eagerly created shared instance; logout clears it, and the tests
 * show a 401 response clears it too.
 */
package com.brinezo.gift.client;

import com.brinezo.gift.client.models.DCUser;

public class DataCenter {
	private static final DataCenter instance = new DataCenter();

	public DCUser currentUser;

	public static DataCenter getInstance() {
		return instance;
	}

	public void logout() {
		currentUser = null;
	}
}
