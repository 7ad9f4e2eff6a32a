/*
 * Stand-in for Renren's web service (graph.renren.com sign-in and session keys, api.renren.com), in
 * memory: the sign-in page hands the token back in the redirect, the token is exchanged for a
 * session, and the photos, feeds, statuses and shared links posted with it are kept and answered
 * with the user who signed in, who has two friends. It also issues the token that the Renren app's account hands over (standin.RenrenApp).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RenrenService extends StandIn.Service {
	public final List<JSONObject> feeds = new ArrayList<>();
	/** The statuses and shared links, each with its "type". */
	public final List<JSONObject> shares = new ArrayList<>();
	private final JSONArray friends = new JSONArray();
	/** The uploaded photos' bytes, under their id. */
	public final Map<String, byte[]> photos = new HashMap<>();
	private final JSONObject user = new JSONObject();

	public RenrenService() {
		try {
			user.put("id", 7000001).put("name", "Stand-in User").put("star", 1)
					.put("avatar", new JSONArray().put(new JSONObject().put("size", "LARGE").put("url", "http://hdn.xnimg.cn/photos/7000001_large.jpg")))
					.put("basicInformation", new JSONObject().put("sex", "FEMALE").put("birthday", "1990-03-05"))
					.put("education", new JSONArray().put(new JSONObject().put("name", "Stand-in University")
							.put("department", "Physics").put("educationBackground", "COLLEGE").put("year", "2008")))
					.put("work", new JSONArray().put(new JSONObject().put("name", "Stand-in Co").put("time", "2012")))
					.put("industry", new JSONObject().put("industryCategory", "IT")).put("job", new JSONObject().put("jobCategory", "Engineer"));
			friends.put(new JSONObject().put("id", 7000002).put("name", "First Friend").put("basicInformation", new JSONObject().put("sex", "MALE")));
			friends.put(new JSONObject().put("id", 7000003).put("name", "Second Friend").put("basicInformation", new JSONObject().put("sex", "FEMALE")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A token for the user of the Renren app's account: the user id ends it, after a '-'. */
	public synchronized String appToken(String userId) {
		String token = UUID.randomUUID().toString().replace("-", "") + "-" + userId;
		tokens.put(token, userId);
		return token;
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/oauth/v2/wap/authorize")) {
			return grantToken(request, user.getString("id"), "&scope=" + request.params.get("scope"));
		}
		if (path.equals("/renren_api/session_key")) {
			String token = request.params.get("oauth_token");
			String userId = userOf(token);
			if (userId == null) {
				return error(401, "invalid oauth_token");
			}
			return json(new JSONObject().put("oauth_token", token).put("user", new JSONObject().put("id", Long.parseLong(userId)))
					.put("renren_token", new JSONObject().put("expires_in", 2592000)
							.put("session_key", "session-" + token).put("session_secret", UUID.randomUUID().toString())));
		}
		if (userOf(request.header("Authorization")) == null) {
			return error(401, "invalid access token");
		}
		if (path.equals("/v2/user/get")) {
			return user.getString("id").equals(request.params.get("userId"))
					? json(new JSONObject().put("response", user)) : error(404, "no such user");
		}
		if (path.equals("/v2/photo/upload") && request.method.equals("POST")) {
			byte[] file = request.files.get("file");
			if (file == null) {
				return error(400, "file is required");
			}
			String id = String.valueOf(photos.size() + 1);
			photos.put(id, file);
			String url = "http://fmn.rrimg.com/photos/" + id;
			return json(new JSONObject().put("response", new JSONObject().put("id", Long.parseLong(id)).put("images", new JSONArray()
					.put(new JSONObject().put("size", "MAIN").put("url", url + "_main.jpg"))
					.put(new JSONObject().put("size", "LARGE").put("url", url + "_large.jpg")))));
		}
		if (path.equals("/v2/user/friend/list")) {
			if (!user.getString("id").equals(request.params.get("userId"))) {
				return error(404, "no such user");
			}
			int size = Integer.parseInt(request.params.get("pageSize"));
			JSONArray page = page(friends, (Integer.parseInt(request.params.get("pageNumber")) - 1) * size, size);
			return json(new JSONObject().put("response", page));
		}
		if ((path.equals("/v2/status/put") || path.equals("/v2/share/url/put")) && request.method.equals("POST")) {
			String required = path.equals("/v2/status/put") ? "content" : "url";
			if (request.params.get(required) == null || request.params.get(required).isEmpty()) {
				return error(400, required + " is required");
			}
			JSONObject share = new JSONObject(request.params).put("type", required).put("id", shares.size() + 1);
			shares.add(share);
			return json(new JSONObject().put("response", share));
		}
		if (path.equals("/v2/feed/put") && request.method.equals("POST")) {
			for (String required : new String[] {"title", "description", "targetUrl"}) {
				if (request.params.get(required) == null || request.params.get(required).isEmpty()) {
					return error(400, required + " is required");
				}
			}
			JSONObject feed = new JSONObject(request.params);
			feed.put("id", feeds.size() + 1);
			feeds.add(feed);
			return json(new JSONObject().put("response", feed.get("id")));
		}
		return error(404, "no such api");
	}

	private static StandIn.Response error(int code, String message) throws Exception {
		return new StandIn.Response(code, new JSONObject().put("error_code", code).put("error", message).toString());
	}
}
