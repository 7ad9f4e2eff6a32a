/*
 * Stand-in for KaiXin's web service (api.kaixin001.com), in memory: the sign-in page hands the
 * token back in the redirect, and the records posted with it, pictures included, are kept and
 * answered with the user who signed in, who has two friends.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KaiXinService extends StandIn.Service {
	public final List<JSONObject> records = new ArrayList<>();
	/** The pictures' bytes, under the id of their record. */
	public final Map<String, byte[]> pictures = new HashMap<>();
	private final JSONObject user = new JSONObject();
	private final JSONArray friends = new JSONArray();

	public KaiXinService() {
		try {
			user.put("uid", 3000001).put("name", "Stand-in User").put("gender", 1)
					.put("logo120", "http://pic.kaixin001.com/logo/3000001_120.jpg").put("intro", "the user who signs in")
					.put("birthday", "1985年3月12日")
					.put("education", new JSONArray().put(new JSONObject().put("school", "Stand-in School").put("class", "3").put("year", 2003)))
					.put("career", new JSONArray().put(new JSONObject().put("company", "Stand-in Co").put("dept", "Research")
							.put("beginyear", 2010).put("beginmonth", "05").put("endyear", 2012).put("endmonth", "06")));
			friends.put(new JSONObject().put("uid", 3000002).put("name", "First Friend").put("birthday", "1990年1月2日"));
			friends.put(new JSONObject().put("uid", 3000003).put("name", "Second Friend").put("birthday", ""));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/oauth2/authorize")) {
			return grantToken(request, "3000001", "&refresh_token=" + issue("refresh") + "&scope=basic");
		}
		if (userOf(request.params.get("access_token")) == null) {
			return error(401, "invalid access_token", request);
		}
		if (path.equals("/users/me.json")) {
			return json(user);
		}
		if (path.equals("/users/show.json")) {
			JSONArray users = new JSONArray();
			// Only the signed-in user's uid is answered. Any other uid in the comma list is
			// dropped rather than looked up, so asking for a friend's profile gives an empty users
			// array.
			for (String uid : String.valueOf(request.params.get("uids")).split(",")) {
				if (uid.equals(user.getString("uid"))) {
					users.put(user);
				}
			}
			return json(new JSONObject().put("users", users));
		}
		if (path.equals("/friends/me.json")) {
			JSONArray page = page(friends, Integer.parseInt(request.params.getOrDefault("start", "0")),
					Integer.parseInt(request.params.getOrDefault("num", "20")));
			return json(new JSONObject().put("users", page).put("total", friends.length()));
		}
		if (path.equals("/records/add.json") && request.method.equals("POST")) {
			String content = request.params.get("content");
			if (content == null || content.isEmpty()) {
				return error(400, "content is empty", request);
			}
			String rid = String.valueOf(records.size() + 1);
			JSONArray pics = new JSONArray();
			byte[] pic = request.files.get("pic");
			if (pic != null) {
				pictures.put(rid, pic);
				pics.put(new JSONObject().put("src", "http://pic.kaixin001.com/record/" + rid + ".jpg"));
			} else if (request.params.get("picurl") != null) {
				pics.put(new JSONObject().put("src", request.params.get("picurl")));
			}
			records.add(new JSONObject().put("rid", rid).put("uid", user.get("uid"))
					.put("main", new JSONObject().put("content", content).put("pics", pics)));
			return json(new JSONObject().put("rid", rid));
		}
		if (path.equals("/records/me.json")) {
			JSONArray data = new JSONArray();
			int num = Integer.parseInt(request.params.getOrDefault("num", "20"));
			for (int i = records.size() - 1; i >= 0 && data.length() < num; i--) {
				data.put(records.get(i));
			}
			return json(new JSONObject().put("data", data).put("total", records.size()));
		}
		return error(404, "no such api", request);
	}

	private static StandIn.Response error(int code, String message, StandIn.Request request) throws Exception {
		return new StandIn.Response(code, new JSONObject().put("error_code", code).put("error", message)
				.put("request", request.path).toString());
	}
}
