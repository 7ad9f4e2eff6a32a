/*
 * Talks to the Youdao Note open API. An authorization-code flow (getAuthorizeUrl, then
 * requestAccessToken) yields a token, which setAccessToken stores. The note, resource and generic
 * request methods then sign each call with an OAuth-style Authorization header. Signing builds
 * METHOD&encoded-uri&encoded-sorted-oauth-params, HMAC-signs it with appSecret, and appends the
 * result as oauth_signature before the header is assembled. Multipart bodies are written by hand
 * with a random UUID boundary that must match the one added to Content-Type. setEnvironment must
 * run before any URL is built.
 */
package cn.sharesdk.youdao;

import android.text.TextUtils;
import android.util.Base64;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.PercentEncoder;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.network.RawNetworkCallback;
import cn.sharesdk.framework.network.MultipartBody;
import cn.sharesdk.framework.utils.JsonMapper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.CharArrayBuffer;

/**
 * 有道云笔记
 */
public class YoudaoNoteApi extends BaseApi {
	/**
	 * Shared requester used for every network call in this class.
	 */
	private HttpRequester httpHelper;
	/**
	 * Null until setEnvironment runs; every endpoint except apiRequest's is built by prefixing it.
	 */
	private String baseUrl;
	private String appKey;
	private String appSecret;
	private String redirectUri;
	private String accessToken;
	/**
	 * Built with -._~ as its extra safe characters; percentEncode delegates every escape to it.
	 */
	private PercentEncoder percentEncoder;

	/**
	 * Created on the first getInstance call; later calls return it and ignore their platform
	 * argument.
	 */
	private static YoudaoNoteApi instance;
	/**
	 * 获取单例对象
	 */
	public static YoudaoNoteApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new YoudaoNoteApi(platform);
		}

		return instance;
	}

	private YoudaoNoteApi(Platform platform) {
		super(platform);
		httpHelper = HttpRequester.getInstance();
		percentEncoder = new PercentEncoder("-._~", false);
	}

	/**
	 * 设置应用的AppKey与AppSecret
	 */
	public void setAppCredentials(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	/**
	 * 设置当前操作的环境
	 *  @param env	环境地址，支持{@code sandbox}或{@code production}
	 */
	public void setEnvironment(String env) {
		// Any value other than sandbox, including null, selects production.
		if ("sandbox".equals(env)) {
			baseUrl = "https://sandbox.note.youdao.com";
		} else{
			baseUrl = "https://note.youdao.com";
		}
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * 设置授权成功后，请求回来的access token
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext webAct) {
		return new YoudaoWebviewClient(webAct);
	}

	public void startAuthorize(AuthorizeListener listener) {
		authorize(listener);
	}

	/**
	 * 获取授权时用来请求的uri
	 */
	@Override
	public String getAuthorizeUrl() {
		StringBuilder builder = new StringBuilder();
		// The relative path is built first and prefixed with baseUrl on return; redirect_uri is
		// inserted as given, without encoding.
		builder.append("/oauth/authorize2").append('?');
		builder.append("client_id=").append(appKey).append('&');
		builder.append("response_type=code&");
		builder.append("redirect_uri=").append(redirectUri).append('&');
		builder.append("state=state&");
		builder.append("display=mobile");
		ShareSDK.logApiEvent("/oauth/authorize2", getPlatformId());
		return baseUrl + builder.toString();
	}

	/**
	 * 请求AccessToken
	 */
	public String requestAccessToken(String code) {
		// Exchanges the authorization code by POST and returns the raw JSON text; an empty or null
		// reply becomes {}, so the result is never null or empty.
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("client_id", appKey));
		params.add(new KVPair<String>("client_secret", appSecret));
		params.add(new KVPair<String>("redirect_uri", redirectUri));
		params.add(new KVPair<String>("grant_type", "authorization_code"));
		params.add(new KVPair<String>("code", code));
		String uri = baseUrl + "/oauth/access2";
		String ret = httpHelper.httpPost(uri, params, "/oauth/access2", getPlatformId());
		if (ret == null || ret.length() <= 0) {
			ret = "{}";
		}
		return ret;
	}

	/**
	 * 获取当前授权用户的信息
	 */
	public HashMap<String, Object> getUserInfo(String uid) {
		// Sends the token as an oauth_token query parameter instead of the signed header, and
		// returns null on an empty body.
		String url = baseUrl + "/yws/open/user/get.json";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("oauth_token", accessToken));

		String serverRet = httpHelper.httpGet(url, params, null,
				null, "/yws/open/user/get.json", getPlatformId());
		if (serverRet == null || serverRet.length() <= 0) {
			return null;
		}
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> data = hashon.jsonToMap(serverRet);
		return data;
	}

	/**
	 * Joins name=value pairs with & and then percent-encodes the whole string, so separators
	 * become %26 and %3D and values already encoded by normalizeParams are encoded again. For
	 * example, a=x%20y becomes a%3Dx%2520y. Empty or null input gives an empty string.
	 */
	private String buildParamString(ArrayList<KVPair<String>> params) {
		if (params == null || params.size() <= 0) {
			return "";
		}

		StringBuilder paramsBuilder = new StringBuilder();
		int i = 0;
		for (KVPair<String> param : params) {
			if (i > 0) {
				paramsBuilder.append('&');
			}
			paramsBuilder.append(param.name).append('=').append(param.value);
			i++;
		}
		return percentEncode(paramsBuilder.toString());
	}

	/**
	 * Keys the MAC with appSecret plus a trailing & and returns the Base64 digest. Any encoding or
	 * crypto failure is rethrown unchecked.
	 */
	public String sign(String message) {
		try {
			String secretKeyStr = appSecret + '&' +"";
			SecretKeySpec secretKey = new SecretKeySpec(secretKeyStr.getBytes("utf-8"), "HMAC-SHA1");
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HMAC-SHA1");
			mac.init(secretKey);
			byte[] bytes = mac.doFinal(message.getBytes("utf-8"));
			// NO_WRAP: the signature carries no line break into the header.
			return new String(Base64.encode(bytes, Base64.NO_WRAP));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Builds a single Authorization header of the form OAuth n1="v1", n2="v2". Values are
	 * percent-encoded but names are not, and the input order is kept, so the oauth_signature that
	 * callers append comes last.
	 */
	private ArrayList<KVPair<String>> buildAuthHeader(ArrayList<KVPair<String>> params) {
		StringBuilder builder = new StringBuilder("OAuth ");
		int i = 0;
		for (KVPair<String> param : params) {
			if (i > 0) {
				builder.append(',');
				builder.append(" ");
			}

			String value = percentEncode(param.value);
			builder.append(param.name).append("=").append("\"").append(value).append("\"");
			i++;
		}

		ArrayList<KVPair<String>> header = new ArrayList<KVPair<String>>();
		header.add(new KVPair<String>("Authorization", builder.toString()));
		return header;
	}

	/**
     * 按RFC3986的规范进行URL编码，null返回空字符串
     */
	public String percentEncode(String value) {
		if (value == null) {
			return "";
		}
		return percentEncoder.escape(value);
	}

	/**
	 * Encodes each name and value and keys a map by the encoded name, so a repeated name keeps
	 * only its last value. It returns the pairs sorted by encoded name; null input yields an empty
	 * list.
	 */
	public ArrayList<KVPair<String>> normalizeParams(ArrayList<KVPair<String>> params) {
		HashMap<String, String> temp = new HashMap<String, String>();
		if (params != null) {
			for (KVPair<String> param : params) {
				temp.put(percentEncode(param.name), percentEncode(param.value));
			}
		}
		String[] keys = new String[temp.size()];
		int i = 0;
		for (Map.Entry<String, String> e : temp.entrySet()) {
			keys[i] = e.getKey();
			i++;
		}
		// Plain String order, e.g. oauth_consumer_key, oauth_nonce, oauth_signature_method,
		// oauth_timestamp, oauth_token, oauth_version.
		Arrays.sort(keys);
		ArrayList<KVPair<String>> ret = new ArrayList<KVPair<String>>();
		for (String key : keys) {
			ret.add(new KVPair<String>(key, temp.get(key)));
		}
		return ret;
	}

	/**
	 * Returns the oauth parameters in fixed order, with a fresh timestamp and nonce on each call.
	 * oauth_token is added only when a token is set, so before authorization the signature covers
	 * the consumer parameters alone.
	 */
	public ArrayList<KVPair<String>> buildOauthParams() {
		ArrayList<KVPair<String>> result = new ArrayList<KVPair<String>>();
		if (accessToken != null && accessToken.length() > 0) {
			result.add(new KVPair<String>("oauth_token", accessToken));
		}
		result.add(new KVPair<String>("oauth_consumer_key", appKey));
		result.add(new KVPair<String>("oauth_signature_method", "HMAC-SHA1"));
		// Seconds since the epoch; the nonce is random, so two requests in the same second differ.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		result.add(new KVPair<String>("oauth_timestamp", timestamp));
		result.add(new KVPair<String>("oauth_nonce", UUID.randomUUID().toString()));
		result.add(new KVPair<String>("oauth_version", "2.0"));
		return result;
	}

	/**
	 * Only the oauth parameters are signed. Title, content and the other fields travel in the
	 * multipart body and are not part of the base string. Empty optional fields are skipped;
	 * content is always sent. Returns null when no response body is read.
	 */
	public HashMap<String, Object> createNote(String title, String content,
			String author, String source, String notebook) {
		String uri = baseUrl + "/yws/open/note/create.json";
		ArrayList<KVPair<String>> oauthParams = buildOauthParams();
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		if (!TextUtils.isEmpty(title)) {
			params.add(new KVPair<String>("title", title));
		}
		if (!TextUtils.isEmpty(author)) {
			params.add(new KVPair<String>("author", author));
		}
		if (!TextUtils.isEmpty(source)) {
			params.add(new KVPair<String>("source", source));
		}
		if (!TextUtils.isEmpty(notebook)) {
			params.add(new KVPair<String>("notebook", notebook));
		}
		params.add(new KVPair<String>("content", content));

		StringBuilder builder = new StringBuilder();
		builder.append("POST").append('&');
		builder.append(percentEncode(uri)).append('&');
		builder.append(buildParamString(normalizeParams(oauthParams)));
		String signature = builder.toString();
		signature = sign(signature);
		oauthParams.add(new KVPair<String>("oauth_signature", signature));
		ArrayList<KVPair<String>> header = buildAuthHeader(oauthParams);
		// Added bare here and then rewritten by addMultipartBoundary to name the same boundary the
		// body uses.
		header.add(new KVPair<String>("Content-Type", "multipart/form-data"));
		String boundary = UUID.randomUUID().toString();
		header = addMultipartBoundary(header, boundary);
		MultipartBody entity = buildMultipartBody(params, boundary);

		final HashMap<String, String> result = new HashMap<String, String>();
		// The callback stores the body in result; the checks below rely on it having run before
		// rawPost returns, and an empty map means no response was read.
		httpHelper.rawPost(uri, header, entity, new RawNetworkCallback() {
			@Override
			public void onResponse(InputStream is) {
				String serverRet = readStream(is);
				result.put("resp", serverRet);
			}
		}, "/yws/open/note/create.json", getPlatformId());
		if (result.size() <= 0) {
			return null;
		}
		String serverRet = result.get("resp");
		if (serverRet == null || serverRet.length() <= 0) {
			return null;
		}
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> data = hashon.jsonToMap(serverRet);
		return data;
	}

	/**
	 * Signs exactly as createNote does, then lets httpPost send resPath as the file part named
	 * file with the Authorization header. Returns null on an empty body.
	 */
	public HashMap<String, Object> uploadResource(String resPath) {
		String uri = baseUrl + "/yws/open/resource/upload.json";
		ArrayList<KVPair<String>> oauthParams = buildOauthParams();
		StringBuilder builder = new StringBuilder();
		builder.append("POST").append('&');
		builder.append(percentEncode(uri)).append('&');
		builder.append(buildParamString(normalizeParams(oauthParams)));
		String signature = builder.toString();
		signature = sign(signature);
		oauthParams.add(new KVPair<String>("oauth_signature", signature));
		ArrayList<KVPair<String>> header = buildAuthHeader(oauthParams);
		KVPair<String> file = new KVPair<String>("file", resPath);
		String serverRet = httpHelper.httpPost(uri, null, file,
				header, null, "/yws/open/resource/upload.json", getPlatformId());
		if (serverRet == null || serverRet.length() <= 0) {
			return null;
		}
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> data = hashon.jsonToMap(serverRet);
		return data;
	}

	/**
	 * The method name is compared case-insensitively; a null method or anything other than GET or
	 * POST returns null. The uri must be absolute, because baseUrl is not prepended here.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> apiRequest(String uri, String method,
			HashMap<String, Object> params, HashMap<String, String> headers) throws Throwable {
		if (method == null) {
			return null;
		}

		if ("GET".equals(method.toUpperCase())) {
			// The GET branch sends no query parameters; only the oauth header is signed and sent.
			ArrayList<KVPair<String>> oauthParams = buildOauthParams();
			StringBuilder builder = new StringBuilder();
			builder.append("GET").append('&');
			builder.append(percentEncode(uri)).append('&');
			builder.append(buildParamString(normalizeParams(oauthParams)));
			String signature = builder.toString();
			signature = sign(signature);
			oauthParams.add(new KVPair<String>("oauth_signature", signature));
			ArrayList<KVPair<String>> header = buildAuthHeader(oauthParams);
			String serverRet = httpHelper.httpGet(uri, null, header, null);
			if (serverRet == null || serverRet.length() <= 0) {
				return null;
			}
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> data = hashon.jsonToMap(serverRet);
			return data;
		} else if ("POST".equals(method.toUpperCase())) {
			ArrayList<KVPair<String>> oauthParams = buildOauthParams();
			ArrayList<KVPair<String>> kvParams = new ArrayList<KVPair<String>>();
			if (params != null && params.size() > 0) {
				for (Map.Entry<String, Object> kv : params.entrySet()) {
					// Values pass through String.valueOf, so a null value is sent as the text
					// null.
					kvParams.add(new KVPair<String>(kv.getKey(), String.valueOf(kv.getValue())));
				}
			}

			StringBuilder builder = new StringBuilder();
			builder.append("POST").append('&');
			builder.append(percentEncode(uri)).append('&');
			builder.append(buildParamString(normalizeParams(oauthParams)));
			String signature = builder.toString();
			signature = sign(signature);
			oauthParams.add(new KVPair<String>("oauth_signature", signature));
			ArrayList<KVPair<String>> header = buildAuthHeader(oauthParams);
			header.add(new KVPair<String>("Content-Type", "multipart/form-data"));
			String boundary = UUID.randomUUID().toString();
			header = addMultipartBoundary(header, boundary);
			// The form fields go into the body but not into the signature, the same as in
			// createNote.
			MultipartBody entity = buildMultipartBody(kvParams, boundary);

			final HashMap<String, String> result = new HashMap<String, String>();
			httpHelper.rawPost(uri, header, entity, new RawNetworkCallback() {
				@Override
				public void onResponse(InputStream is) {
					String serverRet = readStream(is);
					result.put("resp", serverRet);
				}
			});
			if (result.size() <= 0) {
				return null;
			}
			String serverRet = result.get("resp");
			if (serverRet == null || serverRet.length() <= 0) {
				return null;
			}
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> data = hashon.jsonToMap(serverRet);
			return data;
		}
		return null;
	}

	/**
	 * Returns a new list in which each Content-Type header gets "; boundary=" plus the boundary
	 * appended, e.g. multipart/form-data; boundary=abc. Other headers are copied as is, and a null
	 * list yields only a multipart Content-Type.
	 */
	private ArrayList<KVPair<String>> addMultipartBoundary(ArrayList<KVPair<String>> headers, String boundary) {
		ArrayList<KVPair<String>> newHeaders = new ArrayList<KVPair<String>>();
		if (headers != null) {
			for (KVPair<String> header : headers) {
				if ("Content-Type".equals(header.name)) {
					newHeaders.add(new KVPair<String>("Content-Type",
							header.value + "; boundary=" + boundary));
				} else {
					newHeaders.add(header);
				}
			}
		} else {
			newHeaders.add(new KVPair<String>("Content-Type",
					"multipart/form-data; boundary=" + boundary));
		}
		return newHeaders;
	}

	/**
	 * Writes each pair as a form-data part opened by --boundary, with values as raw text, then
	 * closes with --boundary--. Null params give only the closing line.
	 */
	private MultipartBody buildMultipartBody(ArrayList<KVPair<String>> params, String boundary) {
		MultipartBody multiPart = new MultipartBody();
		if (params != null) {
			for (KVPair<String> param : params) {
				multiPart.append("--").append(boundary).append("\r\n");
				multiPart.append("Content-Disposition: form-data; name=\"")
						.append(param.name).append("\"\r\n\r\n")
						.append(param.value).append("\r\n");
			}
		}
		multiPart.append("--").append(boundary).append("--\r\n");
		return multiPart;
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks; a null stream gives an empty string,
	 * and read errors are rethrown unchecked.
	 */
	public String readStream(InputStream is) {
		try {
			if (is == null) {
				return "";
			}

			InputStreamReader ir = new InputStreamReader(is, "UTF-8");
			// 4 * 1024 is only the starting capacity; the buffer grows as chunks are appended.
			CharArrayBuffer buffer = new CharArrayBuffer(4 * 1024);
			char[] b = new char[1024];
			int i;
			while ((i = ir.read(b)) != -1) {
				buffer.append(b, 0, i);
			}
			return buffer.toString();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/** 不声明受检异常而直接重新抛出 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erased cast, so the original throwable escapes unchanged under the unchecked signature.
		throw (T) thrown;
	}
}
