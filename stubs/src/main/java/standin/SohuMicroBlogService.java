/*
 * Stand-in for Sohu's microblog service (api.t.sohu.com), in memory: the sign-in page hands the
 * token back in the redirect, and the statuses posted with it, images included, are kept and
 * answered with the user who signed in. A status arrives URL-encoded, as the service expects it.
 */
package standin;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SohuMicroBlogService extends StandIn.Service {
	public final List<JSONObject> statuses = new ArrayList<>();
	/** The images' bytes, under the id of their status. */
	public final Map<String, byte[]> images = new HashMap<>();
	private final JSONObject user = new JSONObject();

	public SohuMicroBlogService() {
		try {
			user.put("id", "5000001").put("screen_name", "Stand-in User")
					.put("profile_image_url", "http://s5.cr.itc.cn/mblog/icon/5000001.jpg").put("verified", false)
					.put("gender", "0").put("url", "http://t.sohu.com/u/5000001").put("description", "the user who signs in")
					.put("followers_count", 4).put("friends_count", 6).put("created_at", "Wed Jun 01 09:30:00 +0800 2011");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/oauth2/authorize")) {
			return grantToken(request, "5000001", "&refresh_token=" + issue("refresh"));
		}
		if (userOf(request.header("Authorization")) == null) {
			return error(401, "invalid access token", request);
		}
		user.put("statuses_count", statuses.size());
		if (path.equals("/users/show.json")) {
			return json(user);
		}
		if (path.startsWith("/users/show/")) {
			return path.equals("/users/show/" + user.getString("id") + ".json") ? json(user) : error(404, "user not found", request);
		}
		boolean upload = path.equals("/statuses/upload.json");
		if ((upload || path.equals("/statuses/update.json")) && request.method.equals("POST")) {
			String status = request.params.get("status");
			if (status == null || status.isEmpty()) {
				return error(400, "status is empty", request);
			}
			String id = String.valueOf(statuses.size() + 1);
			JSONObject posted = new JSONObject().put("id", id).put("text", URLDecoder.decode(status, "utf-8"))
					.put("user", new JSONObject(user.toString()));
			if (upload) {
				byte[] pic = request.files.get("pic");
				if (pic == null) {
					return error(400, "pic is required", request);
				}
				images.put(id, pic);
				posted.put("original_pic", "http://s5.cr.itc.cn/mblog/pic/" + id + ".jpg");
			}
			statuses.add(posted);
			return json(posted);
		}
		return error(404, "no such api", request);
	}

	private static StandIn.Response error(int code, String message, StandIn.Request request) throws Exception {
		return new StandIn.Response(code, new JSONObject().put("code", code).put("error", message)
				.put("request", request.path).toString());
	}
}
