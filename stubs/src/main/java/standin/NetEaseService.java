/*
 * Stand-in for NetEase's microblog service (api.t.163.com), in memory: the sign-in page hands the
 * token back in the redirect, uploaded images get a short link, and the statuses posted with the
 * token are kept and answered with the user who signed in.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetEaseService extends StandIn.Service {
	public final List<JSONObject> statuses = new ArrayList<>();
	/** The uploaded images' bytes, under their short link. */
	public final Map<String, byte[]> images = new HashMap<>();
	private final JSONObject user = new JSONObject();

	public NetEaseService() {
		try {
			user.put("id", "4000001").put("name", "standin").put("screen_name", "standin")
					.put("profile_image_url", "http://mimg.126.net/p/butter/4000001.jpg").put("verified", true)
					.put("gender", 1).put("description", "the user who signs in").put("followers_count", 7)
					.put("friends_count", 2).put("created_at", "Tue Mar 01 10:00:00 +0800 2011");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/oauth2/authorize")) {
			return grantToken(request, "4000001", "&refresh_token=" + issue("refresh"));
		}
		if (userOf(request.header("Authorization")) == null) {
			return error(401, "invalid_token", request);
		}
		user.put("statuses_count", statuses.size());
		if (path.equals("/account/verify_credentials.json")) {
			return json(user);
		}
		if (path.equals("/users/show.json")) {
			return user.getString("screen_name").equals(request.params.get("screen_name"))
					? json(user) : error(404, "user_not_exist", request);
		}
		if (path.equals("/statuses/update.json") && request.method.equals("POST")) {
			String status = request.params.get("status");
			if (status == null || status.isEmpty()) {
				return error(400, "status_empty", request);
			}
			JSONObject posted = new JSONObject().put("id", String.valueOf(statuses.size() + 1)).put("text", status)
					.put("user", new JSONObject(user.toString()));
			statuses.add(posted);
			return json(posted);
		}
		if (path.equals("/statuses/upload.json") && request.method.equals("POST")) {
			byte[] pic = request.files.get("pic");
			if (pic == null) {
				return error(400, "pic_required", request);
			}
			String link = "http://126.fm/img" + (images.size() + 1);
			images.put(link, pic);
			return json(new JSONObject().put("upload_image_url", link));
		}
		return error(404, "api_not_found", request);
	}

	private static StandIn.Response error(int code, String message, StandIn.Request request) throws Exception {
		return new StandIn.Response(code, new JSONObject().put("error_code", code).put("error", message)
				.put("request", request.path).toString());
	}
}
