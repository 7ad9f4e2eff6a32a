/*
 * Stand-in for VK's web service (oauth.vk.com sign-in, api.vk.com methods, pu.vk.com photo
 * uploads), in memory: the sign-in page hands the token back in the redirect, a wall photo is
 * uploaded, saved with the upload's hash (to a community's album when a group_id names one) and
 * attached to a wall post, and the posts are kept; the user has two friends.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VkontakteService extends StandIn.Service {
	private static final String USER_ID = "9000001";
	public final List<JSONObject> posts = new ArrayList<>();
	/** The photos' bytes, uploaded under their upload id and saved under their photo id. */
	public final Map<String, byte[]> photos = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		if (path.equals("/authorize")) {
			return grantToken(request, USER_ID, "&user_id=" + USER_ID);
		}
		if (path.equals("/c1/upload.php")) {
			byte[] file = request.files.get("file1");
			if (file == null || userOf(request.params.get("access_token")) == null) {
				return json(new JSONObject().put("error", "no file or no token"));
			}
			String id = "u" + (uploads.size() + 1);
			uploads.put(id, file);
			return json(new JSONObject().put("server", 1).put("photo", new JSONArray().put(new JSONObject().put("photo", id)).toString())
					.put("hash", md5(file)));
		}
		String userId = userOf(request.params.get("access_token"));
		if (userId == null) {
			return error(5, "User authorization failed: invalid access_token");
		}
		if (path.equals("/method/users.get")) {
			JSONArray users = new JSONArray();
			if (USER_ID.equals(request.params.get("user_ids")) || request.params.get("user_ids") == null) {
				users.put(new JSONObject().put("id", Integer.parseInt(USER_ID)).put("first_name", "Stand-in").put("last_name", "User")
						.put("sex", 1).put("screen_name", "standin").put("photo_100", "https://vk.com/images/" + USER_ID + "_100.jpg"));
			}
			return json(new JSONObject().put("response", users));
		}
		if (path.equals("/method/friends.get")) {
			JSONArray friends = new JSONArray().put(new JSONObject().put("id", 9000002).put("first_name", "First"))
					.put(new JSONObject().put("id", 9000003).put("first_name", "Second"));
			// A missing offset or count makes parseInt throw here, so the connection closes with
			// no reply; VK treats both as optional.
			JSONArray items = page(friends, Integer.parseInt(request.params.get("offset")), Integer.parseInt(request.params.get("count")));
			return json(new JSONObject().put("response", new JSONObject().put("count", friends.length()).put("items", items)));
		}
		// A group_id names a community's wall, whose photos the community owns (a negative owner id).
		String group = request.params.get("group_id");
		String owner = group == null || group.isEmpty() ? userId : "-" + group;
		if (path.equals("/method/photos.getWallUploadServer")) {
			return json(new JSONObject().put("response", new JSONObject().put("user_id", Integer.parseInt(userId))
					.put("upload_url", "https://pu.vk.com/c1/upload.php?act=do_add&gid=" + group)));
		}
		if (path.equals("/method/photos.saveWallPhoto")) {
			String upload = new JSONArray(String.valueOf(request.params.get("photo"))).getJSONObject(0).getString("photo");
			byte[] file = uploads.remove(upload);
			if (file == null || !md5(file).equals(request.params.get("hash"))) {
				return error(100, "One of the parameters specified was missing or invalid: photo or hash");
			}
			int pid = photos.size() + 1;
			photos.put("photo" + owner + "_" + pid, file);
			return json(new JSONObject().put("response", new JSONArray().put(new JSONObject().put("pid", pid)
					.put("owner_id", Integer.parseInt(owner)).put("id", "photo" + owner + "_" + pid))));
		}
		if (path.equals("/method/wall.post")) {
			String message = request.params.get("message");
			String attachments = request.params.get("attachments");
			if ((message == null || message.isEmpty()) && attachments == null) {
				return error(100, "One of the parameters specified was missing or invalid: message is empty");
			}
			JSONObject post = new JSONObject(request.params);
			post.remove("access_token");
			post.put("post_id", posts.size() + 1);
			posts.add(post);
			return json(new JSONObject().put("response", new JSONObject().put("post_id", post.get("post_id"))));
		}
		return error(3, "Unknown method passed");
	}

	private static String md5(byte[] bytes) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(bytes));
	}

	private static StandIn.Response error(int code, String message) throws Exception {
		return json(new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)));
	}
}
