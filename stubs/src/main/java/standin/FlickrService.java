/*
 * Stand-in for Flickr's OAuth 1 sign-in (www.flickr.com/services/oauth), in memory: a signed
 * request gets a request token, the authorize page approves it at once and redirects to the
 * callback with a verifier, and the verified request token is exchanged for an access token.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FlickrService extends StandIn.Service {
	/** A request token's callback and, after approval, verifier. */
	private final Map<String, String[]> requestTokens = new HashMap<>();

	@Override
	protected StandIn.Response handle(StandIn.Request request) throws Exception {
		String path = request.path;
		Map<String, String> oauth = oauthParams(request.header("Authorization"));
		if (path.equals("/services/oauth/authorize")) {
			String token = request.params.get("oauth_token");
			String[] grant = requestTokens.get(token);
			if (grant == null) {
				return new StandIn.Response(400, "oauth_problem=token_rejected");
			}
			grant[1] = UUID.randomUUID().toString();
			return StandIn.Response.redirect(grant[0] + "?oauth_token=" + token + "&oauth_verifier=" + grant[1]);
		}
		// This only checks that a key and a signature are present, whereas Flickr also verifies
		// the signature.
		if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_signature") == null) {
			return new StandIn.Response(401, "oauth_problem=parameter_absent");
		}
		if (path.equals("/services/oauth/request_token")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			requestTokens.put(token, new String[] {request.params.get("oauth_callback"), null});
			return form("oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID());
		}
		if (path.equals("/services/oauth/access_token")) {
			String[] grant = requestTokens.remove(String.valueOf(oauth.get("oauth_token")));
			if (grant == null || grant[1] == null || !grant[1].equals(request.params.get("oauth_verifier"))) {
				return new StandIn.Response(401, "oauth_problem=token_rejected");
			}
			return form("fullname=Stand-in%20User&oauth_token=" + issue("72157000@N01") + "&oauth_token_secret="
					+ UUID.randomUUID() + "&user_nsid=72157000%40N01&username=standin");
		}
		return new StandIn.Response(404, "oauth_problem=unknown_path");
	}
}
