/*
 * Watches the authorization WebView until it starts loading the redirect URI. It then closes the
 * page and turns the redirect's query into a cancel, an error, or a token request. The code is
 * exchanged on a background thread through the DoubanClient singleton, and the token JSON is
 * converted into a Bundle for the AuthorizeListener. The handled flag ensures a redirect is
 * processed only once.
 */
package cn.sharesdk.douban;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.AuthorizeContext;

import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 豆瓣WebView的客户端
 */
public class DoubanWebClient extends AuthorizeWebClient {
	/**
	 * The platform is taken from the authorize helper and used only to get the shared
	 * DoubanClient.
	 */
	private Platform platform;
	/**
	 * The handled flag stops a second redirect load from starting a second token exchange.
	 */
	private boolean handled;
	
	public DoubanWebClient(AuthorizeContext webAct) {
		super(webAct);
		platform = webAct.getAuthorizeHelper().getPlatform();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// 步骤1：用户根据url中的Authorization Code授权后，将重定向到redirect_uri，
		// 系统默认为redirect_uri会携带code参数，此处截获该参数
		if (url.startsWith(redirectUri)) {
			// Loading stops and the screen closes before the redirect is handled, so the redirect
			// page itself is never shown.
			view.stopLoading();
			activity.finish();
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	protected void handleRedirect(String url) {
		if(handled) {
			return;
		}
		handled = true;
		
		Bundle values = R.urlToBundle(url);
		String error = null;
		if (values.containsKey("error")) {
			error = values.getString("error");
			// "access_denied" counts as a user cancel. Any other error value becomes onError with
			// that text.
			if ("access_denied".equals(error)) {
				if (listener != null) {
					listener.onCancel();
				}
			} else {
				if (listener != null) {
					listener.onError(new Throwable(error));
				}
			}
			return;
		}
		
		if (values.containsKey("code")) {
			final String code = values.getString("code");
			// The token request runs on a new thread, so the listener is called from that thread.
			new Thread() {
				@Override
				public void run() {
					DoubanClient client = DoubanClient.getInstance(platform);
					try {
						String response = client.requestAccessToken(code);
						handleTokenResponse(response);
					}catch(Throwable t) {
						if (listener != null) {
							listener.onError(t);
						}
					}
				}
			}.start();
		} else {
			// A redirect with neither error nor code gives an error without a message.
			if (listener != null) {
				listener.onError(new Throwable());
			}
		}
	}
	
	private void handleTokenResponse(String response) {
		HashMap<String, Object> resp = new JsonMapper().jsonToMap(response);
		// 步骤3：拿到Token, 并保存，供后续操作调用
		if (resp.containsKey("code")) {
			String msg = (String) resp.get("msg");
			String code = String.valueOf(resp.get("code"));
			String request = (String) resp.get("request");
			msg = msg + " (" + code + "): " + request;
			if (listener != null) {
				listener.onError(new Throwable(msg));
			}
			return;
		}
		
		if (resp.containsKey("access_token")) { // 存在access_token，获取授权成功
			Bundle values = new Bundle();
			// Every value becomes a String, so Douban.doAuthorize reads expires_in as text and
			// parses it itself.
			for (Map.Entry<String, Object> ent: resp.entrySet()) {
				values.putString(ent.getKey(), String.valueOf(ent.getValue()));
			}
			if (listener != null) {
				listener.onComplete(values);
			}
		} else { // 错误信息
			if (listener != null) {
				listener.onError(new Throwable());
			}
		}
	}
	
}
