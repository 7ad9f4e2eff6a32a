/*
 * Stand-in for Sohu Suishenkan's bookmark service (api.sohu.com), in memory: the sign-in page
 * hands the token and the user's open id back in the redirect, and the bookmarks added with the
 * token are kept. Replies carry the service's status codes (30000 user, 60000 bookmark added); a
 * URL arrives URL-encoded, as the service expects it.
 */
package standin;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SohuSuishenkanService extends StandIn.Service {
	public final List<JSONObject> bookmarks = new ArrayList<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/oauth2/authorize")) {
			// Any client and redirect are accepted, and every sign-in gives user 6000001, where
			// the real service signs in whoever consents.
			return grantToken(request, "6000001", "&open_id=6000001");
		}
		String openId = userOf(request.params.get("access_token"));
		if (openId == null) {
			return json(status(40001, "invalid access_token"));
		}
		if (path.equals("/rest/i/prv/1/user/get-basic-info")) {
			return json(status(30000, "ok").put("data", new JSONObject().put("open_id", openId).put("nick", "Stand-in User")
					.put("icon", "http://img.sohu.com/icon/" + openId + ".jpg").put("home_url", "http://kan.sohu.com/u/" + openId)));
		}
		if (path.equals("/rest/k/prv/1/bookmark/add") && request.method.equals("POST")) {
			String url = URLDecoder.decode(String.valueOf(request.params.get("url")), "utf-8");
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				return json(status(60001, "invalid url"));
			}
			JSONObject bookmark = new JSONObject().put("id", String.valueOf(bookmarks.size() + 1)).put("url", url)
					.put("title", request.params.get("title")).put("open_id", openId);
			bookmarks.add(bookmark);
			return json(status(60000, "ok").put("id", bookmark.get("id")));
		}
		return json(status(40004, "no such api"));
	}

	private static JSONObject status(int status, String msg) throws Exception {
		return new JSONObject().put("status", status).put("msg", msg);
	}
}
