/*
 * Stand-in for Douban's web service (www.douban.com sign-in and api.douban.com), in memory: the
 * authorize page consents at once and redirects with a code, the code is exchanged for a token,
 * and statuses posted with a token are kept and answered, with the user who signed in.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DoubanService extends StandIn.Service {
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, String[]> codes = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	/** The statuses posted, in order; an image's bytes are kept under the status id. */
	public final List<JSONObject> statuses = new ArrayList<>();
	public final Map<String, byte[]> images = new HashMap<>();

	public DoubanService() {
		JSONObject user = new JSONObject();
		try {
			user.put("id", "1000001").put("uid", "standin").put("name", "Stand-in User")
					.put("alt", "https://www.douban.com/people/standin/")
					.put("avatar", "https://img.douban.com/icon/u1000001.jpg")
					.put("large_avatar", "https://img.douban.com/icon/ul1000001.jpg")
					.put("desc", "the user who signs in").put("created", "2010-05-01 10:00:00");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		users.put("1000001", user);
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/service/auth2/auth")) {
			String redirect = request.params.get("redirect_uri");
			if (!"code".equals(request.params.get("response_type"))) {
				return StandIn.Response.redirect(redirect + "?error=unsupported_response_type");
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, new String[] {request.params.get("client_id"), redirect, "1000001"});
			return StandIn.Response.redirect(redirect + "?code=" + code);
		}
		if (path.equals("/service/auth2/token")) {
			String[] grant = codes.remove(String.valueOf(request.params.get("code")));
			if (grant == null || !grant[0].equals(request.params.get("client_id"))
					|| !grant[1].equals(request.params.get("redirect_uri"))) {
				return error(400, 105, "invalid_authorization_code", request);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, grant[2]);
			return json(new JSONObject().put("access_token", token).put("expires_in", 604800)
					.put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
					.put("douban_user_id", grant[2]));
		}
		String auth = String.valueOf(request.header("Authorization"));
		String userId = tokens.get(auth.replaceFirst("^Bearer ", ""));
		if (userId == null) {
			return error(401, 103, "invalid_access_token", request);
		}
		if (path.startsWith("/v2/user/") && request.method.equals("GET")) {
			String id = path.substring("/v2/user/".length());
			JSONObject user = users.get(id.equals("~me") ? userId : id);
			return user == null ? error(404, 1000, "user_not_found", request) : json(user);
		}
		if (path.equals("/shuo/v2/statuses/") && request.method.equals("POST")) {
			String text = request.params.get("text");
			if (text == null || text.isEmpty()) {
				return error(400, 1001, "text_required", request);
			}
			String id = String.valueOf(statuses.size() + 1);
			JSONObject status = new JSONObject().put("id", id).put("text", text)
					.put("source", request.params.get("source")).put("user", users.get(userId));
			JSONArray attachments = new JSONArray();
			byte[] image = request.files.get("image");
			if (image != null) {
				images.put(id, image);
				attachments.put(new JSONObject().put("media", new JSONArray().put(new JSONObject()
						.put("type", "image").put("src", "https://img.douban.com/view/status/" + id + ".jpg")
						.put("size", image.length))));
			}
			status.put("attachments", attachments);
			statuses.add(status);
			return json(status);
		}
		if (path.startsWith("/shuo/v2/statuses/") && request.method.equals("GET")) {
			String id = path.substring("/shuo/v2/statuses/".length());
			for (JSONObject status : statuses) {
				if (status.getString("id").equals(id)) {
					return json(status);
				}
			}
			return error(404, 1002, "status_not_found", request);
		}
		return error(404, 1003, "uri_not_found", request);
	}

	private static StandIn.Response json(JSONObject body) {
		return new StandIn.Response(200, body.toString());
	}

	private static StandIn.Response error(int status, int code, String msg, StandIn.Request request) throws Exception {
		return new StandIn.Response(status, new JSONObject().put("code", code).put("msg", msg)
				.put("request", request.method + " " + request.path).toString());
	}
}
