/*
 * Static client for the VPN backend. Most public calls send a blocking Retrofit request to the
 * main host. When that request gets a non-2xx reply or throws IOException, a private *Inner method
 * calls itself with the backup host and repeats the request there. Results come back as
 * ServerAnswer objects that hold the HTTP status and, where used, the parsed body, or
 * ERROR_DURING_REQUEST_ERROR_CODE when the backup request throws. A few calls also write their
 * results into Session or SettingsHelper, and the account calls send device, analytics and
 * advertising ids. Alongside these are RxJava and Retrofit-callback variants, an Apache HttpClient
 * form POST path parsed with org.json, a public-IP lookup and a reachability probe that reports
 * analytics events. The blocking methods do network I/O on the calling thread, so they must run
 * off the Android main thread.
 */
package com.zalrovex.vpn.api;

import android.content.Context;
import android.util.Base64;

import com.amplitude.api.Amplitude;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.api.interfaces.ApiService;
import com.zalrovex.vpn.api.interfaces.ProductInfoResponse;
import com.zalrovex.vpn.api.interfaces.RestoreUserProductRequest;
import com.zalrovex.vpn.api.server_entity.DebugData;
import com.zalrovex.vpn.api.server_entity.GetCloudResponse;
import com.zalrovex.vpn.api.server_entity.GetGeoIPResponse;
import com.zalrovex.vpn.api.server_entity.LimitInfoEntity;
import com.zalrovex.vpn.api.server_entity.SuccessServerAnswer;
import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.AutoUserInfoMD;
import com.zalrovex.vpn.model.ListLocationMD;
import com.zalrovex.vpn.model.PricesMD;
import com.zalrovex.vpn.model.RestoreUserInfoMD;
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.StatsMD;
import com.zalrovex.vpn.model.SubscriptionsMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.model.UserLocationsMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.AnalyticUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Holds no instance state: every method is static, and each request builds its service object
 * through ApiUtils at call time, naming the host explicitly where a fallback is wanted.
 */
public class API
{
	public static final String MONTH_PERIOD = "month";
	public static final String HALF_YEAR_PERIOD = "halfyear";
	public static final String YEAR_PERIOD = "year";
	/**
	 * Passed as the third argument of every login request.
	 */
	private static final String ANDROID_OS_PARAMETER = "a";
	/**
	 * The key that getJSON uses when it wraps a top-level JSON array. Its quotes are part of the
	 * value so it can be spliced straight into JSON text. It is public and non-final, so a change
	 * is seen by every later parse.
	 */
	public static String JSON_ARRAY_PARAM = "\"array\"";

	public static final String TOKEN_PARAM_NAME = "token";

	// main API host; requests fall back to the backup host when it fails
	private static final String SERVER_HOST_NAME = ApiUtils.HOST;
	private static final String BACKUP_SERVER_HOST_NAME = ApiUtils.HOST_RESERVE;


	/**
	 * The *Inner methods retry only while this is true, and each retry passes
	 * BACKUP_SERVER_HOST_NAME as the next hostname.
	 */
	private static boolean isMainHost(String host)
	{
		return SERVER_HOST_NAME.equals(host);
	}

	public static ServerAnswer<UserInfoMD> register(String email, String promocode)
	{
		return registerInner(SERVER_HOST_NAME, email, promocode);
	}

	/**
	 * Several methods below share this shape. They make one synchronous execute() against
	 * hostname, and a 2xx reply returns its code and body. A non-2xx reply or an IOException on
	 * the main host repeats the call on the backup. On the backup, a non-2xx reply returns its
	 * code alone and an IOException returns ERROR_DURING_REQUEST_ERROR_CODE.
	 */
	private static ServerAnswer<UserInfoMD> registerInner(String hostname, String email, String promocode)
	{
		try
		{
			Response<UserInfoMD> response;
			// A non-empty promocode selects registerWithPromo, while null or "" uses plain
			// register. Both send the Amplitude device id, the AnalyticUtils id and the
			// advertising id, which may be null.
			if (promocode != null && !promocode.isEmpty())
				response = ApiUtils.createServiceByHost(ApiService.class, hostname).registerWithPromo(Amplitude.getInstance().getDeviceId(), email, promocode, AnalyticUtils.getAppsFlyerId(), getAdvertisingId()).execute();
			else
				response = ApiUtils.createServiceByHost(ApiService.class, hostname).register(Amplitude.getInstance().getDeviceId(), email, AnalyticUtils.getAppsFlyerId(), getAdvertisingId()).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return registerInner(BACKUP_SERVER_HOST_NAME, email, promocode);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			// IOException covers requests that never produced an HTTP reply, such as no connection
			// or a timeout.
			if (isMainHost(hostname))
				return registerInner(BACKUP_SERVER_HOST_NAME, email, promocode);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<UserInfoMD> login(String email, String pass)
	{
		return loginInner(SERVER_HOST_NAME, email, pass);
	}

	private static ServerAnswer<UserInfoMD> loginInner(String hostname, String email, String pass)
	{
		try
		{
			Response<UserInfoMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).login(email, pass, ANDROID_OS_PARAMETER).execute();
			// Retrofit does not throw for 4xx or 5xx codes, so wrong credentials land in this
			// branch and are also retried on the backup before the code is returned.
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
			{
				if (isMainHost(hostname))
					return loginInner(BACKUP_SERVER_HOST_NAME, email, pass);
				else
					return new ServerAnswer<>(response.code());
			}
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
			{
				return loginInner(BACKUP_SERVER_HOST_NAME, email, pass);
			}
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<AutoUserInfoMD> autoRegister()
	{
		return autoRegisterInner(SERVER_HOST_NAME);
	}

	private static ServerAnswer<AutoUserInfoMD> autoRegisterInner(String hostname)
	{
		try
		{
			Response<AutoUserInfoMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).autoregister(Amplitude.getInstance().getDeviceId(), AnalyticUtils.getAppsFlyerId(), getAdvertisingId()).execute();
			// On success the returned email and password are used at once for a full login, with
			// its own main-then-backup attempts. That login's answer is discarded, and this method
			// returns the autoregister body.
			if (response.isSuccessful())
			{
				AutoUserInfoMD autoUserInfo = response.body();
				API.login(autoUserInfo.email, autoUserInfo.password);
				return new ServerAnswer<>(response.code(), response.body());
			}
			else
				if (isMainHost(hostname))
					return autoRegisterInner(BACKUP_SERVER_HOST_NAME);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return autoRegisterInner(BACKUP_SERVER_HOST_NAME);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}


	public static ServerAnswer<ListLocationMD> locations(String token)
	{
		return locationsInner(SERVER_HOST_NAME, token);
	}

	private static ServerAnswer<ListLocationMD> locationsInner(String hostname, String token)
	{
		try
		{
			Response<ListLocationMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getLocation(token).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return locationsInner(BACKUP_SERVER_HOST_NAME, token);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return locationsInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}


	public static ServerAnswer<ServerConfigMD> config(String token, String serverId)
	{
		return configInner(SERVER_HOST_NAME, token, serverId);
	}

	private static ServerAnswer<ServerConfigMD> configInner(String hostname, String token, String serverId)
	{
		try
		{
			Response<ServerConfigMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getConfig(token, serverId).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return configInner(BACKUP_SERVER_HOST_NAME, token, serverId);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return configInner(BACKUP_SERVER_HOST_NAME, token, serverId);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}


	public static ServerAnswer<StatsMD> stats(String token)
	{
		return statsInner(SERVER_HOST_NAME, token);
	}

	private static ServerAnswer<StatsMD> statsInner(String hostname, String token)
	{
		try
		{
			Response<StatsMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getStat(token).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return statsInner(BACKUP_SERVER_HOST_NAME, token);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return statsInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	/**
	 * getPrices takes no arguments, so token is not forwarded, and pricesInner needs only the
	 * host.
	 */
	public static ServerAnswer<PricesMD> prices(String token)
	{
		return pricesInner(SERVER_HOST_NAME);
	}

	private static ServerAnswer<PricesMD> pricesInner(String hostname)
	{
		try
		{
			Response<PricesMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getPrices().execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return pricesInner(BACKUP_SERVER_HOST_NAME);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return pricesInner(BACKUP_SERVER_HOST_NAME);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}


	public static ServerAnswer<SuccessServerAnswer> add_gift(String token, String gift)
	{
		return addGiftInner(SERVER_HOST_NAME, token, gift);
	}

	private static ServerAnswer<SuccessServerAnswer> addGiftInner(String hostname, String token, String gift)
	{
		try
		{
			Response<SuccessServerAnswer> response = ApiUtils.createServiceByHost(ApiService.class, hostname).addGift(token, gift).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return addGiftInner(BACKUP_SERVER_HOST_NAME, token, gift);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return addGiftInner(BACKUP_SERVER_HOST_NAME, token, gift);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}


	/**
	 * Has no wrapper, so the caller picks the starting host. Passing the main host allows one
	 * fallback, and passing any other host makes a single attempt. Only an IOException on that
	 * final attempt sends the payment_connect_fail analytics event.
	 */
	public static ServerAnswer<SubscriptionsMD> payment_complete(String hostname, String token, String type, String transaction_data)
	{
		try
		{

			Response<SubscriptionsMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).completePayment(token, type, transaction_data).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return payment_complete(BACKUP_SERVER_HOST_NAME, token, type, transaction_data);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return payment_complete(BACKUP_SERVER_HOST_NAME, token, type, transaction_data);
			else
			{
				AnalyticUtils.sendAmplitudeTrigger("payment_connect_fail");
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
			}
		}

	}

	public static ServerAnswer<UserLocationsMD> loadUserLocation(String token)
	{
		return loadUserLocationInner(SERVER_HOST_NAME, token);
	}

	private static ServerAnswer<UserLocationsMD> loadUserLocationInner(String hostname, String token)
	{
		try
		{
			Response<UserLocationsMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).loadUserLocation(token).execute();
			// The body is passed through decodeConfig and then updatePasswordSettings before it is
			// returned. This happens only for a 2xx reply; failed answers carry no body.
			if (response.isSuccessful())
			{
				response.body().decodeConfig();
				response.body().updatePasswordSettings();
				return new ServerAnswer<>(response.code(), response.body());
			}
			else
				if (isMainHost(hostname))
					return loadUserLocationInner(BACKUP_SERVER_HOST_NAME, token);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return loadUserLocationInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<SuccessServerAnswer> saveUserLocation(String token, String name, String type, String login,
																	 String password, String config, int saveLocally)
	{
		return saveUserLocationInner(SERVER_HOST_NAME, token, name, type, login, password, config, saveLocally);
	}

	private static ServerAnswer<SuccessServerAnswer> saveUserLocationInner(String hostname, String token, String name, String type, String login,
																		   String password, String config, int saveLocally)
	{
		try
		{
			// The raw config is encoded inside each attempt, and the recursive call gets the raw
			// value again, so the backup request is encoded once, not twice. NO_WRAP keeps the
			// value on one line for the form field.
			String encodedConfig = Base64.encodeToString(config.getBytes(), Base64.NO_WRAP);
			Response<SuccessServerAnswer> response = ApiUtils.createServiceByHost(ApiService.class, hostname).saveUserLocationWithPassword(token, name, type, login, password, encodedConfig, saveLocally).execute();
			// Unlike the read calls, only the status code is wrapped, so callers learn the outcome
			// from responseCode alone, even on success.
			if (!response.isSuccessful() && isMainHost(hostname))
				return saveUserLocationInner(BACKUP_SERVER_HOST_NAME, token, name, type, login, password, config, saveLocally);
			else
				return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return saveUserLocationInner(BACKUP_SERVER_HOST_NAME, token, name, type, login, password, config, saveLocally);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<SuccessServerAnswer> editUserLocation(String token, String name, String type, String login,
																	 String password, String config, int saveLocally)
	{
		return editUserLocationInner(SERVER_HOST_NAME, token, name, type, login, password, config, saveLocally);
	}

	private static ServerAnswer<SuccessServerAnswer> editUserLocationInner(String hostname, String token, String name, String type, String login,
																		   String password, String config, int saveLocally)
	{
		try
		{
			// Same encoding as saveUserLocationInner; the retry passes the raw config.
			String encodedConfig = Base64.encodeToString(config.getBytes(), Base64.NO_WRAP);
			Response<SuccessServerAnswer> response = ApiUtils.createServiceByHost(ApiService.class, hostname).editUserLocationWithPassword(token, name, type, login, password, encodedConfig, saveLocally).execute();
			if (!response.isSuccessful() && isMainHost(hostname))
				return editUserLocationInner(BACKUP_SERVER_HOST_NAME, token, name, type, login, password, config, saveLocally);
			else
				return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return editUserLocationInner(BACKUP_SERVER_HOST_NAME, token, name, type, login, password, config, saveLocally);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<SuccessServerAnswer> deleteUserLocation(String token, String locationId)
	{
		return deleteUserLocationInner(SERVER_HOST_NAME, token, locationId);
	}

	private static ServerAnswer<SuccessServerAnswer> deleteUserLocationInner(String hostname, String token, String locationId)
	{
		try
		{
			Response<SuccessServerAnswer> response = ApiUtils.createServiceByHost(ApiService.class, hostname).deleteUserLocation(token, locationId).execute();
			// Same code-only result as save and edit: a 2xx from the main host, or any reply from
			// the backup, returns just its status.
			if (!response.isSuccessful() && isMainHost(hostname))
				return deleteUserLocationInner(BACKUP_SERVER_HOST_NAME, token, locationId);
			else
				return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return deleteUserLocationInner(BACKUP_SERVER_HOST_NAME, token, locationId);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<LimitInfoEntity> getTrafficLimit(String token)
	{
		return getTrafficLimitInner(SERVER_HOST_NAME, token);
	}

	private static ServerAnswer<LimitInfoEntity> getTrafficLimitInner(String hostname, String token)
	{
		try
		{
			Response<LimitInfoEntity> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getTrafficLimit(token).execute();
			// Here the test is combined, so a 2xx from either host, or any reply from the backup,
			// is returned with body(). Retrofit leaves body() null for non-2xx codes.
			if (!response.isSuccessful() && isMainHost(hostname))
				return getTrafficLimitInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(response.code(), response.body());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return getTrafficLimitInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<TrialInfoEntity> getSettingsInfo()
	{
		return getSettingsInfoInner(SERVER_HOST_NAME);
	}


	private static ServerAnswer<TrialInfoEntity> getSettingsInfoInner(String hostname)
	{
		try
		{
			Response<TrialInfoEntity> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getSettingsInfo().execute();
			// Same combined test as getTrafficLimitInner; a failed backup answer carries the code
			// and a null body.
			if (!response.isSuccessful() && isMainHost(hostname))
				return getSettingsInfoInner(BACKUP_SERVER_HOST_NAME);
			else
				return new ServerAnswer<>(response.code(), response.body());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return getSettingsInfoInner(BACKUP_SERVER_HOST_NAME);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	/**
	 * Logs in again with the stored auto-user credentials. Only a 200 with data and at least one
	 * product replaces the current user. The first product is saved as the subscription with the
	 * final flag set to true.
	 */
	public static boolean updateToken(Context context)
	{
		ServerAnswer<UserInfoMD> loginAnswer = API.login(Session.getLastAutoUserEmail(context), Session.getLastAutoUserPassword(context));
		if (loginAnswer.responseCode == ServerAnswer.SUCCESS_CODE && loginAnswer.hasData() && !loginAnswer.responseServerAnswer.products.isEmpty())
		{
			UserInfoMD userModel = loginAnswer.responseServerAnswer;
			Session.setCurrentUser(context, userModel);
			Session.saveSubscription(context, userModel.products.get(0), true);
			return true;
		}
		return false;
	}

	/**
	 * Fetches the text served at ApiUtils.IP_HOST and returns it whole. On an IOException,
	 * including a malformed URL, it returns null. try-with-resources closes the scanner and its
	 * stream.
	 */
	public static String getIP()
	{
		try
		{
			URL myURL = new URL(ApiUtils.IP_HOST);
			try (Scanner scanner = new Scanner(myURL.openStream(), "UTF-8"))
			{
				// "\\A" matches only the start of input, so a single next() returns the entire
				// response.
				return scanner.useDelimiter("\\A").next();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static ServerAnswer<GetGeoIPResponse> getGeoIP(String userIp)
	{
		return getGeoIPInner(SERVER_HOST_NAME, userIp);
	}

	private static ServerAnswer<GetGeoIPResponse> getGeoIPInner(String hostname, String userIp)
	{
		try
		{
			Response<GetGeoIPResponse> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getGeoIP(userIp).execute();
			// A geo lookup for the given address, with the same combined success test as
			// getTrafficLimitInner.
			if (!response.isSuccessful() && isMainHost(hostname))
				return getGeoIPInner(BACKUP_SERVER_HOST_NAME, userIp);
			else
				return new ServerAnswer<>(response.code(), response.body());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return getGeoIPInner(BACKUP_SERVER_HOST_NAME, userIp);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static ServerAnswer<GetCloudResponse> getZalrovexCloud(String token)
	{
		return getZalrovexCloudInner(SERVER_HOST_NAME, token);
	}

	private static ServerAnswer<GetCloudResponse> getZalrovexCloudInner(String hostname, String token)
	{
		try
		{
			Response<GetCloudResponse> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getCloud(token).execute();
			if (!response.isSuccessful() && isMainHost(hostname))
				return getZalrovexCloudInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(response.code(), response.body());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return getZalrovexCloudInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}


	/**
	 * Appends the token to the caller's list, so a list reused for a second request would carry
	 * two token pairs.
	 */
	private static ServerAnswer tokenPOSTRequest(URI uri, List<NameValuePair> pairs, String token)
	{
		pairs.add(new BasicNameValuePair(TOKEN_PARAM_NAME, token));
		return POSTrequest(uri, pairs);
	}

	/**
	 * Posts pairs as a form and returns the status with the parsed JSON. Every caught exception is
	 * printed and collapses into the shared ERROR_DURING_REQUEST answer.
	 */
	private static ServerAnswer POSTrequest(URI uri, List<NameValuePair> pairs)
	{
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(uri);
			HttpResponse response = getResponseContentFromPOST(httpclient, httpPost, pairs);
			// If getResponseContentFromPOST returned null, this line throws NullPointerException,
			// which the catch below turns into ERROR_DURING_REQUEST.
			InputStream is = response.getEntity().getContent();
			JSONObject json = getJSON(is);
			is.close();
			int statusCode = response.getStatusLine().getStatusCode();
			return new ServerAnswer(statusCode, json);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();

		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		return ServerAnswer.ERROR_DURING_REQUEST;
	}

	/**
	 * Reads the whole stream as UTF-8 text and parses it into a JSONObject. Exceptions are printed
	 * and leave the result null, so callers must handle a null return.
	 */
	public static JSONObject getJSON(InputStream is)
	{
		JSONObject json = null;
		String result = null;
		StringBuilder sb;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
			sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				// readLine strips line endings, so "\n" is added back to keep lines apart; the
				// trim below removes the trailing one.
				sb.append(line + "\n");
			}
			result = sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (result != null)
			result = result.trim(); //removing leading and trailing whitespace
		try
		{
			// Example: the body "[1,2]" becomes {"array":[1,2]}, so top-level arrays are read
			// under that key. An empty result makes charAt(0) throw, and the generic catch then
			// returns null.
			if (result != null && result.charAt(0) == '[' && result.charAt(result.length() - 1) == ']')
			{
				result = "{" + JSON_ARRAY_PARAM + ":" + result + "}";
			}
			json = new JSONObject(result);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns null when the form entity cannot be built or execute throws, and POSTrequest relies
	 * on that null reaching its NullPointerException catch.
	 */
	private static HttpResponse getResponseContentFromPOST(HttpClient httpclient, HttpPost httpPost, List<NameValuePair> pairs)
	{
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			return httpclient.execute(httpPost);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Follows each character of password with one random filler character and Base64-encodes the
	 * resulting bytes. Example: "ab" may become "a7bQ" before encoding, so the output length
	 * doubles before Base64.
	 */
	private static String encryptedPassword(String password)
	{
		String encryptedPassword = "";
		Random random = new Random();
		for (int i = 0; i < password.length(); i++)
		{
			encryptedPassword += password.charAt(i);
			// Each branch has chance 1/3. 48 plus 0..9 gives the digits '0'..'9', 65 plus 0..25
			// gives 'A'..'Z', and 97 plus 0..25 gives 'a'..'z'.
			switch (random.nextInt(3))
			{
				case 0:
					encryptedPassword = addCharToPassword(encryptedPassword, random.nextInt(10) + 48);
					break;
				case 1:
					encryptedPassword = addCharToPassword(encryptedPassword, random.nextInt(26) + 65);
					break;
				case 2:
					encryptedPassword = addCharToPassword(encryptedPassword, random.nextInt(26) + 97);
					break;
			}
		}
		// Base64.DEFAULT, unlike the NO_WRAP used for configs, breaks long output into lines and
		// ends it with a newline.
		return Base64.encodeToString(encryptedPassword.getBytes(), Base64.DEFAULT);
	}



	private static String addCharToPassword(String password, int code)
	{
		return password + Character.toString((char) code);
	}



	public static ServerAnswer<RestoreUserInfoMD> restoreAccountByPurchase(String token)
	{
		return restoreAccountByPurchaseInner(SERVER_HOST_NAME, token);
	}

	private static ServerAnswer<RestoreUserInfoMD> restoreAccountByPurchaseInner(String hostname, String token)
	{
		try
		{
			Response<RestoreUserInfoMD> response = ApiUtils.createServiceByHost(ApiService.class, hostname).restore_account(token).execute();
			if (!response.isSuccessful() && isMainHost(hostname))
				return restoreAccountByPurchaseInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(response.code(), response.body());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return restoreAccountByPurchaseInner(BACKUP_SERVER_HOST_NAME, token);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	/**
	 * Makes one attempt with no host fallback, through createService rather than a named host. The
	 * token travels wrapped in a RestoreUserProductRequest object instead of as a plain argument.
	 */
	public static ServerAnswer<SuccessServerAnswer> restoreUserProducts(String token)
	{
		try
		{
			Response<SuccessServerAnswer> response = ApiUtils.createService(ApiService.class).restoreUserProducts(new RestoreUserProductRequest(token)).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	public static boolean updateProductInfo(Context context, String token)
	{
		return updateProductInfoInner(SERVER_HOST_NAME, context, token);
	}

	private static boolean updateProductInfoInner(String hostname, Context context, String token)
	{
		try
		{
			Response<ProductInfoResponse> response = ApiUtils.createServiceByHost(ApiService.class, hostname).getProductInfo(token).execute();
			// Needs a 2xx reply with a non-null body and at least one product. The first product
			// is saved with the flag false, unlike updateToken, which passes true, and the trial
			// status is stored next to it.
			if (response.isSuccessful() && response.body() != null && response.body().products != null && response.body().products.size() > 0)
			{
				Session.saveSubscription(context, response.body().products.get(0), false);
				SettingsHelper.saveTrialStatus(context, response.body().trial);
				return true;
			}
			// Reached for a non-2xx reply and also for a 2xx reply with no products. Example: an
			// empty products list from the main host triggers a second request to the backup.
			if (isMainHost(hostname))
				return updateProductInfoInner(BACKUP_SERVER_HOST_NAME, context, token);
			else
				return false;
		}
		catch (IOException e)
		{
			// On the backup host the exception is only printed, and the return below yields false.
			if (isMainHost(hostname))
				return updateProductInfoInner(BACKUP_SERVER_HOST_NAME, context, token);
			else
				e.printStackTrace();
			return false;
		}
	}

	public static boolean checkConnect()
	{
		return checkConnectInner(SERVER_HOST_NAME);
	}

	private static boolean checkConnectInner(String hostname)
	{
		try
		{
			Response<ResponseBody> response = ApiUtils.createServiceByHost(ApiService.class, hostname).checkConnect().execute();
			// A non-null body is also required. Retrofit gives a null body for 204 and 205
			// replies, so those count as failures and move on to the backup.
			if (response.isSuccessful() && response.body() != null)
				return true;
			if (isMainHost(hostname))
				return checkConnectInner(BACKUP_SERVER_HOST_NAME);
			else
				return false;
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return checkConnectInner(BACKUP_SERVER_HOST_NAME);
			else
				e.printStackTrace();
			return false;
		}
	}

	public static ServerAnswer<Void> sendFeedback(String feedback, String accountEmail, String contactEmail)
	{
		return sendFeedbackInner(SERVER_HOST_NAME, feedback, accountEmail, contactEmail);
	}

	private static ServerAnswer<Void> sendFeedbackInner(String hostname, String feedback, String accountEmail, String contactEmail)
	{
		try
		{
			// Encodes the text as UTF-8 form data, e.g. "a b&c" becomes "a+b%26c". The retry
			// receives the raw feedback and encodes it again, so each attempt sends it encoded
			// once.
			String encodedFeedback = URLEncoder.encode(feedback, "UTF-8");
			Response<Void> response = ApiUtils.createServiceByHost(ApiService.class, hostname).sendFeedback(accountEmail, contactEmail, encodedFeedback).execute();
			if (response.isSuccessful())
				return new ServerAnswer<>(response.code(), response.body());
			else
				if (isMainHost(hostname))
					return sendFeedbackInner(BACKUP_SERVER_HOST_NAME, feedback, accountEmail, contactEmail);
				else
					return new ServerAnswer<>(response.code());
		}
		catch (IOException e)
		{
			if (isMainHost(hostname))
				return sendFeedbackInner(BACKUP_SERVER_HOST_NAME, feedback, accountEmail, contactEmail);
			else
				return new ServerAnswer<>(ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE);
		}
	}

	/**
	 * Fire-and-forget RxJava call. The request runs on the io scheduler, the listener's onComplete
	 * or onError runs on the Android main thread, and disposal happens on io. The DebugData fields
	 * are passed positionally, so their order must match the sendDebugData declaration.
	 */
	public static void sendDebugData(String email, DebugData data, final CompleteListener<Response<Void>> listener)
	{
		ApiUtils.createRxService(ApiService.class)
				.sendDebugData(
						data.isGet_request(),
						data.isGet_ping(),
						data.isSmart(),
						data.isAntiprism(),
						data.getLocation(),
						data.getIp(),
						email,
						data.getType())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.unsubscribeOn(Schedulers.io())
				.subscribe(listener::onComplete, listener::onError);
	}


	/**
	 * Callback version of getSettingsInfo. It makes a single request through createRxService with
	 * no backup retry and delivers the result on the main thread.
	 */
	public static void getSettingsInfo(final CompleteListener<TrialInfoEntity> listener)
	{
		ApiUtils.createRxService(ApiService.class)
				.getSettingsInfoRX()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.unsubscribeOn(Schedulers.io())
				.subscribe(listener::onComplete, listener::onError);
	}

	/**
	 * Returns at once. Retrofit's enqueue runs the request in the background and, on Android,
	 * invokes the callbacks on the main thread.
	 */
	public static void checkApiAccess()
	{
		Timber.d("checkApiAccess");
		Call<TrialInfoEntity> settingsCall = ApiUtils.createService(ApiService.class).getSettingsInfo();
		settingsCall.enqueue(new Callback<TrialInfoEntity>()
		{
			@Override
			public void onResponse(Call<TrialInfoEntity> call, Response<TrialInfoEntity> response)
			{
				Timber.d("checkApiAccess. onResponse. code = " + response.code());
				// A 2xx from this first probe ends the check with check_api_ok. Any other code, or
				// a failure, starts the reserve probe.
				if (response.isSuccessful())
					AnalyticUtils.sendAmplitudeTrigger("check_api_ok");
				else
					checkReserveApiAccess();
			}

			@Override
			public void onFailure(Call<TrialInfoEntity> call, Throwable t)
			{
				Timber.d("checkApiAccess. onFailure. error = " + t.getMessage());
				checkReserveApiAccess();
			}
		});
	}

	/**
	 * Runs only after the first probe failed, and its outcome alone decides whether check_api_ok
	 * or check_api_fail is sent.
	 */
	private static void checkReserveApiAccess()
	{
		Timber.d("checkReserveApiAccess");
		Call<TrialInfoEntity> settingsCall = ApiUtils.createReserveService(ApiService.class).getSettingsInfo();
		settingsCall.enqueue(new Callback<TrialInfoEntity>()
		{
			@Override
			public void onResponse(Call<TrialInfoEntity> call, Response<TrialInfoEntity> response)
			{
				int responseCode = response.code();
				Timber.d("checkReserveApiAccess. onResponse. code = " + responseCode);
				if (response.isSuccessful())
					AnalyticUtils.sendAmplitudeTrigger("check_api_ok");
				else
					AnalyticUtils.sendAmplitudeTrigger("check_api_fail", getMapForCheckApiEvent(responseCode));
			}

			@Override
			public void onFailure(Call<TrialInfoEntity> call, Throwable t)
			{
				// Only a SocketTimeoutException is reported with a reason, passed as -1. Other
				// failures send check_api_fail without a map.
				boolean isConnectionTimeout = t instanceof SocketTimeoutException;
				Timber.d("checkReserveApiAccess. onFailure. isConnectionTimeout = " + isConnectionTimeout);
				if (isConnectionTimeout)
					AnalyticUtils.sendAmplitudeTrigger("check_api_fail", getMapForCheckApiEvent(-1));
				else
					AnalyticUtils.sendAmplitudeTrigger("check_api_fail");
			}
		});
	}

	/**
	 * Example: 503 yields {"error_reason": 503}, while -1 yields {"error_reason": "timeout
	 * connect"}. -1 is used solely as the timeout marker set above.
	 */
	private static Map<String, Object> getMapForCheckApiEvent(int code)
	{
		Map<String, Object> eventMap = new HashMap<>();
		eventMap.put("error_reason", code == -1 ? "timeout connect" : code);
		return eventMap;
	}

	/**
	 * getAdvertisingIdInfo blocks and throws when called on the main thread. That exception, like
	 * any other here, is caught and yields null, and register and autoRegister send that null as
	 * the id.
	 */
	private static String getAdvertisingId()
	{
		Context context = ZalrovexVpnApplication.getContext();
		try
		{
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return adInfo.getId();

		}
		catch (Exception e)
		{
			return null;
		}
	}
}
