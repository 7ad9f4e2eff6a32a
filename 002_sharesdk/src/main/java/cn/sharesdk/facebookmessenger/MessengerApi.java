package cn.sharesdk.facebookmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.SSOAuthorizer;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.SSOProcessor;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Facebook Messenger API client: sign-in through the Facebook app (its token and lifetime come
 * back as oauth_token and oauth_token_expires) or the web dialog (the token in the redirect), and
 * the Graph API calls of the platform with the token.
 */
public class MessengerApi extends BaseApi {
	private static final String GRAPH = "https://graph.facebook.com";
	private static final String APP = "com.facebook.katana";
	private static MessengerApi instance;
	private String consumerKey;
	private String redirectUrl;
	private String[] permissions;
	private String token;
	private long expiresAt;

	/**
	 * The first platform given is kept; later calls return the same instance, whatever platform
	 * they pass.
	 */
	public static MessengerApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new MessengerApi(platform);
		}
		return instance;
	}

	private MessengerApi(Platform platform) {
		super(platform);
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}

	/** The token and its lifetime in seconds; 0 or less means it does not run out. */
	public void setToken(String token, String expiresIn) {
		this.token = token;
		long seconds = R.parseLong(expiresIn);
		// For example, "3600" sets the expiry 3,600,000 ms from now.
		expiresAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0;
	}

	public boolean isAuthorized() {
		// A null token is never authorized, even when no expiry is set.
		return token != null && (expiresAt == 0 || expiresAt > System.currentTimeMillis());
	}

	/** Signs in through the Facebook app where it is installed and SSO is on, else through the web dialog. */
	public void authorize(final AuthorizeListener listener, boolean ssoDisable) {
		Intent app = new Intent(APP + ".action.AUTHORIZE").setPackage(APP);
		// With SSO off, or with no Activity in the Facebook app for its authorize action, the web
		// dialog is used instead.
		if (ssoDisable || platform.getContext().getPackageManager().resolveActivity(app, 0) == null) {
			authorize(listener);
			return;
		}
		authorizeWithSSO(new SSOListener() {
			public void onComplete(Bundle values) {
				listener.onComplete(values);
			}

			public void onFailed(Throwable t) {
				listener.onError(t);
			}

			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	@Override
	public SSOProcessor getSSOProcessor(SSOAuthorizer authorizer) {
		return new SSOProcessor(authorizer) {
			public void start() {
				Intent intent = new Intent(APP + ".action.AUTHORIZE").setPackage(APP);
				intent.putExtra("client_id", consumerKey);
				intent.putExtra("scope", scope());
				authorizeContext.startActivityForResult(intent, 1);
			}

			// The request code is not checked, and the Activity is closed before the listener
			// hears the outcome.
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				authorizeContext.finish();
				// Any result but RESULT_OK counts as a cancel, not a failure.
				if (resultCode != Activity.RESULT_OK) {
					listener.onCancel();
				} else if (data == null || data.getStringExtra("oauth_token") == null) {
					listener.onFailed(new Throwable(data == null ? "the Facebook app answered nothing" : data.getStringExtra("error")));
				} else {
					listener.onComplete(data.getExtras());
				}
			}
		};
	}

	private String scope() {
		// Without permissions set, the scope is xmpp_login,user_about_me.
		return permissions == null ? "xmpp_login,user_about_me" : TextUtils.join(",", permissions);
	}

	@Override
	public String getAuthorizeUrl() {
		return "https://www.facebook.com/dialog/oauth?client_id=" + consumerKey + "&redirect_uri=" + redirectUrl
				+ "&response_type=token&display=touch&scope=" + scope();
	}

	@Override
	public String getRedirectUri() {
		return redirectUrl;
	}

	/** Reads the token, or the error, from the redirect of the web dialog. */
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context) {
		return new AuthorizeWebClient(context) {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only URLs under the redirect URI are taken over; they close the page before the
				// listener is told.
				if (!url.startsWith(redirectUri)) {
					return false;
				}
				activity.finish();
				Bundle values = R.urlToBundle(url);
				if (values.containsKey("access_token")) {
					listener.onComplete(values);
				} else {
					listener.onError(new Throwable(values.getString("error")));
				}
				return true;
			}
		};
	}

	/** Sends the text to the chat address, such as -12345666@chat.facebook.com. */
	public HashMap<String, Object> sendMessage(String address, String text) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("to", address);
		params.put("message", text);
		return request(GRAPH + "/me/messages", "POST", params, null);
	}

	/** The profile of this user, or of the signed-in user for null. */
	public HashMap<String, Object> getUserInfo(String uid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fields", "id,name,gender,picture,birthday,verified,link,education,work");
		return request(GRAPH + "/" + (uid == null ? "me" : uid), "GET", params, null);
	}

	/** A page of this user's friends, or of the signed-in user's for null. */
	public HashMap<String, Object> getFriendList(int count, int page, String account) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("limit", count);
		// The offset counts items, not pages: 20 a page and page 2 give offset 40.
		params.put("offset", count * page);
		return request(GRAPH + "/" + (account == null ? "me" : account) + "/friends", "GET", params, null);
	}

	/** A Graph API call with the token; the last file given is posted as multipart. */
	public HashMap<String, Object> request(String url, String method, HashMap<String, Object> params, HashMap<String, String> files) {
		ArrayList<KVPair<String>> values = new ArrayList<KVPair<String>>();
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				values.add(new KVPair<String>(param.getKey(), String.valueOf(param.getValue())));
			}
		}
		// The token is always sent, after the caller's params.
		values.add(new KVPair<String>("access_token", token));
		KVPair<String> file = null;
		if (files != null) {
			for (Map.Entry<String, String> entry : files.entrySet()) {
				file = new KVPair<String>(entry.getKey(), entry.getValue());
			}
		}
		// The path without the Graph host, such as /me/messages, is what HttpRequester gets as the
		// API name.
		String api = url.replace(GRAPH, "");
		// Any method but POST, in any case, is sent as GET.
		String reply = "POST".equalsIgnoreCase(method)
				? HttpRequester.getInstance().httpPost(url, values, file, null, api, getPlatformId())
				: HttpRequester.getInstance().httpGet(url, values, api, getPlatformId());
		return new JsonMapper().jsonToMap(reply);
	}
}
