package cn.sharesdk.mingdao;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.d;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.R;

import java.util.HashMap;

public class MingdaoWebAuthHelper extends b {
	private boolean redirectHandled;

	public MingdaoWebAuthHelper(g authPage) {
		super(authPage);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {

		if (!TextUtils.isEmpty(b_3) && url.contains(b_3)
				&& url.contains("code=")
				&& url.split("code").length > 1) {
			view.setVisibility(View.INVISIBLE);
			view.stopLoading();
			a_3.finish();
			new Thread() {
				@Override
				public void run() {
					try {
						handleRedirect(url);
					} catch (Exception e) {
						d.a().w(e);
					}
				}
			}.start();
			return true;
		} else {
			view.loadUrl(url);
			return true;
		}
	}

	protected void handleRedirect(String url) {
		if (redirectHandled) {
			return;
		}
		redirectHandled = true;
		// the query carries the authorization code, so only the address part is logged
		d.a().d("url:" + url.split("\\?")[0]);
		Bundle values = R.urlToBundle(url);
		// fetch error information from url
		String error = values.getString("error");
		String errorCode = values.getString("error_code");

		if (c_2 != null) {
			if (error == null && errorCode == null) {
				// get authorize code
				String code = values.getString("code");
				// check authorize code
				if (TextUtils.isEmpty(code)) {
					c_2.onError(new Throwable("Authorize code is empty"));
				}
				fetchAccessToken(a_3.a().getPlatform(), code);
			} else {
				if (error.equals("access_denied")) {
					c_2.onCancel();
				} else {
					int ec = 0;
					try {
						ec = R.parseInt(errorCode);
					} catch (Throwable t) {
						d.a().w(t);
					}
					String msg = error + " (" + ec + ")";
					c_2.onError(new Throwable(msg));
				}
			}
		}
	}

	private void fetchAccessToken(Platform p, String code) {
		MingdaoAuthorizer authorizer = MingdaoAuthorizer.getInstance(p);
		String json = null;
		try {
			json = authorizer.requestAccessToken(p.getContext(), code);
		} catch (Throwable e) {
			c_2.onError(e);
		}
		if (json == null) {
			c_2.onError(new Throwable("Authorize token is empty"));
		} else {
			HashMap<String, Object> map = new Hashon().fromJson(json);
			if (map.containsKey("error_code")) {
				c_2.onError(new Throwable(json));
			} else {
				Bundle values = new Bundle();
				values.putString("access_token", String.valueOf(map.get("access_token")));
				values.putString("expires_in", String.valueOf(map.get("expires_in")));
				values.putString("refresh_token", String.valueOf(map.get("refresh_token")));
				c_2.onComplete(values);
			}
		}
	}
}
