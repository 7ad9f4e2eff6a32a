/*
 * Stand-in for Mingdao's web service (api.mingdao.com and its share page on www.mingdao.com), in
 * memory: the authorize page consents at once and redirects with a code, the code is exchanged for
 * a token, the signed-in user's detail is answered, and a share page visit posts the link, title
 * and picture as after the user's confirmation, then goes to /share/done with the post's id.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MingdaoService extends StandIn.Service {
	public final List<Map<String, String>> posts = new ArrayList<>();
	public final JSONObject user = new JSONObject();

	public MingdaoService() {
		try {
			user.put("id", "md-1001").put("name", "Stand-in User").put("birth", "1988-06-01").put("gender", 2)
					.put("avatar", "https://api.mingdao.com/avatar/md-1001.png").put("company", "Stand-in Co").put("department", "Research")
					.put("job", "Engineer").put("jobs", new JSONArray().put(new JSONObject().put("name", "Old Co").put("title", "Intern")
							.put("startDate", "2010-07").put("endDate", "2011-06")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		String appKey = request.params.get("app_key");
		if (path.equals("/oauth2/authorize")) {
			String redirect = request.params.get("redirect_uri");
			if (appKey == null || appKey.isEmpty() || appKey.equals("null")) {
				return StandIn.Response.redirect(redirect + "?error=invalid_client&error_code=10101");
			}
			return StandIn.Response.redirect(redirect + "?code=" + issueCode(appKey, redirect));
		}
		if (path.equals("/oauth2/access_token")) {
			if (!redeemCode(request.params.get("code"), appKey, request.params.get("redirect_uri"))) {
				return error("10102", "invalid code");
			}
			return json(new JSONObject().put("access_token", issue(user.getString("id"))).put("expires_in", 86400)
					.put("refresh_token", UUID.randomUUID().toString()));
		}
		if (path.equals("/share")) {
			String error = request.params.get("appkey") == null || request.params.get("url") == null ? "appkey and url are needed" : null;
			if (error == null) {
				posts.add(new HashMap<>(request.params));
			}
			return StandIn.Response.redirect("http://www.mingdao.com/share/done?" + (error == null ? "id=" + posts.size() : "error=" + error.replace(' ', '+')));
		}
		if (userOf(request.params.get("access_token")) == null) {
			return error("10105", "invalid access_token");
		}
		if (path.equals("/passport/detail") || (path.equals("/user/detail") && user.getString("id").equals(request.params.get("u_id")))) {
			return json(new JSONObject().put("user", user));
		}
		return error("10001", "no such user or api");
	}

	private static StandIn.Response error(String code, String message) throws Exception {
		return json(new JSONObject().put("error_code", code).put("error", message));
	}
}
