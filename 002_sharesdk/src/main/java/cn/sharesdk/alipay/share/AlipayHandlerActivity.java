/*
 * Translucent activity that receives the Alipay client's return intent, gives it to the shared
 * AlipayShareManager for the current response handler, then closes at once.
 */
package cn.sharesdk.alipay.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** 支付宝客户端回调activity */
public class AlipayHandlerActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);

		AlipayShareManager.getInstance().handleIntent(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		AlipayShareManager.getInstance().handleIntent(intent);
		finish();
	}

}
