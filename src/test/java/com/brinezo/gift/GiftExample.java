/*
 * Sends one request, chosen by system properties, to the server at host and prints either the
 * result or the error. The token property logs a user in before the call, and method picks GET,
 * POST, PUT or DELETE. The request then targets path, with the JSON body or the params query. The
 * loop keeps idling the Robolectric main looper until the callback sets done. The last line
 * reports whether the request left a user logged in.
 */
package com.brinezo.gift;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinezo.gift.client.DCApiClient;
import com.brinezo.gift.client.DCApiClientCallback;
import com.brinezo.gift.client.DataCenter;
import com.brinezo.gift.client.models.DCUser;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's example: one call to the server at -Dhost.
@RunWith(RobolectricTestRunner.class)
public class GiftExample {
	private boolean done;

	@Test
	public void run() throws Exception {
		// The host is reached through the client's backup address, and a bare host:port is enough.
		DCApiClient.setBackupIp(System.getProperty("host", "127.0.0.1:8000"));
		if (System.getProperty("token") != null) {
			DataCenter.getInstance().currentUser = new DCUser();
			DataCenter.getInstance().currentUser.auth_token = System.getProperty("token");
		}
		String path = System.getProperty("path", "gifts/1");
		JSONObject body = new JSONObject(System.getProperty("body", "{}"));
		String query = System.getProperty("params");
		// Splitting on both = and & turns "page=2&size=5" into page, 2, size, 5, the alternating
		// key/value list RequestParams accepts; only the GET branch uses it.
		RequestParams params = query == null ? null : new RequestParams((Object[]) query.split("[=&]"));
		DCApiClientCallback callback = (result, error) -> {
			System.out.println(error == null ? "result: " + result : "error: " + error.status_code + " " + error.detail);
			done = true;
		};
		switch (System.getProperty("method", "GET")) {
			case "POST": DCApiClient.post(path, body, callback); break;
			case "PUT": DCApiClient.put(path, body, callback); break;
			case "DELETE": DCApiClient.delete(path, callback); break;
			default: DCApiClient.get(path, params, callback);
		}
		// There is no time limit here, so a callback that never fires keeps the example waiting.
		while (!done) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A 401 response clears the user, so this shows whether the token was accepted.
		System.out.println("logged in: " + (DataCenter.getInstance().currentUser != null));
	}
}
