/*
 * Stand-in for Youdao Note's sandbox (sandbox.note.youdao.com), in memory: OAuth 1 sign-in (request
 * token, the authorize page that consents at once, access token, all signed in the Authorization
 * header) or OAuth 2 sign-in (code, then token), the user, and the notes and resources uploaded
 * with the access token, in a signed header or, with OAuth 2, as the oauth_token parameter.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class YoudaoService extends StandIn.Service {
	public final List<Map<String, String>> notes = new ArrayList<>();
	public final Map<String, byte[]> resources = new HashMap<>();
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
		} else if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_signature") == null) {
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
			return form("oauth_token=" + issue("standin") + "&oauth_token_secret=" + UUID.randomUUID());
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

	private static StandIn.Response error(int status, String code, String message) throws Exception {
		return new StandIn.Response(status, new JSONObject().put("error", code).put("message", message).toString());
	}
}
