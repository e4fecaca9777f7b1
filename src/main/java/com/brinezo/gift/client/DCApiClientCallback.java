/*
 * Receives a request's response text and an error; callers treat a null error as success.
 */
package com.brinezo.gift.client;

import com.brinezo.gift.client.models.DCError;

public interface DCApiClientCallback {
	void onGetResult(String result, DCError error);
}
