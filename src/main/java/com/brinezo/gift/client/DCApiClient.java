/*
 * Sends JSON REST requests through one shared asynchronous HTTP client and hands each outcome to a
 * caller's callback as either a response body or a DCError. Each of get, post, put and delete
 * first calls processClient, which sets headers on the shared client: content type, a user agent
 * built from package, device, screen, market and network data, signed auth headers when a user is
 * logged in, and app identification. Relative paths are joined to BASE_URL, which setBackupIp can
 * replace at runtime. Failures are turned into a DCError by errorFromJson, and a 401 status also
 * logs the current user out.
 */
package com.brinezo.gift.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.brinezo.gift.client.models.DCError;
import com.brinezo.gift.utils.ContextHelper;
import com.brinezo.gift.utils.DCConstants;
import com.brinezo.gift.utils.LogUtils;
import com.brinezo.gift.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DCApiClient {
	private static final String tag = "DCApiClient";
	private static final String CONTENT_TYPE_JSON = "application/json";
	
	/**
	 * Ends with a slash because getAbsoluteUrl appends relative paths directly; setBackupIp
	 * rebuilds it the same way, so requests built after that call go to the new host.
	 */
	public static String BASE_URL = "https://203.0.113.10/";

	/**
	 * Shared by every request, so headers added in processClient stay on it between calls until
	 * replaced or removed.
	 */
	public static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Labels the active network: wifi gives "wifi"; mobile gives "cmnet" when the extra info
	 * equals "cmnet" ignoring case, and "cmwap" for any other extra info that StringUtils.valid
	 * accepts. A mobile network with rejected extra info, any other type, or no active network
	 * gives "unknown".
	 */
	public static String getNetworkType() {
		String networkType = "unknown";
		ConnectivityManager cm = (ConnectivityManager) ContextHelper.sharedContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = cm.getActiveNetworkInfo();
		if (activeNet != null) {
			int type = activeNet.getType();
			if (type == ConnectivityManager.TYPE_MOBILE) {
				String extra = activeNet.getExtraInfo();
				if (StringUtils.valid(extra)) {
					if (extra.toLowerCase().equals("cmnet")) {
						networkType = "cmnet";
					} else {
						networkType = "cmwap";
					}
				}
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				networkType = "wifi";
			}
		}

		return networkType;
	}

	/**
	 * Produces a string shaped like "pkg/Name/12(Model;android
	 * 9;1080*1920)(SOURCE/market;NETWORK/wifi)", or "(No Agent)" when the package lookup throws.
	 */
	public static String getUserAgent() {
		PackageManager manager = ContextHelper.sharedContext.getPackageManager();
		String appName = ContextHelper.sharedContext.getApplicationInfo().loadLabel(manager).toString();

		String agent = "(No Agent)";
		try {
			PackageInfo info = manager.getPackageInfo(ContextHelper.sharedContext.getPackageName(), 0);
			agent = info.packageName + "/" + StringUtils.nullOrEmpty(appName) + "/" + info.versionCode + "(" + Build.MODEL + ";android "
					+ Build.VERSION.RELEASE + ";" + DCConstants.SCREEN_WIDTH + "*" + DCConstants.SCREEN_HEIGHT + ")(SOURCE/" + DCConstants.getMarket()
					+ ";NETWORK/" + getNetworkType() + ")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return agent;
	}

	public static void setBackupIp(String ip) {
		BASE_URL = "https://" + ip + "/";

	}

	public static AsyncHttpClient getClient() {
		client.setLoggingEnabled(false);
		return client;
	}

	/**
	 * Uses the parsed body when Gson yields a DCError; otherwise it builds one from the HTTP
	 * status, with a generic network message for timeouts and other IOExceptions and the
	 * throwable's text for anything else. Missing status and detail are then filled in. Example: a
	 * 404 with body "{}" parses to status_code 0 and no detail, so it ends with 404 and "The
	 * resource is not found".
	 */
	private static DCError errorFromJson(String json, int statusCode, Throwable e) {
		Gson gson = new Gson();
		DCError error = null;
		if (json != null) {
			try {
				error = gson.fromJson(json, DCError.class);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (JsonSyntaxException e1) {
				e1.printStackTrace();
			}
		}
		if (null == error) {
			error = new DCError();
			error.status_code = statusCode;
			String normalError = "Somthing wrong with the network, please try it later";
			if (e instanceof ConnectTimeoutException) {
				error.detail = normalError;
			} else if (e instanceof IOException) {
				error.detail = normalError;
			} else {
				error.detail = e.toString();
			}
		}
		// An int field absent from the JSON stays 0 after Gson parsing, so the HTTP status is used
		// instead.
		if (error.status_code == 0) {
			error.status_code = statusCode;
		}
		// Only 400, 401, 403, 404 and 500 get a default message; other codes keep whatever detail
		// they had.
		if (!StringUtils.valid(error.detail)) {
			if (error.status_code == 400) {
				error.detail = "Request error, please try it later";
			} else if (error.status_code == 401) {
				error.detail = "Login expired.";
			} else if (error.status_code == 403) {
				error.detail = "You don't have permission";
			} else if (error.status_code == 404) {
				error.detail = "The resource is not found";
			} else if (error.status_code == 500) {
				error.detail = "Server error, please try it later";
			}
		}

		return error;
	}
	
	/**
	 * Example: status 500, body "oops", no throwable gives "code:500:response:oops:throwable:"
	 * (the body text passes through StringUtils.nullOrEmpty).
	 */
	private static String logStringOfError(int statusCode, String responseString, Throwable throwable){
		String throwString = "";
		if(throwable != null){
			throwString = throwable.toString();
		}
		return "code:"+statusCode+":response:"+ StringUtils.nullOrEmpty(responseString)+":throwable:"+throwString;
	}

	/**
	 * The callback gets (body, null) on success and (null, error) on failure; on failure it runs
	 * before the 401 logout check, so the caller sees the error while the user is still logged in.
	 */
	public static void get(String url, RequestParams params, final DCApiClientCallback callback) {
		processClient();
		final String aUrl = getAbsoluteUrl(url);
		LogUtils.dLog("GET:"+aUrl);
		getClient().get(aUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onGetResult(null, errorFromJson(responseString, statusCode, throwable));
				checkShouldLogOut(statusCode);
				LogUtils.dLog(aUrl+"  ERROR:"+logStringOfError(statusCode, responseString, throwable));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				callback.onGetResult(responseString, null);
				LogUtils.dLog(aUrl+"   SUCCESS:"+statusCode);
			}
		});
	}

	/**
	 * Passing null skips the Content-Type header for this call, though a value set by an earlier
	 * request stays on the shared client.
	 */
	public static void delete(String url, final DCApiClientCallback callback) {
		processClient(null);
		getClient().delete(ContextHelper.sharedContext, getAbsoluteUrl(url), new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.onGetResult(null, errorFromJson(responseString, statusCode, throwable));
				checkShouldLogOut(statusCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				callback.onGetResult(responseString, null);
			}
		});
	}

	/**
	 * The JSON object is sent as a UTF-8 body labelled application/json.
	 */
	public static void post(String url, JSONObject jsonObject, final DCApiClientCallback callback) {
		processClient();
		try {
			final String aUrl = getAbsoluteUrl(url);
			LogUtils.dLog("POST:"+aUrl);
			StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			getClient().post(ContextHelper.sharedContext, aUrl, entity, CONTENT_TYPE_JSON, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					LogUtils.dLog(aUrl+"  ERROR:"+logStringOfError(statusCode, responseString, throwable));
					callback.onGetResult(null, errorFromJson(responseString, statusCode, throwable));
					checkShouldLogOut(statusCode);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					LogUtils.dLog(aUrl+"   SUCCESS:"+statusCode);
					callback.onGetResult(responseString, null);

				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.d(tag, e.toString());
		}
	}

	/**
	 * Same flow as post, using HTTP PUT.
	 */
	public static void put(String url, JSONObject jsonObject, final DCApiClientCallback callback) {
		processClient();
		try {
			final String aUrl = getAbsoluteUrl(url);
			LogUtils.dLog("PUT:"+aUrl);
			StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			getClient().put(ContextHelper.sharedContext, aUrl, entity, CONTENT_TYPE_JSON, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					callback.onGetResult(null, errorFromJson(responseString, statusCode, throwable));
					checkShouldLogOut(statusCode);
					LogUtils.dLog(aUrl+"  ERROR:"+logStringOfError(statusCode, responseString, throwable));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					callback.onGetResult(responseString, null);
					LogUtils.dLog(aUrl+"   SUCCESS:"+statusCode);
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.d(tag, e.toString());
		}
	}

	private static void processClient() {
		processClient(CONTENT_TYPE_JSON);
	}

	/**
	 * Runs before each request so the user agent (including the current network type) and auth
	 * headers reflect the state at send time.
	 */
	private static void processClient(String contentType) {
		if(contentType != null){
			getClient().addHeader("Content-Type", contentType);
		}
		getClient().addHeader("User-Agent", getUserAgent());
		authClient(getClient());
		getClient().addHeader("appClient", "android");
		getClient().addHeader("appVersion", "2.0.8");
		getClient().setTimeout(10);
	}

	/**
	 * When a user is logged in, sends the token plus a signature and the timestamp it was computed
	 * from.
	 */
	private static void authClient(AsyncHttpClient client) {
		if (DataCenter.getInstance().currentUser != null) {
			String token = "Token " + DataCenter.getInstance().currentUser.auth_token;
			client.addHeader("Authorization", token);
			// Whole seconds; the same value feeds the signature and the Timestamp header, so both
			// must come from this variable. Java multiplies before concatenating, so a timestamp
			// of 1000 begins the signed string with "1992000".
			long timestamp = System.currentTimeMillis() / 1000;
			// request signature: double MD5 of the salted timestamp and token
			String tokenStr = 1992 * timestamp + "SIGNATURE_SALT_PLACEHOLDER" + token + "SIGNATURE_SALT_PLACEHOLDER";
			tokenStr = StringUtils.md5Hash(StringUtils.md5Hash(tokenStr));
			client.addHeader("AuthToken", tokenStr);
			client.addHeader("Timestamp", timestamp + "");
		} else {
			// Removing the three headers keeps a previous user's credentials off the shared client
			// after logout.
			client.removeHeader("Authorization");
			client.removeHeader("AuthToken");
			client.removeHeader("Timestamp");
		}

	}

	/**
	 * Only a 401 logs out; other failure codes leave the session alone.
	 */
	private static void checkShouldLogOut(int statusCode) {
		if (statusCode == 401) {
			DataCenter.getInstance().logout();
		}
	}

	/**
	 * Only the "http:" prefix is checked: such URLs pass unchanged and everything else is appended
	 * to BASE_URL, so "users/me" becomes BASE_URL + "users/me".
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		String url;
		if (relativeUrl.startsWith("http:")) {
			url = relativeUrl;
		} else {
			url = BASE_URL + relativeUrl;
		}
		
		return url;
	}
}
