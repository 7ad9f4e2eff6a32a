/*
 * Stand-in for Youdao Note's sandbox (sandbox.note.youdao.com), in memory: OAuth 1 sign-in (request
 * token, the authorize page that consents at once, access token, all signed in the Authorization
 * header) or OAuth 2 sign-in (code, then token), the user, and the notes and resources uploaded
 * with the access token, in a signed header or, with OAuth 2, as the oauth_token parameter. A signed
 * request needs an app registered in apps, the HMAC-SHA1 signature of its OAuth parameters under
 * the app's secret and the token's, and a nonce not used before.
 */
package standin;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class YoudaoService extends StandIn.Service {
	public final List<Map<String, String>> notes = new ArrayList<>();
	public final Map<String, byte[]> resources = new HashMap<>();
	/** The apps registered with Youdao: consumer key to secret. */
	public final Map<String, String> apps = new HashMap<>();
	/** The secret of each OAuth 1 access token. */
	private final Map<String, String> secrets = new HashMap<>();
	private final Set<String> nonces = new HashSet<>();
	/** A request token's secret, callback and, after consent, verifier. */
	private final Map<String, String[]> requestTokens = new HashMap<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		Map<String, String> oauth = oauthParams(request.header("Authorization"));
		if (path.equals("/oauth/authorize")) {
			String token = request.params.get("oauth_token");
			String[] grant = requestTokens.get(token);
			if (grant == null) {
				return error(401, "1007", "unknown request token");
			}
			grant[2] = UUID.randomUUID().toString();
			return StandIn.Response.redirect(grant[1] + "?oauth_token=" + token + "&oauth_verifier=" + grant[2]);
		}
		if (path.equals("/oauth/authorize2")) {
			// Any client id and redirect URI get a code here; a real service issues codes only to
			// registered clients.
			String code = UUID.randomUUID().toString();
			requestTokens.put(code, new String[] {request.params.get("client_id"), request.params.get("redirect_uri"), null});
			return StandIn.Response.redirect(request.params.get("redirect_uri") + "?code=" + code + "&state=" + request.params.get("state"));
		}
		if (path.equals("/oauth/access2")) {
			String[] grant = requestTokens.remove(String.valueOf(request.params.get("code")));
			if (grant == null || !grant[0].equals(request.params.get("client_id")) || !grant[1].equals(request.params.get("redirect_uri"))) {
				return error(400, "1013", "invalid code");
			}
			return json(new JSONObject().put("accessToken", issue("standin")));
		}
		if (request.params.get("oauth_token") != null) {
			oauth.put("oauth_token", request.params.get("oauth_token"));
		} else if (!signed(request, oauth)) {
			return error(401, "1001", "unsigned request");
		}
		if (path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			requestTokens.put(token, new String[] {UUID.randomUUID().toString(), oauth.get("oauth_callback"), null});
			return form("oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token)[0] + "&oauth_callback_confirmed=true");
		}
		if (path.equals("/oauth/access_token")) {
			String[] grant = requestTokens.remove(oauth.get("oauth_token"));
			if (grant == null || grant[2] == null || !grant[2].equals(oauth.get("oauth_verifier"))) {
				return form("error=1013&message=invalid+verifier");
			}
			String access = issue("standin");
			secrets.put(access, UUID.randomUUID().toString());
			return form("oauth_token=" + access + "&oauth_token_secret=" + secrets.get(access));
		}
		String user = userOf(oauth.get("oauth_token"));
		if (user == null) {
			return error(401, "207", "unauthorized access token");
		}
		if (path.equals("/yws/open/user/get.json")) {
			return json(new JSONObject().put("user", user).put("id", user).put("register_time", 1300000000000L)
					.put("default_notebook", "/standin-notebook").put("total_size", 1073741824L).put("used_size", notes.size()));
		}
		if (path.equals("/yws/open/note/create.json") && request.method.equals("POST")) {
			if (request.params.get("content") == null) {
				return error(400, "1007", "content is required");
			}
			Map<String, String> note = new HashMap<>(request.params);
			note.put("path", "/standin-notebook/" + (notes.size() + 1));
			notes.add(note);
			return json(new JSONObject().put("path", note.get("path")));
		}
		if (path.equals("/yws/open/resource/upload.json") && request.method.equals("POST")) {
			byte[] file = request.files.get("file");
			if (file == null) {
				return error(400, "1007", "file is required");
			}
			String url = "https://sandbox.note.youdao.com/yws/open/resource/download/" + (resources.size() + 1);
			resources.put(url, file);
			return json(new JSONObject().put("url", url).put("src", url));
		}
		return error(404, "1002", "no such api");
	}

	/** Whether the signature is the HMAC-SHA1 of the request's base string, and its nonce new. */
	private boolean signed(StandIn.Request request, Map<String, String> oauth) throws Exception {
		String token = oauth.get("oauth_token");
		String tokenSecret = requestTokens.containsKey(token) ? requestTokens.get(token)[0] : secrets.getOrDefault(token, "");
		String appSecret = apps.get(oauth.get("oauth_consumer_key"));
		if (appSecret == null || !nonces.add(oauth.get("oauth_consumer_key") + token + oauth.get("oauth_timestamp") + oauth.get("oauth_nonce"))) {
			return false;
		}
		StringBuilder params = new StringBuilder();
		// Only the Authorization header's parameters go into the base string here; OAuth 1 also
		// signs the query and form parameters, so a request that has some and is signed that way
		// fails this check.
		for (Map.Entry<String, String> param : new TreeMap<>(oauth).entrySet()) {
			if (!param.getKey().equals("oauth_signature")) {
				params.append(params.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
			}
		}
		String base = request.method + "&" + encode("https://sandbox.note.youdao.com" + request.path) + "&" + encode(params.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(appSecret) + "&" + encode(tokenSecret)).getBytes("utf-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("utf-8"))).equals(oauth.get("oauth_signature"));
	}

	private static String encode(String text) throws Exception {
		return URLEncoder.encode(text, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static StandIn.Response error(int status, String code, String message) throws Exception {
		return new StandIn.Response(status, new JSONObject().put("error", code).put("message", message).toString());
	}
}
