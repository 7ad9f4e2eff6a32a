package cn.sharesdk.mingdao;

import android.app.Activity;
import android.content.Intent;

import cn.sharesdk.framework.authorize.SSOAuthorizer;
import cn.sharesdk.framework.authorize.SSOProcessor;

/**
 * Sign-in through the Mingdao app: the app is asked, for this request code, to authorize the app
 * key and secret with the redirect URI, and answers with the access token, its lifetime and the
 * refresh token, or an error.
 */
public class MingdaoSSOProcessor extends SSOProcessor {
	private String appKey;
	private String appSecret;
	private String redirectUri;
	private int requestCode;

	public MingdaoSSOProcessor(SSOAuthorizer authorizer) {
		super(authorizer);
	}

	public void setAppKeyAndSecret(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public void start() {
		Intent intent = new Intent("com.mingdao.action.AUTHORIZE");
		intent.setPackage("com.mingdao");
		intent.putExtra("app_key", appKey);
		intent.putExtra("app_secret", appSecret);
		intent.putExtra("redirect_uri", redirectUri);
		try {
			// If the Activity can't be started, the sign-in page closes and the failure goes to
			// the listener.
			authorizeContext.startActivityForResult(intent, requestCode);
		} catch (Throwable t) {
			authorizeContext.finish();
			listener.onFailed(t);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left alone, and the page stays open.
		if (requestCode != this.requestCode) {
			return;
		}
		authorizeContext.finish();
		// Any result but RESULT_OK counts as a cancel, not a failure.
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
		} else if (data == null || data.getStringExtra("access_token") == null) {
			listener.onFailed(new Throwable(data == null ? "the Mingdao app answered nothing" : data.getStringExtra("error")));
		} else {
			listener.onComplete(data.getExtras());
		}
	}
}
