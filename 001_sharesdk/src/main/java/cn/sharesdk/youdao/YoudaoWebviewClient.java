package cn.sharesdk.youdao;

import android.os.Bundle;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

/**
 * The web client of YoudaoNoteApi's OAuth 2 sign-in: part 003's client finds the redirect, whose
 * code is exchanged here for the access token.
 */
public class YoudaoWebviewClient extends YoudaoAuthorizeClient {

	public YoudaoWebviewClient(AuthorizeContext context) {
		super(context);
	}

	@Override
	protected void handleRedirect(String url) {
		// An error in the redirect goes to the listener with its message, and no token is asked
		// for.
		final Bundle values = R.urlToBundle(url);
		if (values.containsKey("error")) {
			listener.onError(new Throwable(values.getString("error") + ":" + values.getString("message")));
			return;
		}
		// the token request may not run on the main thread
		new Thread() {
			public void run() {
				try {
					YoudaoNoteApi api = YoudaoNoteApi.getInstance(activity.getAuthorizeHelper().getPlatform());
					// The reply must hold accessToken; any other map goes whole to onError as
					// JSON.
					HashMap<String, Object> token = new JsonMapper().jsonToMap(api.requestAccessToken(values.getString("code")));
					if (!token.containsKey("accessToken")) {
						throw new Throwable(new JsonMapper().toJson(token));
					}
					Bundle result = new Bundle();
					result.putString("accessToken", String.valueOf(token.get("accessToken")));
					listener.onComplete(result);
				} catch (Throwable t) {
					listener.onError(t);
				}
			}
		}.start();
	}
}
