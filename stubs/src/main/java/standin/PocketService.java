/*
 * Stand-in for Pocket's web service (getpocket.com), in memory: a request token is issued to the
 * app's consumer key, the authorize page approves it at once and redirects, the approved request
 * token is exchanged for an access token and the user's name, and the items added with a token
 * are kept.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PocketService extends StandIn.Service {
	/** The consumer key of each request token; an approved token is marked with a leading "+". */
	private final Map<String, String> requestTokens = new HashMap<>();
	public final List<JSONObject> items = new ArrayList<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		String consumerKey = request.params.get("consumer_key");
		// Pocket also requires redirect_uri here; this stub ignores it.
		if (path.equals("/v3/oauth/request") && request.method.equals("POST")) {
			if (consumerKey == null || consumerKey.isEmpty() || consumerKey.equals("null")) {
				return new StandIn.Response(403, "Invalid consumer key.");
			}
			String code = UUID.randomUUID().toString();
			requestTokens.put(code, consumerKey);
			return form("code=" + code);
		}
		if (path.equals("/auth/authorize")) {
			String code = request.params.get("request_token");
			if (!requestTokens.containsKey(code)) {
				return new StandIn.Response(400, "Invalid request token.");
			}
			requestTokens.put(code, "+" + requestTokens.get(code));
			return StandIn.Response.redirect(request.params.get("redirect_uri"));
		}
		if (path.equals("/v3/oauth/authorize") && request.method.equals("POST")) {
			String code = request.params.get("code");
			if (!("+" + consumerKey).equals(requestTokens.get(code))) {
				return new StandIn.Response(403, "User rejected code.");
			}
			requestTokens.remove(code);
			return form("access_token=" + issue("standin") + "&username=standin");
		}
		if (path.equals("/v3/add") && request.method.equals("POST")) {
			// Pocket also requires consumer_key on an add; this stub checks only the token.
			String user = userOf(request.params.get("access_token"));
			String url = request.params.get("url");
			if (user == null) {
				return new StandIn.Response(401, new JSONObject().put("status", 0).put("error", "Invalid access token.").toString());
			}
			if (url == null || !url.matches("https?://.+")) {
				return new StandIn.Response(400, new JSONObject().put("status", 0).put("error", "Invalid URL.").toString());
			}
			JSONObject item = new JSONObject().put("item_id", String.valueOf(items.size() + 1)).put("normal_url", url)
					.put("title", request.params.get("title")).put("user", user)
					.put("tags", new JSONArray(String.valueOf(request.params.get("tags")).split(",")));
			items.add(item);
			return json(new JSONObject().put("item", item).put("status", 1));
		}
		return new StandIn.Response(404, "Not found.");
	}
}
