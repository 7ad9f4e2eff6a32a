/*
 * Stand-in for Dropbox's web service (www.dropbox.com, api.dropbox.com, api-content.dropbox.com),
 * in memory: the authorize page approves at once and redirects with a code and the app's state, the
 * code is exchanged for a bearer token, the account is answered for a token, and the files put with
 * a token are kept by their path.
 */
package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class DropboxService extends StandIn.Service {
	public final Map<String, byte[]> files = new HashMap<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		String client = request.params.get("client_id");
		if (path.equals("/1/oauth2/authorize")) {
			String redirect = request.params.get("redirect_uri");
			if (client == null || client.isEmpty() || client.equals("null")) {
				return StandIn.Response.redirect(redirect + "?error=invalid_client");
			}
			return StandIn.Response.redirect(redirect + "?code=" + issueCode(client, redirect) + "&state=" + request.params.get("state"));
		}
		if (path.equals("/1/oauth2/token") && request.method.equals("POST")) {
			if (!redeemCode(request.params.get("code"), client, request.params.get("redirect_uri"))) {
				return new StandIn.Response(400, new JSONObject().put("code", 400).put("msg", "invalid_grant")
						.put("request", path).toString());
			}
			return json(new JSONObject().put("access_token", issue("7000001")).put("token_type", "bearer").put("uid", "7000001"));
		}
		String user = userOf(request.params.get("access_token"));
		if (user == null) {
			return new StandIn.Response(401, new JSONObject().put("error", "invalid access token").toString());
		}
		if (path.equals("/1/account/info")) {
			return json(new JSONObject().put("uid", Long.parseLong(user)).put("display_name", "Stand-in User")
					.put("email", "standin@example.com"));
		}
		if (path.startsWith("/1/files_put/auto/") && request.files.containsKey("file")) {
			String file = path.substring("/1/files_put/auto".length());
			byte[] bytes = request.files.get("file");
			files.put(file, bytes);
			// The rev is the count of files in hex, so overwriting a path can return a rev that
			// was already given; Dropbox gives each upload a new rev.
			return json(new JSONObject().put("path", file).put("bytes", bytes.length)
					.put("size", bytes.length + " bytes").put("rev", Integer.toHexString(files.size())));
		}
		return new StandIn.Response(404, new JSONObject().put("error", "Not found").toString());
	}
}
