/*
 * Runs single sign-on through the installed Dropbox Android app. start first checks that an app
 * answering the authenticate intent exists and that its signing certificate matches an entry in
 * officialSignatures; otherwise it closes the authorize screen and reports onFailed, which makes
 * DropboxClient fall back to the web flow. A matching app is started with the consumer key, the
 * secret hash and the state from setAuthParams. The app's reply arrives in onNewIntent, where its
 * extras become the Bundle passed to the listener.
 */
package cn.sharesdk.dropbox;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cn.sharesdk.framework.authorize.SSOAuthorizer;
import cn.sharesdk.framework.authorize.SSOProcessor;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.List;

public class DropboxSsoProcessor extends SSOProcessor {
	/**
	 * 允许的Dropbox客户端签名
	 */
	private static final String officialSignatures[] = {
			"308202223082018b02044bd207bd300d06092a864886f70d01010405003058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d65796572301e170d3130303432333230343930315a170d3430303431353230343930315a3058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d6579657230819f300d06092a864886f70d010101050003818d0030818902818100ac1595d0ab278a9577f0ca5a14144f96eccde75f5616f36172c562fab0e98c48ad7d64f1091c6cc11ce084a4313d522f899378d312e112a748827545146a779defa7c31d8c00c2ed73135802f6952f59798579859e0214d4e9c0554b53b26032a4d2dfc2f62540d776df2ea70e2a6152945fb53fef5bac5344251595b729d4810203010001300d06092a864886f70d01010405000381810055c425d94d036153203dc0bbeb3516f94563b102fff39c3d4ed91278db24fc4424a244c2e59f03bbfea59404512b8bf74662f2a32e37eafa2ac904c31f99cfc21c9ff375c977c432d3b6ec22776f28767d0f292144884538c3d5669b568e4254e4ed75d9054f75229ac9d4ccd0b7c3c74a34f07b7657083b2aa76225c0c56ffc",
			"308201e53082014ea00302010202044e17e115300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303730393035303331375a170d3431303730313035303331375a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a0757039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa13ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc34b48e801bb1321e0fa49e4d575d7f0203010001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d878064d47b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e295714986c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b29b9c2c8639" };

	private String consumerKey;
	private String consumerSig;
	/**
	 * Set by DropboxClient.getSSOProcessor through setAuthParams before start runs. They are sent
	 * unchanged as the intent extras.
	 */
	private String authState;

	public DropboxSsoProcessor(SSOAuthorizer authorizeActivity) {
		super(authorizeActivity);
	}

	public void setAuthParams(String consumerKey, String consumerSig,
			String authState) {
		this.consumerKey = consumerKey;
		this.consumerSig = consumerSig;
		this.authState = authState;
	}

	@Override
	public void start() {
		// When no verified app is found, the screen is closed before failure is reported, so the
		// web fallback does not run on top of it.
		if (!isDropboxAppInstalled()) {
			authorizeContext.finish();
			listener.onFailed(new DropboxClientNotExistsException());
			return;
		}

		try {
			Intent i = new Intent();
			// The intent is limited to the com.dropbox.android package, so no other app can
			// receive the consumer key and signature.
			i.setPackage("com.dropbox.android");
			i.setAction("com.dropbox.android.AUTHENTICATE_V1");

			i.putExtra("CONSUMER_KEY", consumerKey);
			i.putExtra("CONSUMER_SIG", consumerSig);
			i.putExtra("AUTH_STATE", authState);
			authorizeContext.startActivity(i);
		} catch (Throwable t) {
			authorizeContext.finish();
			// Any failure to launch, such as the activity being absent, follows the same
			// close-then-fail path as a missing app.
			listener.onFailed(t);
		}
	}

	public boolean isDropboxAppInstalled() {
		Intent intent = new Intent();
		intent.setPackage("com.dropbox.android");
		// The check probes the AUTHENTICATE_V2 action, while start launches AUTHENTICATE_V1.
		intent.setAction("com.dropbox.android.AUTHENTICATE_V2");
		PackageManager pm = authorizeContext.getContext().getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

		if (list == null || list.size() <= 0) {
			return false;
		}

		boolean isOfficial = false;
		// The package is taken from the activity that would actually handle the intent, not just
		// from the first match in the query.
		ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
		if (resolveInfo == null) {
			return false;
		}

		try {
			PackageInfo packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName,
					PackageManager.GET_SIGNATURES);
			for (Signature signature : packageInfo.signatures) {
				for (String officialSignature : officialSignatures) {
					// A match against any official entry on any of the package's signatures is
					// enough. The break exits only the inner loop, but isOfficial stays true.
					if (officialSignature.equals(signature.toCharsString())) {
						isOfficial = true;
						break;
					}
				}
			}
		} catch (Throwable t) {
			SdkLog.error(t);
			// Any error while reading the package, such as a missing package, counts as not
			// installed.
			return false;
		}
		return isOfficial;
	}

	@Override
	protected void onNewIntent(Intent data) {
		authorizeContext.finish();
		Bundle b = new Bundle();
		Bundle extras = data.getExtras();

		// Each extra is converted with String.valueOf, so a missing extra is stored as the text
		// "null" rather than left out.
		b.putString("oauth_token", String.valueOf(extras.get("ACCESS_TOKEN")));
		b.putString("oauth_token_secret", String.valueOf(extras.get("ACCESS_SECRET")));
		b.putString("uid", String.valueOf(extras.get("UID")));
		b.putString("state", String.valueOf(extras.get("AUTH_STATE")));

		listener.onComplete(b);
	}
}
