/*
 * Tests DCApiClient's four request methods against two servers. A MockWebServer, switched to TLS,
 * checks the exact requests sent, and a GiftServer process, started once for the class, checks
 * tokens and keeps bodies by path. Each test aims the client with setBackupIp, then uses call to
 * start a request. call idles the main looper until the shared callback has stored result and
 * error. The @Before step logs out first, so no token carries over between tests, and tests that
 * need one set it through login.
 */
package com.brinezo.gift.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.brinezo.gift.client.models.DCError;
import com.brinezo.gift.client.models.DCUser;
import com.brinezo.gift.utils.ContextHelper;
import com.loopj.android.http.RequestParams;

import java.net.ServerSocket;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DCApiClientTest {
	/**
	 * assertJsonSent compares this exact compact text with the sent body, so the client must not
	 * reformat the JSON.
	 */
	private static final String GIFT = "{\"name\":\"rose\"}";
	private static String giftHost;

	/**
	 * The rule gives each test a fresh mock server and shuts it down afterwards.
	 */
	@Rule
	public MockWebServer server = new MockWebServer();
	private boolean done;
	private String result;
	private DCError error;
	/**
	 * call resets done but not result or error, so assertions read the latest finished call, or
	 * earlier values if a call never completed.
	 */
	private final DCApiClientCallback callback = (result, error) -> {
		this.result = result;
		this.error = error;
		done = true;
	};

	@BeforeClass
	public static void startGiftServer() throws Exception {
		// Port 0 makes the OS pick a free port, and closing the socket at once frees it for
		// GiftServer to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			giftHost = "127.0.0.1:" + socket.getLocalPort();
		}
		Process giftServer = new ProcessBuilder("java", "stubs/GiftServer.java", giftHost.substring(10), "secret").start();
		// The child process would otherwise outlive the test JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(giftServer::destroy));
		// Blocks until the server prints its start line, so no test connects before it listens.
		giftServer.getInputStream().read();
	}

	@Before
	public void logout() throws Exception {
		DataCenter.getInstance().logout();
		// The false argument keeps the mock server from acting as a tunnelling proxy.
		server.useHttps(SSLContext.getDefault().getSocketFactory(), false);
		// Every test starts aimed at the mock server, and the GiftServer tests repoint the client
		// afterwards.
		DCApiClient.setBackupIp(server.getHostName() + ":" + server.getPort());
	}

	@Test
	public void getSendsQueryParams() throws Exception {
		// Queued responses are served in order, one per request.
		server.enqueue(new MockResponse().setBody("[]"));
		call(() -> DCApiClient.get("gifts", new RequestParams("page", "2"), callback));
		assertEquals("[]", result);
		assertEquals("/gifts?page=2", server.takeRequest().getPath());
	}

	@Test
	public void postAndPutSendJson() throws Exception {
		JSONObject gift = new JSONObject(GIFT);
		// Two responses are queued, one for the POST and one for the PUT.
		server.enqueue(new MockResponse().setBody("{}"));
		server.enqueue(new MockResponse().setBody("{}"));
		call(() -> DCApiClient.post("gifts/1", gift, callback));
		assertJsonSent("POST");
		call(() -> DCApiClient.put("gifts/1", gift, callback));
		assertJsonSent("PUT");
	}

	@Test
	public void deleteRemovesGiftOnBackupServer() throws Exception {
		// GiftServer keeps bodies across requests. The POST stores /gifts/9, the DELETE removes
		// it, and the tokenless GET then gets a 404.
		DCApiClient.setBackupIp(giftHost);
		login("secret");
		call(() -> DCApiClient.post("gifts/9", new JSONObject(), callback));
		call(() -> DCApiClient.delete("gifts/9", callback));
		assertNull(error);
		call(() -> DCApiClient.get("gifts/9", null, callback));
		assertEquals(404, error.status_code);
	}

	@Test
	public void errorsWithoutDetailGetDefaultText() throws Exception {
		// The body has no detail field, so the client fills in its own text for 403.
		server.enqueue(new MockResponse().setResponseCode(403).setBody("{}"));
		call(() -> DCApiClient.get("gifts", null, callback));
		assertEquals(403, error.status_code);
		assertEquals("You don't have permission", error.detail);
		// With the server down the request fails before any HTTP status, which gives the network
		// message instead.
		server.shutdown();
		call(() -> DCApiClient.get("gifts", null, callback));
		assertEquals("Somthing wrong with the network, please try it later", error.detail);
	}

	@Test
	public void loggedOutOn401AndUnsignedAfter() throws Exception {
		DCApiClient.setBackupIp(giftHost);
		// "wrong" is not an accepted token. The first delete gets 401 Invalid token. and the
		// client clears currentUser, so the second delete goes out without Authorization and gets
		// the other 401 detail.
		login("wrong");
		call(() -> DCApiClient.delete("gifts/9", callback));
		assertEquals("Invalid token.", error.detail);
		assertNull(DataCenter.getInstance().currentUser);
		call(() -> DCApiClient.delete("gifts/9", callback));
		assertEquals("Authentication credentials were not provided.", error.detail);
	}

	@Test
	public void requestsNameTheApp() throws Exception {
		server.enqueue(new MockResponse());
		// WiFi without extra info should show as NETWORK/wifi in the User-Agent.
		setNetwork(ConnectivityManager.TYPE_WIFI, null);
		call(() -> DCApiClient.get("gifts", null, callback));
		assertNull(error);
		RecordedRequest request = server.takeRequest();
		// The expected format is package/name/version code, then (model;android
		// release;width*height), then (SOURCE/…;NETWORK/…). 320*470 is the Robolectric default
		// screen in pixels.
		assertEquals("com.brinezo.gift/Gift/208(" + Build.MODEL + ";android " + Build.VERSION.RELEASE
				+ ";320*470)(SOURCE/official;NETWORK/wifi)", request.getHeader("User-Agent"));
		assertEquals("android", request.getHeader("appClient"));
		assertEquals("2.0.8", request.getHeader("appVersion"));
	}

	@Test
	public void networkTypeFollowsActiveNetwork() {
		setNetwork(ConnectivityManager.TYPE_WIFI, null);
		assertEquals("wifi", DCApiClient.getNetworkType());
		// Mobile networks report their extra info in lowercase, 3gwap is mapped to cmwap, and no
		// active network gives unknown.
		setNetwork(ConnectivityManager.TYPE_MOBILE, "CMNET");
		assertEquals("cmnet", DCApiClient.getNetworkType());
		setNetwork(ConnectivityManager.TYPE_MOBILE, "3gwap");
		assertEquals("cmwap", DCApiClient.getNetworkType());
		shadowOf(connectivityManager()).setActiveNetworkInfo(null);
		assertEquals("unknown", DCApiClient.getNetworkType());
	}

	/**
	 * Polls for up to 400 rounds of 50 ms, about 20 seconds, idling the main looper each round so
	 * that queued work such as the callback can run. A timeout is not a failure here, so the later
	 * assertions must catch it.
	 */
	private void call(Runnable request) throws InterruptedException {
		// Reset before the request so an earlier call's done flag doesn't end the wait at once.
		done = false;
		request.run();
		for (int i = 0; i < 400 && !done; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertJsonSent(String method) throws InterruptedException {
		assertEquals("{}", result);
		// takeRequest gives the oldest unread request, so checks must follow the order the calls
		// were made in.
		RecordedRequest request = server.takeRequest();
		assertEquals(method, request.getMethod());
		assertEquals("application/json", request.getHeader("Content-Type"));
		assertEquals(GIFT, request.getBody().readUtf8());
	}

	private void login(String token) {
		// Only sets the token locally, with no call to a server.
		DataCenter.getInstance().currentUser = new DCUser();
		DataCenter.getInstance().currentUser.auth_token = token;
	}

	private ConnectivityManager connectivityManager() {
		// Uses the context that DCApplication.onCreate stored, which Robolectric runs before each
		// test.
		return (ConnectivityManager) ContextHelper.sharedContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private void setNetwork(int type, String extraInfo) {
		// Builds a connected network of the given type with subtype 0, marked available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(extraInfo);
		// Makes this the active network that getNetworkType reads.
		shadowOf(connectivityManager()).setActiveNetworkInfo(info);
	}
}
