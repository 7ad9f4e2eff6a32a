/*
 * Stand-in for Douban's web service (www.douban.com sign-in and api.douban.com), in memory: the
 * authorize page consents at once and redirects with a code, the code is exchanged for a token,
 * and statuses posted with a token are kept and answered, with the user who signed in and the
 * users that the users follow; img.douban.com serves the statuses' images.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class DoubanService extends StandIn.Service {
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, String[]> codes = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	/** The statuses posted, in order; an image's bytes are kept under the status id. */
	public final List<JSONObject> statuses = new ArrayList<>();
	public final Map<String, byte[]> images = new HashMap<>();
	/** The ids of the users that each user follows. */
	private final Map<String, List<String>> follows = new HashMap<>();

	public DoubanService() {
		user("1000001", "standin", "Stand-in User", "the user who signs in", "1000002", "1000003");
		user("1000002", "friend", "Stand-in Friend", "a user who follows back", "1000001", "1000003");
		user("1000003", "writer", "Stand-in Writer", "a user whom both follow");
	}

	private void user(String id, String uid, String name, String desc, String... following) {
		try {
			users.put(id, new JSONObject().put("id", id).put("uid", uid).put("name", name)
					.put("alt", "https://www.douban.com/people/" + uid + "/")
					.put("avatar", "https://img.douban.com/icon/u" + id + ".jpg")
					.put("large_avatar", "https://img.douban.com/icon/ul" + id + ".jpg")
					.put("desc", desc).put("created", "2010-05-01 10:00:00"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		follows.put(id, Arrays.asList(following));
	}

	/** The users of these ids, as the shuo API lists them. */
	private JSONArray shuoUsers(List<String> ids) throws Exception {
		JSONArray list = new JSONArray();
		for (String id : ids) {
			JSONObject user = users.get(id);
			list.put(new JSONObject().put("id", id).put("uid", user.get("uid")).put("screen_name", user.get("name"))
					.put("url", user.get("alt")).put("large_avatar", user.get("large_avatar"))
					.put("small_avatar", user.get("avatar")).put("description", user.get("desc"))
					.put("created_at", user.get("created")));
		}
		return list;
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
			// Only the code, client_id and redirect_uri are checked; the client secret and
			// grant_type are ignored here, while Douban's token endpoint requires both.
			String[] grant = codes.remove(String.valueOf(request.params.get("code")));
			if (grant == null || !grant[0].equals(request.params.get("client_id"))
					|| !grant[1].equals(request.params.get("redirect_uri"))) {
				return error(400, 105, "invalid_authorization_code", request);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, grant[2]);
			// The tokens kept here never expire, although expires_in is sent, and the refresh
			// token is not kept, so it cannot be exchanged as it can with Douban.
			return json(new JSONObject().put("access_token", token).put("expires_in", 604800)
					.put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
					.put("douban_user_id", grant[2]));
		}
		byte[] served = path.startsWith("/view/status/") ? images.get(path.replaceAll("\\D", "")) : null;
		if (served != null) {
			return new StandIn.Response(200, served, "image/png");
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
		if (path.matches("/shuo/v2/users/[^/]+/(following|followers|follow_in_common)") && request.method.equals("GET")) {
			String[] friendships = path.split("/");
			String of = friendships[4];
			if (!follows.containsKey(of)) {
				return error(404, 1000, "user_not_found", request);
			}
			List<String> ids = new ArrayList<>();
			for (String id : new TreeSet<>(users.keySet())) {
				boolean listed = friendships[5].equals("followers") ? follows.get(id).contains(of)
						: follows.get(of).contains(id) && (friendships[5].equals("following") || follows.get(userId).contains(id));
				if (listed) {
					ids.add(id);
				}
			}
			return new StandIn.Response(200, shuoUsers(ids).toString());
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
