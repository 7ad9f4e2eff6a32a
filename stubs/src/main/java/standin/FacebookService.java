/*
 * Stand-in for Facebook's sign-in dialog (www.facebook.com) and the Graph API calls of Messenger
 * (graph.facebook.com), in memory: the dialog hands the token back in the redirect, the user and
 * two friends are answered, and the messages sent are kept per chat address.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookService extends StandIn.Service {
	private static final String USER_ID = "100001";
	public final Map<String, List<String>> messages = new HashMap<>();
	private final JSONObject user = new JSONObject();
	private final JSONArray friends = new JSONArray();

	public FacebookService() {
		try {
			user.put("id", USER_ID).put("name", "Stand-in User").put("gender", "female").put("birthday", "03/05/1990")
					.put("link", "https://www.facebook.com/standin").put("verified", true)
					.put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.com/" + USER_ID + "/picture")))
					.put("work", new JSONArray().put(new JSONObject().put("employer", new JSONObject().put("name", "Stand-in Co"))
							.put("start_date", "2012-04").put("end_date", "2014-06")));
			friends.put(new JSONObject().put("id", "100002").put("name", "First Friend"));
			friends.put(new JSONObject().put("id", "100003").put("name", "Second Friend"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/dialog/oauth")) {
			return grantToken(request, USER_ID, "");
		}
		if (userOf(request.params.get("access_token")) == null) {
			return error(190, "Invalid OAuth access token.");
		}
		if (path.equals("/me") || path.equals("/" + USER_ID)) {
			return json(user);
		}
		if (path.equals("/me/friends")) {
			// Both offset and limit must be sent here, or parsing fails; the Graph API lets either
			// be left out.
			JSONArray page = page(friends, Integer.parseInt(request.params.get("offset")), Integer.parseInt(request.params.get("limit")));
			return json(new JSONObject().put("data", page).put("summary", new JSONObject().put("total_count", friends.length())));
		}
		if (path.equals("/me/messages") && request.method.equals("POST")) {
			String to = String.valueOf(request.params.get("to"));
			if (!to.matches("-?\\d+@chat\\.facebook\\.com")) {
				return error(100, "Invalid chat address: " + to);
			}
			messages.computeIfAbsent(to, address -> new ArrayList<>()).add(request.params.get("message"));
			return json(new JSONObject().put("id", "m" + messages.get(to).size()).put("to", to));
		}
		return error(803, "Unknown path components: " + path);
	}

	private static StandIn.Response error(int code, String message) throws Exception {
		return new StandIn.Response(400, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
	}
}
