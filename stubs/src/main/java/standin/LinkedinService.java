/*
 * Stand-in for LinkedIn's OAuth 2 sign-in (www.linkedin.com/uas/oauth2), in memory: the
 * authorization page consents at once and redirects with a code and the app's state, and the code
 * is exchanged for an access token.
 */
package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LinkedinService extends StandIn.Service {
	/** The client id and redirect URI that each code was issued for. */
	private final Map<String, String> codes = new HashMap<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String client = request.params.get("client_id");
		String redirect = request.params.get("redirect_uri");
		if (request.path.equals("/uas/oauth2/authorization")) {
			String code = UUID.randomUUID().toString();
			codes.put(code, client + " " + redirect);
			return StandIn.Response.redirect(redirect + "?code=" + code + "&state=" + request.params.get("state"));
		}
		if (request.path.equals("/uas/oauth2/accessToken")) {
			if (!(client + " " + redirect).equals(codes.remove(String.valueOf(request.params.get("code"))))) {
				return new StandIn.Response(400, new JSONObject().put("error", "invalid_request")
						.put("error_description", "the authorization code is invalid").toString());
			}
			return json(new JSONObject().put("access_token", issue("standin")).put("expires_in", 5183999));
		}
		return new StandIn.Response(404, new JSONObject().put("error", "not_found").toString());
	}
}
