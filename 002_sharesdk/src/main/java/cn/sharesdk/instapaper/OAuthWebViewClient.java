/*
 * Completes the login that the local form starts. A URL carrying the sign marker is intercepted,
 * and its u and p values go to fetchAccessToken on a background task. The result either redraws
 * the form with an error or closes the authorize screen and parses the token body into a Bundle
 * for the listener. URLs without the marker go to the base client.
 */
package cn.sharesdk.instapaper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;

import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

public class OAuthWebViewClient extends AuthorizeWebClient {

	public OAuthWebViewClient(AuthorizeContext activityHandler) {
		super(activityHandler);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// the local login form submits its credentials through this marked URL
		if(url.contains("ID_SIGN=OWELJSFPWECSFEW")) {
			view.stopLoading();
			Bundle bundle = R.urlToBundle(url);
			String userName = bundle.getString("u");
			String password = bundle.getString("p");
			requestAccessToken(view, userName, password);
			// The URL is consumed here, so the WebView does not load the credentials.
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

    public void parseTokenResponse(String strTokenResponse) {
        // For example, oauth_token=a&oauth_token_secret=b gives two keys. A field without a value,
        // such as "x=", is dropped, and "a=b=c" keeps only a=b.
        String[] fields = strTokenResponse.split("&");
        Bundle bundle = new Bundle();
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            String[] pair = field.split("=");
            if (pair.length >= 2) {
                bundle.putString(pair[0], pair[1]);
            }
        }
        // An empty bundle is reported as an error with no message.
        if (bundle.size() <= 0) {
            if (listener != null) {
                listener.onError(new Throwable());
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(bundle);
        }
	}
	
	public void requestAccessToken(final WebView webView, final String username, final String password) {
		new AsyncTask<String, Void, HashMap<String, String>>() {
			@Override
			protected HashMap<String, String> doInBackground(String... arg0) {
				// This runs off the UI thread because fetchAccessToken makes a blocking network
				// call.
				InstapaperApi api = InstapaperApi.getInstance(activity.getAuthorizeHelper().getPlatform());
				return api.fetchAccessToken(username, password);
			}
			
			protected void onPostExecute(HashMap<String,String> result) {
				// An error entry redraws the form with code -1 and its message, keeping the typed
				// username.
				if(result.containsKey("error")) {
					int errorCode = -1;
					String errorString = result.get("error");
					String html = LoginHtmlBuilder.buildLoginHtml(activity.getContext(), errorCode, errorString, username);
					String baseUrl = "/";
					String mimeType = "text/html";
					String encoding = "UTF-8";
					webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
				} else {
					if (result.containsKey("status")) {
						// A status of 401 selects the incorrect email or password text in the
						// redrawn form.
						int errorCode = Integer.valueOf(result.get("status"));
						String html = LoginHtmlBuilder.buildLoginHtml(activity.getContext(), errorCode, null, username);
						String baseUrl = "/";
						String mimeType = "text/html";
						String encoding = "UTF-8";
						webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
					} else {
						String data = result.get("data");
						// The authorize screen is closed first; then the token body is parsed and
						// handed to the listener.
						activity.finish();
						parseTokenResponse(data);
					}
				}
			}
		}.execute(username, password);
	}
}
