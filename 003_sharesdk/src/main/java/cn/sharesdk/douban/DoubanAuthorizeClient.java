/*
 * Watches the authorization web view for the redirect URI, closes the page, and turns the redirect
 * query into a cancel, an error or an authorization code. The code is exchanged for a token on a
 * new thread through the DoubanApi singleton. The JSON reply is converted into a Bundle for the
 * listener's onComplete, which Douban.doAuthorize reads. The finished flag keeps later redirects
 * from being handled again.
 */
package cn.sharesdk.douban;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.HashMap;
import java.util.Map;

/** 豆瓣平台的授权页面 WebviewClient */
public class DoubanAuthorizeClient extends AuthorizeWebClient {
	private Platform platform;
	/**
	 * Set by the first redirect and never reset, so one instance handles one redirect.
	 */
	private boolean finished;
	public DoubanAuthorizeClient(AuthorizeContext ctx) {
		super(ctx);
		platform = ctx.getAuthorizeHelper().getPlatform();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Uses a prefix match against the inherited redirectUri. Loading stops and the activity
		// closes before the query is parsed, so the redirect target is never displayed.
		if (url.startsWith(redirectUri)) {
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}	

	protected void handleRedirect(final String url) {
		// 防止重复回调
		if(finished) return;
		finished = true;
		
		Bundle values = R.urlToBundle(url);

		if (values.containsKey("error")) {
			String errorCode = values.getString("error");
			// access_denied means the user declined and is reported as a cancel; any other error
			// value becomes the error message.
			if ("access_denied".equals(errorCode)) {
				// 因为用户取消而导致的无法获取code
				if(listener != null) {
					listener.onCancel();
				}
			} else {
				if(listener != null) {
					listener.onError(new Throwable(errorCode));
				}
			}
			return;
		}

		// 只要响应参数中有code，就比人为是成功获取了Authorization Code
		if (!values.containsKey("code")) {
			if(listener != null) {
				listener.onError(new Throwable());
			}
			return;
		}

		String code = values.getString("code");
		
		// 用Authorization Code获取AccessToken
		new Thread() {
			@Override
			public void run() {
				// The token request is a blocking HTTP post, so it runs on its own thread, and
				// listener callbacks arrive on that thread.
				DoubanApi api = DoubanApi.getInstance(platform);
				try {
					String token = api.requestAccessToken(code);
					parseTokenResponse(token);
				} catch(Throwable t) {
					if(listener != null) {
						listener.onError(t);
					}
				}
			}
		}.start();
	}
	
	@SuppressWarnings("unchecked")
	private void parseTokenResponse(String response) {
		
		// If jsonToMap returns null, the containsKey call below throws NullPointerException, which
		// the thread's catch reports through onError.
		HashMap<String, Object> result = (HashMap<String, Object>)new JsonMapper().jsonToMap(response);
		
		if (result.containsKey("code")) {
			String msg = (String) result.get("msg");
			String code = String.valueOf(result.get("code"));
			String request = (String) result.get("request");
			if(listener != null) {
				// For example, msg "bad", code 1 and request "/r" give the message "bad (1): /r".
				String s = msg+ " "+"("+code+")"+": "+request;
				listener.onError(new Throwable(s));
			}
		} else {
			if (!result.containsKey("access_token")) {
				if(listener != null) {
					listener.onError(new Throwable());
				}
				return;
			}
			
			//将HashMap类型转换成Bundle类型
			Bundle bundle = new Bundle(); 
			for(Map.Entry<String,Object> ent:result.entrySet()){
				// Every value is stored as a string; Douban.doAuthorize parses expires_in back
				// with Integer.parseInt.
				bundle.putString(ent.getKey(), String.valueOf(ent.getValue())); 
			}

			if(listener != null) {
				listener.onComplete(bundle);
			}
		}
	}
}
