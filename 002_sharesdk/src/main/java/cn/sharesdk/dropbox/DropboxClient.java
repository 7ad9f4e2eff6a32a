/*
 * Performs Dropbox authorization and the REST calls behind the Dropbox platform. A single static
 * instance keeps the client keys, the OAuth signer, the latest state value and the access token,
 * so Dropbox, DropboxAuthWebClient and the SSO processor all share them. Authorization either
 * opens the web flow, which uses getAuthorizeUrl and DropboxAuthWebClient, or first tries the
 * Dropbox app through DropboxSsoProcessor and falls back to the web flow. The API methods sign
 * their parameters, send them with the stored access token, parse the JSON reply, and throw for an
 * empty or error reply.
 */
package cn.sharesdk.dropbox;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.utils.OAuthClient;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** 此类实现Dropbox的授权，API的调用 */
public class DropboxClient extends BaseApi {
	private String clientId;
	private String redirectUri;
	private String clientSecret;

	private OAuthClient signer;

	/**
	 * Created on the first getInstance call. Later calls return it unchanged and ignore their
	 * platform argument, so its settings persist across calls.
	 */
	private static DropboxClient instance;
	private static cn.sharesdk.framework.network.HttpRequester network;
	private String accessToken;
	/**
	 * The state sent in the latest authorize URL. DropboxAuthWebClient compares the redirect's
	 * state against this value.
	 */
	private String authState;

	public static DropboxClient getInstance(Platform platform) {
		if (instance == null) {
			instance = new DropboxClient(platform);
		}

		return instance;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	private DropboxClient(Platform platform) {
		super(platform);
		network = cn.sharesdk.framework.network.HttpRequester.getInstance();
		signer = new OAuthClient();
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	/**
	 * Loads the signer's consumer key, secret and callback. The signer's consumer key is also what
	 * the SSO processor sends to the Dropbox app.
	 */
	public void setOAuthKeys(String consumerKey, String consumerSecret, String callbackURL) {
		signer.setConsumerAndCallback(consumerKey, consumerSecret, callbackURL);
	}


	@Override
	public cn.sharesdk.framework.authorize.AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext authorizeActivity) {
		return new DropboxAuthWebClient(authorizeActivity);
	}

	@Override
	public cn.sharesdk.framework.authorize.SSOProcessor getSSOProcessor(cn.sharesdk.framework.authorize.SSOAuthorizer authorizeActivity) {
		DropboxSsoProcessor sso = new DropboxSsoProcessor(authorizeActivity);
		// The processor receives the consumer key, the shortened secret hash and a fresh nonce as
		// its auth state. That nonce is not stored in authState.
		sso.setAuthParams(signer.getConfig().consumerKey, hashClientSecret(), generateNonce());
		return sso;
	}

	/** 获取用于授权的URL */
	@Override
	public String getAuthorizeUrl() {
		StringBuilder sb = new StringBuilder();
		// For example, client "k" and redirect "r" give a URL ending in
		// "/1/oauth2/authorize?client_id=k&redirect_uri=r&response_type=code&state=<32 hex>". The
		// values are appended as they are.
		sb.append("/1/oauth2/authorize").append('?');
		sb.append("client_id=").append(clientId).append('&');
		sb.append("redirect_uri=").append(redirectUri).append('&');
		sb.append("response_type=").append("code").append('&');
		// A new state is generated on every call and overwrites the previous one, so only the most
		// recent URL's redirect can pass the check.
		authState = generateNonce();
		sb.append("state=").append(authState);
		ShareSDK.logApiEvent("/1/oauth2/authorize", getPlatformId());
		return "https://www.dropbox.com" + sb.toString();
	}

	String getAuthState() {
		return authState;
	}

	public String requestAccessToken(String code) {
		String url = "https://api.dropbox.com/1/oauth2/token";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("client_id", clientId));
		params.add(new KVPair<String>("client_secret", clientSecret));
		params.add(new KVPair<String>("redirect_uri", redirectUri));
		params.add(new KVPair<String>("grant_type", "authorization_code"));
		params.add(new KVPair<String>("code", code));
		String resp = network.httpPost(url, params, "/1/oauth2/token", getPlatformId());
		SdkLog.info("getAuthToken response received");

		if (resp != null && resp.length() > 0) {
			return resp;
		}

		// An empty reply becomes "{}". parseTokenResponse then finds no access_token and reports
		// an error instead of failing on the parse.
		return "{}";
	}

	/**
	 * Requires clientSecret to be set first; otherwise the getBytes call throws a
	 * NullPointerException.
	 */
	private String hashClientSecret() {
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		digest.update(clientSecret.getBytes(), 0, clientSecret.length());

		BigInteger hash = new BigInteger(1, digest.digest());
		// The hash is printed as 40 upper-case hex digits, zero-padded on the left, and only the
		// last 8 are kept. For example, a digest ending in ...1A2B3C4D yields "1A2B3C4D".
		return String.format("%1$040X", hash).substring(32);
	}

	private static String generateNonce() {
		SecureRandom random = new SecureRandom();
		byte[] b = new byte[16];
		random.nextBytes(b);

		StringBuilder nonce = new StringBuilder();

		for (int i = 0; i < 16; i++) {
			// Masking with 0xFF keeps each byte as two hex digits. Byte -1 becomes "ff", so the
			// result is always 32 lower-case hex characters.
			nonce.append(String.format("%02x", b[i] & 0xFF));
		}

		return nonce.toString();
	}

	public void authorize(final AuthorizeListener listener, boolean forWeb) {
		// When true, the web flow is used directly. Otherwise SSO is tried first and the web
		// flow is the fallback on failure.
		if (forWeb) {
			authorize(listener);
		} else {
			authorizeWithSSO(new SSOListener() {
				@Override
				public void onFailed(Throwable t) {
					SdkLog.error(t);
					// Any SSO failure, including a missing Dropbox app, falls back to the web flow
					// with the same listener.
					authorize(listener);

				}

				@Override
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});

		}

	}

	public HashMap<String, Object> getUserInfo() {
		try {
			String url = "https://api.dropbox.com/1/account/info";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("locale", Locale.getDefault().getLanguage()));
			params.add(new KVPair<String>("access_token", accessToken));
			// The query parameters, including the access token, are signed with PLAINTEXT and
			// turned into authorization headers. The signer must already hold keys from
			// setOAuthKeys.
			ArrayList<KVPair<String>> headers = signer.signPut(url, params,
					OAuthClient.SignatureMethod.PLAINTEXT);
			headers = signer.buildAuthorizationHeader(headers);
			// The entry at index 1 of the header list is dropped before sending. This relies on
			// the order buildAuthorizationHeader produces.
			headers.remove(1);

			String resp = cn.sharesdk.framework.network.HttpRequester.getInstance().httpGet(url, params, headers, null, "/1/account/info", getPlatformId());

			if (TextUtils.isEmpty(resp)) {
				throw new Throwable("response is empty");
			}

			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hashMap = hashon.jsonToMap(resp);

			if (hashMap != null && hashMap.size() > 0) {
				// A parsed reply with an "error" key is thrown using the raw response as its
				// message.
				if (hashMap.containsKey("error")) {
					throw new Throwable(resp);
				}
			} else {
				throw new Throwable("response is empty");
			}

			return hashMap;
		} catch (Throwable t) {
			// The original Throwable is rethrown without wrapping. Dropbox catches it and reports
			// it through the listener.
			throw rethrow(t);
		}
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public HashMap<String, Object> uploadShareFile(String file, String imageFile) {
		try {
			HashMap<String, Object> resp = null;

			// An image is checked first and wins whenever its file exists. The document is used
			// only when there is no usable image.
			if (!TextUtils.isEmpty(imageFile) && new File(imageFile).exists()) {
				resp = uploadPhoto(imageFile);
			} else if (!TextUtils.isEmpty(file) && new File(file).exists()) {
				resp = uploadDocument(file);
			} else {
				throw new Throwable("Neither filePath nor imagePath is exist");
			}

			return resp;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private HashMap<String, Object> uploadPhoto(String photo) {
		try {
			File photoFile = new File(photo);
			String path = "/files_put/auto/Photos/" + photoFile.getName();
			String url = "https://api-content.dropbox.com/1" + path;
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			// overwrite=true makes an upload with an existing name replace that file.
			params.add(new KVPair<String>("overwrite", "true"));
			params.add(new KVPair<String>("parent_rev", ""));
			params.add(new KVPair<String>("locale", Locale.getDefault()
					.getLanguage()));
			params.add(new KVPair<String>("access_token", accessToken));
			ArrayList<KVPair<String>> headers = signer.signPut(url, params,
					OAuthClient.SignatureMethod.PLAINTEXT);
			headers = signer.buildAuthorizationHeader(headers);
			headers.remove(1);

			KVPair<String> filepair = new KVPair<String>("file", photo);
			String resp = cn.sharesdk.framework.network.HttpRequester.getInstance().httpPost(url, params, filepair, headers, null,
					"/1/files_put/auto/Photos", getPlatformId());

			if (TextUtils.isEmpty(resp)) {
				throw new Throwable("response is empty");
			}

			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hashMap = hashon.jsonToMap(resp);

			if (hashMap != null && hashMap.size() > 0) {
				if (hashMap.containsKey("error")) {
					throw new Throwable(resp);
				}
			} else {
				throw new Throwable("response is empty");
			}

			return hashMap;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private HashMap<String, Object> uploadDocument(String doc) {
		try {
			File file = new File(doc);
			// Documents go to the root of the auto area under their file name, unlike photos,
			// which go into Photos.
			String path = "/files_put/auto/" + file.getName();
			String url = "https://api-content.dropbox.com/1" + path;
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("overwrite", "true"));
			params.add(new KVPair<String>("parent_rev", ""));
			params.add(new KVPair<String>("locale", Locale.getDefault()
					.getLanguage()));
			params.add(new KVPair<String>("access_token", accessToken));
			ArrayList<KVPair<String>> headers = signer.signPut(url, params,
					OAuthClient.SignatureMethod.PLAINTEXT);
			headers = signer.buildAuthorizationHeader(headers);
			headers.remove(1);

			KVPair<String> filepair = new KVPair<String>("file", doc);
			String resp = cn.sharesdk.framework.network.HttpRequester.getInstance().httpPost(url, params, filepair, headers, null,
					"/1/files_put/auto", getPlatformId());

			if (TextUtils.isEmpty(resp)) {
				throw new Throwable("response is empty");
			}

			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> hashMap = hashon.jsonToMap(resp);

			if (hashMap != null && hashMap.size() > 0) {
				if (hashMap.containsKey("error")) {
					throw new Throwable(resp);
				}
			} else {
				throw new Throwable("response is empty");
			}

			return hashMap;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	/** 原样抛出异常，无需在方法上声明throws */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Casting to the type parameter makes the compiler treat the throw as unchecked. The
		// declared RuntimeException return only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
