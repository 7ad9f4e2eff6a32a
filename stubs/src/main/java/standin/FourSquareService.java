/*
 * Stand-in for Foursquare's web service (foursquare.com sign-in and api.foursquare.com), in memory:
 * the sign-in page hands the token back in the redirect, and the venues, check-ins and photos
 * posted with it are kept and answered in the service's meta/response form; the user has two friends.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FourSquareService extends StandIn.Service {
	public final List<JSONObject> venues = new ArrayList<>();
	public final List<JSONObject> checkins = new ArrayList<>();
	/** The photos' bytes, under the id of the check-in they were added to. */
	public final Map<String, byte[]> photos = new HashMap<>();
	private final JSONObject user = new JSONObject();
	private final JSONArray friends = new JSONArray();

	public FourSquareService() {
		try {
			user.put("id", "2000001").put("firstName", "Stand-in").put("gender", "female")
					.put("photo", new JSONObject().put("prefix", "https://irs.4sqi.net/img/user/").put("suffix", "/2000001.jpg"))
					.put("following", new JSONObject().put("count", 3)).put("friends", new JSONObject().put("count", 5));
			friends.put(new JSONObject().put("id", "2000002").put("firstName", "First").put("gender", "male"));
			friends.put(new JSONObject().put("id", "2000003").put("firstName", "Second").put("gender", "female"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/oauth2/authenticate")) {
			return grantToken(request, "2000001", "");
		}
		if (userOf(request.params.get("oauth_token")) == null) {
			return error(401, "invalid_auth", "OAuth token invalid or revoked.");
		}
		if (path.equals("/v2/users/" + user.getString("id") + "/friends") || path.equals("/v2/users/self/friends")) {
			JSONArray items = page(friends, Integer.parseInt(request.params.getOrDefault("offset", "0")),
					Integer.parseInt(request.params.getOrDefault("limit", "20")));
			return ok("friends", new JSONObject().put("count", friends.length()).put("items", items));
		}
		if (path.startsWith("/v2/users/")) {
			String id = path.substring("/v2/users/".length());
			if (!id.equals("self") && !id.equals(user.getString("id"))) {
				return error(400, "param_error", "Must provide a valid user ID or 'self.'");
			}
			user.put("checkins", new JSONObject().put("count", checkins.size()));
			return ok("user", user);
		}
		String ll = request.params.get("ll");
		// Foursquare accepts this and the other add calls only by POST; the request method is not
		// checked here.
		if (path.equals("/v2/venues/add")) {
			String name = request.params.get("name");
			if (name == null || name.isEmpty() || ll == null) {
				return error(400, "param_error", "Must provide parameters name and ll");
			}
			JSONObject venue = new JSONObject().put("id", "v" + (venues.size() + 1)).put("name", name).put("ll", ll)
					.put("description", request.params.get("description"));
			venues.add(venue);
			return ok("venue", venue);
		}
		if (path.equals("/v2/venues/search")) {
			JSONArray found = new JSONArray();
			for (JSONObject venue : venues) {
				// A venue is found here only when its ll string equals the one asked for;
				// Foursquare's search returns the venues near the given point.
				if (venue.getString("ll").equals(ll)) {
					found.put(venue);
				}
			}
			return ok("venues", found);
		}
		if (path.equals("/v2/checkins/add")) {
			JSONObject venue = find(venues, request.params.get("venueId"));
			if (venue == null) {
				return error(400, "param_error", "Value " + request.params.get("venueId") + " is invalid for venue id");
			}
			JSONObject checkin = new JSONObject().put("id", "c" + (checkins.size() + 1))
					.put("shout", request.params.get("shout")).put("venue", venue).put("user", user);
			checkins.add(checkin);
			return ok("checkin", checkin);
		}
		if (path.equals("/v2/photos/add")) {
			String checkinId = request.params.get("checkinId");
			byte[] file = request.files.get("file");
			if (find(checkins, checkinId) == null || file == null) {
				return error(400, "param_error", "Must provide a valid checkinId and a photo file");
			}
			photos.put(checkinId, file);
			return ok("photo", new JSONObject().put("id", "p" + photos.size())
					.put("url", "https://irs.4sqi.net/img/general/" + checkinId + ".jpg"));
		}
		return error(404, "endpoint_error", "Endpoint not found");
	}

	private static JSONObject find(List<JSONObject> list, String id) throws Exception {
		for (JSONObject item : list) {
			if (item.getString("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static StandIn.Response ok(String name, Object value) throws Exception {
		return json(new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put(name, value)));
	}

	private static StandIn.Response error(int code, String type, String detail) throws Exception {
		return new StandIn.Response(code, new JSONObject().put("meta", new JSONObject().put("code", code)
				.put("errorType", type).put("errorDetail", detail)).put("response", new JSONObject()).toString());
	}
}
