/*
 * Stand-in for Instapaper's web service (www.instapaper.com), in memory: xAuth gives the user
 * standin (password "secret") an access token for OAuth 1 signed requests from a consumer; the
 * bookmarks added with it are kept and listed, and the account is answered in the service's list
 * form.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InstapaperService extends StandIn.Service {
	public final List<JSONObject> bookmarks = new ArrayList<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		Map<String, String> oauth = oauthParams(request.header("Authorization"));
		// Only the presence of a consumer key and a signature is checked; Instapaper verifies the
		// OAuth signature itself.
		if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_consumer_key").isEmpty()
				|| oauth.get("oauth_signature") == null) {
			return error(403, 1040, "Invalid or missing consumer key.");
		}
		if (path.equals("/api/1/oauth/access_token")) {
			if (!"client_auth".equals(request.params.get("x_auth_mode")) || !"standin".equals(request.params.get("x_auth_username"))
					|| !"secret".equals(request.params.get("x_auth_password"))) {
				return error(401, 401, "Invalid xAuth credentials.");
			}
			return form("oauth_token=" + issue("54321") + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", ""));
		}
		String user = userOf(oauth.get("oauth_token"));
		if (user == null) {
			return error(403, 403, "Not logged in");
		}
		if (path.equals("/api/1/account/verify_credentials")) {
			return json(new JSONArray().put(new JSONObject().put("type", "user").put("user_id", Long.parseLong(user)).put("username", "standin")));
		}
		if (path.equals("/api/1/bookmarks/add")) {
			String url = request.params.get("url");
			if (url == null || !url.matches("https?://.+")) {
				return error(400, 1240, "Invalid URL specified");
			}
			JSONObject bookmark = new JSONObject().put("type", "bookmark").put("bookmark_id", bookmarks.size() + 1).put("url", url)
					.put("title", request.params.get("title")).put("description", request.params.get("description"));
			bookmarks.add(bookmark);
			return json(new JSONArray().put(bookmark));
		}
		if (path.equals("/api/1/bookmarks/list")) {
			return json(new JSONArray().put(new JSONObject().put("type", "user").put("user_id", Long.parseLong(user))).put(new JSONArray(bookmarks)));
		}
		return error(404, 1500, "Not found");
	}

	private static StandIn.Response error(int status, int code, String message) throws Exception {
		return new StandIn.Response(status, new JSONObject().put("error_code", code).put("message", message).toString());
	}
}
