/*
 * Turns a host type name into an Evernote base URL and builds the OAuth URLs from it; the
 * request-token and access-token URLs share the same path.
 */
package cn.sharesdk.evernote;

public class EvernoteUrls {
	private final String baseUrl;

	public EvernoteUrls(String hostType) {
		if ("sandbox".equals(hostType)) {
			baseUrl = "https://sandbox.evernote.com";
		} else if ("product".equals(hostType)) {
			baseUrl = "https://www.evernote.com";
		} else if ("china".equals(hostType)) {
			baseUrl = "https://app.yinxiang.com";
		} else {
			// Any other host type, null included, leaves the base empty, so each URL is only its
			// path.
			baseUrl = "";
		}
	}

	public String getRequestTokenUrl() {
		return baseUrl + "/oauth";
	}

	public String getAccessTokenUrl() {
		return baseUrl + "/oauth";
	}

	public String getAuthorizeUrl(String oauthToken) {
		return baseUrl + "/OAuth.action?oauth_token=" + oauthToken;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
