/*
 * Signs and sends OAuth 1.0 HMAC-SHA1 requests to the Youdao note service through one shared
 * instance. getAuthorizeUrl fetches a request token, stores it and returns the authorize URL, and
 * requestAccessToken later exchanges the verifier using that stored token and secret. Every call
 * follows the same path: buildOAuthParams, then normalizeParams and buildParameterString to form
 * the base string "METHOD&url&params", then hmacSha1Sign keyed with appSecret and tokenSecret,
 * then buildAuthorizationHeader, then the requester. setAppKeyAndSecret and setServerEnvironment
 * must run before any request, since every URL starts from baseUrl.
 */
package cn.sharesdk.youdao;

import android.text.TextUtils;
import android.util.Base64;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.MultipartBody;
import cn.sharesdk.framework.network.NameValuePair;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.PercentEncoder;
import cn.sharesdk.framework.utils.SdkLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.CharArrayBuffer;

/** 有道笔记的API接口*/
public class YoudaoApi extends BaseApi {
	/**
	 * One instance is shared by all callers, so the key, environment and token fields are shared
	 * too.
	 */
	private static YoudaoApi api;
	
	/** 获取实例*/
	public static YoudaoApi getInstance(Platform platform) {
		// Created on the first call; later calls return the same object and ignore the platform
		// they pass.
		if (api == null) {
			api = new YoudaoApi(platform);
		}
		return api;
	}
	
	/**
	 * Holds the request token during authorization, then whatever setTokenAndSecret stores;
	 * buildOAuthParams sends it as oauth_token.
	 */
	private String token;
	/**
	 * Second half of the signing key; hmacSha1Sign turns null into "" and writes that back.
	 */
	private String tokenSecret;
	private String appKey;
	private String appSecret;
	/**
	 * Set only by setServerEnvironment; until then every URL built here begins with "null".
	 */
	private String baseUrl;
	private String redirectUri;
	private PercentEncoder percentEncoder;
	private HttpRequester requester;
	
	private YoudaoApi(Platform platform) {
		super(platform);
		percentEncoder = new PercentEncoder("-._~", false);
		requester = HttpRequester.getInstance();
	}
	
	/** 設置应用密钥 */
	public void setAppKeyAndSecret(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}
	
	/**
	 * client_end: 有道笔记中如果值是sandbox表示走sanbox环境，
	 * 默认值走正式环境(传入sandbox以外的值)
	 */
	public void setServerEnvironment(String client_end) {
		// Only the exact string "sandbox" picks the sandbox host; null or any other value gives
		// production.
		if ("sandbox".equals(client_end)) {
			baseUrl = "https://sandbox.note.youdao.com";
		} else {
			baseUrl = "https://note.youdao.com";
		}
	}
	
	/** 设置oauth callback回调Url */
	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	
	@Override
	public String getRedirectUri() {
		return redirectUri;
		
	}
	
	/** 設置token */
	public void setTokenAndSecret(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}
	
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context) {
		return new YoudaoAuthorizeClient(context);
	}
	
	public void authorize(AuthorizeListener listener) {
		super.authorize(listener);
	}
	
	@Override
	public String getAuthorizeUrl() {
		try {
			// A request token carries no token and is signed with key "appSecret&" only, so any
			// token and secret left from an earlier login must be cleared first.
			token = null;
			tokenSecret = null;
			
			ArrayList<NameValuePair<String>> params = buildOAuthParams();
			//获取Request Token
			params.add(new NameValuePair<String>("oauth_callback", redirectUri));
			String url = baseUrl + "/oauth/request_token";
			// Base string shape: "GET&" + encoded URL + "&" + the sorted, encoded parameter
			// string.
			String baseString = "GET&" + percentEncode(url) + "&" + buildParameterString(normalizeParams(params));
			String oauth_signature = hmacSha1Sign(baseString);
			// The signature is appended after signing, so it is never part of its own base string.
			params.add(new NameValuePair<String>("oauth_signature", oauth_signature));
			
			// params now holds only the Authorization header, so the OAuth values travel in the
			// header, not in a query string.
			params = buildAuthorizationHeader(params);
			String resp = requester.httpGet(url, null, params, null, "/oauth/request_token", getPlatformId());
			if (resp == null) {
				return null;
			}
			SdkLog.info("/oauth/request_token : response length == %s", resp.length());
			
			// Parses a form-encoded body such as "oauth_token=a&oauth_token_secret=b"; a piece
			// without '=' is dropped, and a value keeps only the text between its first and second
			// '='.
			String[] pairs = resp.split("&");
			HashMap<String, String> respMap = new HashMap<String, String>();
			for (String pair : pairs) {
				if (pair != null) {
					String[] tokenPair = pair.split("=");
					if (tokenPair.length >= 2) {
						respMap.put(tokenPair[0], tokenPair[1]);
					}
				}
			}
			
			// With no token in the reply, the fields cleared above stay null.
			if (!respMap.containsKey("oauth_token")) {
				return null;
			}
			
			String token = respMap.get("oauth_token");
			String secret = respMap.get("oauth_token_secret");
			// The stored secret becomes part of the key that signs the access-token request.
			setTokenAndSecret(token, secret);
			ShareSDK.logApiEvent("/oauth/authorize", getPlatformId());
			//获权
			return baseUrl + "/oauth/authorize"
				+ "?oauth_token=" + token;
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return null;
	}
	
	/**
	 * Signs with the request token and secret stored by getAuthorizeUrl plus the verifier; returns
	 * the raw response body, or "" when the requester returns null.
	 */
	public String requestAccessToken(String token, String verifier) {
		SdkLog.info("%s : oauthToken == %s,  oauthVerifier == %s", "/oauth/access_token", token, token);
		ArrayList<NameValuePair<String>> params = buildOAuthParams();
		params.add(new NameValuePair<String>("oauth_verifier", verifier));

		String url = baseUrl + "/oauth/access_token";
		String baseString = "GET&" + percentEncode(url) + "&" + buildParameterString(normalizeParams(params));
		String oauth_signature = hmacSha1Sign(baseString);
		params.add(new NameValuePair<String>("oauth_signature", oauth_signature));

		params = buildAuthorizationHeader(params);
		String resp = requester.httpGet(url, null, params, null, "/oauth/access_token", getPlatformId());
		if (resp == null) {
			return "";
		}
		SdkLog.info(" %s : resp length == %s", "/oauth/access_token", resp.length());
		
		return resp;
	}
	
	/**
	 * Joins the already encoded pairs as name=value with '&' in list order, then encodes the
	 * joined string once more; a null or empty list gives "".
	 */
	private String buildParameterString(ArrayList<NameValuePair<String>> params) {
		if (params != null && params.size() > 0) {
			StringBuilder builder = new StringBuilder();
			int index = 0;
			for (NameValuePair<String> pair : params) {
				if (index > 0) {
					builder.append('&');
				}
				builder.append(pair.name).append('=').append(pair.value);
				index++;
			}
			return percentEncode(builder.toString());
		}
		return "";
	}
	
	/**
	 * Key is appSecret + '&' + tokenSecret; with appSecret "s" and no token secret the key is
	 * "s&". Any failure is rethrown unchecked.
	 */
	public String hmacSha1Sign(String baseString) {
		try {
			if (tokenSecret == null) {
				tokenSecret = "";
			}
			String keyString = appSecret + '&' + tokenSecret;
			SecretKeySpec key = new SecretKeySpec(keyString.getBytes("utf-8"), "HMAC-SHA1");
			Mac mac = Mac.getInstance("HMAC-SHA1");
			mac.init(key);
			
			// NO_WRAP: the signature carries no line break into the header.
			return new String(Base64.encode(mac.doFinal(baseString.getBytes("utf-8")), Base64.NO_WRAP));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Pairs keep their given order, signature last; names go in raw and values encoded, e.g. OAuth
	 * oauth_consumer_key="k", oauth_signature="x". Returns a new list holding only the
	 * Authorization header.
	 */
	private ArrayList<NameValuePair<String>> buildAuthorizationHeader(ArrayList<NameValuePair<String>> params) {
		StringBuilder builder = new StringBuilder("OAuth ");
		
		int index = 0;
		for (NameValuePair<String> pair : params) {
			if (index > 0) {
				builder.append(',');
				builder.append(" ");
			}
			String name = pair.value;
			String value = percentEncode(name);
			builder.append(pair.name).append("=\"").append(value).append("\"");
			index++;
		}
		
		ArrayList<NameValuePair<String>> headers = new ArrayList<NameValuePair<String>>();
		headers.add(new NameValuePair<String>("Authorization", builder.toString()));
		return headers;
	}
	
	/**
	 * null becomes "", so an unset value such as redirectUri is signed and sent as empty.
	 */
	public String percentEncode(String value) {
		if (value == null) {
			return "";
		}
		return percentEncoder.escape(value);
	}
	
	/**
	 * Keyed by encoded name, so a duplicate name keeps only its last value; keys sort by String
	 * order, e.g. oauth_consumer_key before oauth_nonce before oauth_version.
	 */
	public ArrayList<NameValuePair<String>> normalizeParams(ArrayList<NameValuePair<String>> params) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (params != null) {
			for (NameValuePair<String> pair : params) {
				map.put(percentEncode(pair.name), percentEncode(pair.value));
			}
		}
		String[] keys = new String[map.size()];
		int index = 0;
		for (Map.Entry<String, String> e : map.entrySet()) {
			keys[index] = e.getKey();
			index++;
		}
		Arrays.sort(keys);
		
		ArrayList<NameValuePair<String>> sortedParams = new ArrayList<NameValuePair<String>>();
		for (String key : keys) {
			sortedParams.add(new NameValuePair<String>(key, map.get(key)));
		}
		return sortedParams;
	}
	
	/**
	 * oauth_token is left out when the token is null or empty, which is the request-token case.
	 */
	public ArrayList<NameValuePair<String>> buildOAuthParams() {
		ArrayList<NameValuePair<String>> params = new ArrayList<NameValuePair<String>>();
		if (token != null && token.length() > 0) {
			params.add(new NameValuePair<String>("oauth_token", token));
		}
		params.add(new NameValuePair<String>("oauth_consumer_key", appKey));
		params.add(new NameValuePair<String>("oauth_signature_method", "HMAC-SHA1"));
		// Seconds since the epoch; the nonce is random, so two requests in the same second differ.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		params.add(new NameValuePair<String>("oauth_timestamp", timestamp));
		params.add(new NameValuePair<String>("oauth_nonce", UUID.randomUUID().toString()));
		params.add(new NameValuePair<String>("oauth_version", "1.0"));
		return params;
	}
	
	/**
	 * Sends a signed GET with only the OAuth parameters; returns the parsed JSON map, or null on a
	 * null or empty reply.
	 */
	public HashMap<String, Object> getUserInfo(String uid) {
		String url = baseUrl + "/yws/open/user/get.json";
		ArrayList<NameValuePair<String>> params = buildOAuthParams();
		
		String baseString = "GET&" + percentEncode(url)
				+ "&" + buildParameterString(normalizeParams(params));
		String signature = hmacSha1Sign(baseString);
		params.add(new NameValuePair<String>("oauth_signature", signature));
		
		params = buildAuthorizationHeader(params);
		String json = requester.httpGet(url, null, params, null, "/yws/open/user/get.json", getPlatformId());
		if (json != null && json.length() > 0) {
			return new JsonMapper().jsonToMap(json);
		}
		return null;
	}
	
	public HashMap<String, Object> createNote(String title, String content, String author, String source, String notebook) {
		String url = baseUrl + "/yws/open/note/create.json";
		
		ArrayList<NameValuePair<String>> params = buildOAuthParams();
		ArrayList<NameValuePair<String>> formParams = new ArrayList<NameValuePair<String>>();
		
		// Optional fields go in only when non-empty; content is always added, even when null.
		if (!TextUtils.isEmpty(title)) {
			formParams.add(new NameValuePair<String>("title", title));
		}
		
		if (!TextUtils.isEmpty(author)) {
			formParams.add(new NameValuePair<String>("author", author));
		}
		
		if (!TextUtils.isEmpty(source)) {
			formParams.add(new NameValuePair<String>("source", source));
		}
		
		if (!TextUtils.isEmpty(notebook)) {
			formParams.add(new NameValuePair<String>("notebook", notebook));
		}
		
		formParams.add(new NameValuePair<String>("content", content));
		
		// Only the OAuth parameters are in the base string; the form fields are sent in the body
		// and are not signed.
		String data = "POST&" + percentEncode(url)
				+ "&" + buildParameterString(normalizeParams(params));
		String signature = hmacSha1Sign(data);
		params.add(new NameValuePair<String>("oauth_signature", signature));
		ArrayList<NameValuePair<String>> headers = buildAuthorizationHeader(params);
		
		// Added after the Authorization header is built; withMultipartBoundary then appends the
		// boundary to this value.
		headers.add(new NameValuePair<String>("Content-Type", "multipart/form-data"));
		// A random UUID serves as the boundary so it shares one value between header and body.
		String boundary = UUID.randomUUID().toString();
		ArrayList<NameValuePair<String>> requestHeader = withMultipartBoundary(headers, boundary);
		MultipartBody body = buildMultipartBody(formParams, boundary);
		
		// readStream turns a null stream into "", which then falls through to return null.
		String json = readStream(requester.postStream(url, requestHeader, body, "/yws/open/note/create.json", getPlatformId()));
		if (json != null && json.length() > 0) {
			return new JsonMapper().jsonToMap(json);
		}
		return null;
	}
	
	public HashMap<String, Object> uploadResource(String imagePath) {
		String url = baseUrl + "/yws/open/resource/upload.json";
		ArrayList<NameValuePair<String>> params = buildOAuthParams();
		
		String data = "POST&" + percentEncode(url)
				+ "&" + buildParameterString(normalizeParams(params));
		String signature = hmacSha1Sign(data);
		params.add(new NameValuePair<String>("oauth_signature", signature));
		ArrayList<NameValuePair<String>> headers = buildAuthorizationHeader(params);
		
		// The image path goes to the requester as a pair named "file", signed like the other
		// calls.
		NameValuePair<String> pair = new NameValuePair<String>("file", imagePath);
		String json = requester.httpPost(url, null, pair, headers, null, "/yws/open/resource/upload.json", getPlatformId());
		if (json != null && json.length() > 0) {
			return new JsonMapper().jsonToMap(json);
		}
		return null;
	}
	
	public HashMap<String, Object> request(String url, String method, HashMap<String, Object> res, HashMap<String, String> params){
		if (method == null) {
			return null;
		}
		// The method is matched case-insensitively; anything other than POST or GET returns null.
		if ("POST".equals(method.toUpperCase())) {
			ArrayList<NameValuePair<String>> buildparams = buildOAuthParams();
			ArrayList<NameValuePair<String>> resparams  = new ArrayList<NameValuePair<String>>();
			if (res != null && res.size() > 0) {
				for (Map.Entry<String, Object> e : res.entrySet()) {
					// Values become strings through String.valueOf, so a null value is sent as
					// "null".
					resparams.add(new NameValuePair<String>(e.getKey(), String.valueOf(e.getValue())));
				}
			}
			
			// As in createNote, only the OAuth parameters are signed, not the form fields.
			String data = "POST&" + percentEncode(url)
					+ "&" + buildParameterString(normalizeParams(buildparams));
			String signature = hmacSha1Sign(data);
			buildparams.add(new NameValuePair<String>("oauth_signature", signature));
			ArrayList<NameValuePair<String>> headers = buildAuthorizationHeader(buildparams);
			
			headers.add(new NameValuePair<String>("Content-Type", "multipart/form-data"));
			String boundary = UUID.randomUUID().toString();
			ArrayList<NameValuePair<String>> requestHeader = withMultipartBoundary(headers, boundary);
			MultipartBody body = buildMultipartBody(resparams, boundary);
			
			String json = readStream(requester.postStream(url, requestHeader, body));
			if (json != null && json.length() > 0) {
				return new JsonMapper().jsonToMap(json);
			}
		} else if ("GET".equals(method.toUpperCase())) {
			ArrayList<NameValuePair<String>> buildparams = buildOAuthParams();
			
			String data = "GET&" + percentEncode(url)
					+ "&" + buildParameterString(normalizeParams(buildparams));
			String signature = hmacSha1Sign(data);
			buildparams.add(new NameValuePair<String>("oauth_signature", signature));
			buildparams = buildAuthorizationHeader(buildparams);
			
			// Uses the httpGet overload without the API tag and platform id the fixed endpoints
			// pass.
			String json = requester.httpGet(url, null, buildparams, null);
			if (json != null && json.length() > 0) {
				return new JsonMapper().jsonToMap(json);
			}
		}
		return null;
	}
	
	/** 将Content-Type字段值加上minitype和boundary */
	private ArrayList<NameValuePair<String>> withMultipartBoundary(ArrayList<NameValuePair<String>> headers, String boundary) {
		ArrayList<NameValuePair<String>> headerList = new ArrayList<NameValuePair<String>>();
		if (headers != null) {
			String cType = "Content-Type";
			for (NameValuePair<String> p : headers) {
				if (cType.equals(p.name)) {
					String value = p.value + "; boundary=" + boundary;
					headerList.add(new NameValuePair<String>(cType, value));
				} else {
					headerList.add(p);
				}
			}
		} else {
			String value = "multipart/form-data" + "; boundary=" + boundary;
			headerList.add(new NameValuePair<String>("Content-Type", value));
		}
		return headerList;
	}
	
	/**
	 * Each field becomes "--B", a Content-Disposition line with its name, a blank line and the
	 * value, each ending in CRLF; the body always ends with "--B--", so an empty list gives only
	 * that closing line.
	 */
	private MultipartBody buildMultipartBody(ArrayList<NameValuePair<String>> params, String boundary) {
		MultipartBody body = new MultipartBody();
		if (params != null) {
			for (NameValuePair<String> entry : params) {
				body.append("--").append(boundary).append("\r\n");
				body.append("Content-Disposition: form-data; name=\"").append(entry.name).append("\"")
						.append("\r\n").append("\r\n").append(entry.value).append("\r\n");
			}
		}
		body.append("--").append(boundary).append("--").append("\r\n");
		return body;
	}
	
	/**
	 * Decodes UTF-8 in 1024-char chunks into a buffer that starts at 4096 chars; the reader is
	 * closed in finally, and errors are rethrown unchecked.
	 */
	public String readStream(InputStream is) {
		final int BUFFER_SIZE = 1024;
		if (is == null) {
			return "";
		}
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(is, "UTF-8");
			CharArrayBuffer buffer = new CharArrayBuffer(BUFFER_SIZE*4);
			try {
				char[] tmp = new char[BUFFER_SIZE];
				int l;
				while((l = in.read(tmp)) != -1) {
					buffer.append(tmp, 0, l);
				}

			} finally {
				in.close();
			}

			return buffer.toString();

		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/** Rethrows any throwable unchanged without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
