package cn.sharesdk.linkedin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.d;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.R;

import java.util.HashMap;

public class LinkedinWebAuthHelper extends b {
	private boolean redirectHandled;

	public LinkedinWebAuthHelper(g authPage) {
		super(authPage);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(b_3)) {
			view.stopLoading();
			a_3.finish();
			handleRedirect(url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith(b_3)) {
			view.stopLoading();
			a_3.finish();
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	protected void handleRedirect(final String url) {
		if (redirectHandled) {
			return;
		}

		redirectHandled = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle values = R.urlToBundle(url);
					if (values == null) {
						if (c_2 != null) {
							c_2.onError(new Throwable());
						}
						return;
					}
					if (values.containsKey("error")) {
						if (c_2 != null) {
							String error = values.getString("error");
							String errorDes = values.getString("error_description");
							String msg = error + ": " + errorDes;
							c_2.onError(new Throwable(msg));
						}
						return;
					}
					if (!values.containsKey("state")) {
						if (c_2 != null) {
							c_2.onError(new Throwable("The state does not match, the request may be a result of CSRF and has be rejected"));
						}
						return;
					}
					
					LinkedinTokenExchanger exchanger = LinkedinTokenExchanger.getInstance(a_3.a().getPlatform());
					if (!exchanger.getState().equals(values.getString("state"))) {
						if (c_2 != null) {
							c_2.onError(new Throwable("The state does not match, the request may be a result of CSRF and has be rejected"));
						}
						return;
					}
					if (!values.containsKey("code")) {
						if (c_2 != null) {
							c_2.onError(new Throwable());
						}
						return;
					}
					String code = values.getString("code");
					exchangeCodeForToken(code, exchanger);
				} catch (Throwable t) {
					d.a().w(t);
				}
			}
		}.start();
	}
	
	private void exchangeCodeForToken(String code, LinkedinTokenExchanger exchanger) {
		try {
			String json = exchanger.requestToken(code);
			if (json == null || json.length() <= 0) {
				if (c_2 != null) {
					c_2.onError(new Throwable());
				}
				return;
			}
			HashMap<String, Object> map = new Hashon().fromJson(json);
			if (map == null) {
				if (c_2 != null) {
					c_2.onError(new Throwable());
				}
				return;
			}
			if (!map.containsKey("access_token")) {
				if (c_2 != null) {
					c_2.onError(new Throwable());
				}
				return;
			}
			Bundle result = new Bundle();
			result.putString("access_token", String.valueOf(map.get("access_token")));
			result.putString("expires_in", String.valueOf(map.get("expires_in")));
			if (c_2 != null) {
				c_2.onComplete(result);
			}
		} catch (Throwable t) {
			if (c_2 != null) {
				c_2.onError(t);
			}
		}
	}
}
