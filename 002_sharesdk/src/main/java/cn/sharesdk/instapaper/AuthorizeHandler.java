/*
 * Serves a locally built login form in place of the service's authorize page. The WebView is
 * captured when the register view is built. When a code-2 message carries the authorize URL, that
 * WebView gets the generated HTML; other code-2 messages go to the parent handler, and any other
 * code is reported unhandled.
 */
package cn.sharesdk.instapaper;

import android.os.Message;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.RegisterView;
import cn.sharesdk.framework.authorize.AuthorizeContext;

public class AuthorizeHandler extends AuthorizeContext {
	private WebView webView;

	@Override
	protected RegisterView createRegisterView() {
		RegisterView registerView = super.createRegisterView();
		// handleMessage loads into this view, so createRegisterView must have run before a code-2
		// message arrives.
		this.webView = registerView.getWebView();
		return registerView;
	}
	
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			String url = (String) msg.obj;
			// the authorize URL is served by the local login form
			if (helper.getAuthorizeUrl().equals(url)) {
				String htmlString = LoginHtmlBuilder.getLoginHtml(getContext());
				String type = "text/html; charset=UTF-8";
				webView.loadData(htmlString, type, null);
				return true;
			} 
			return super.handleMessage(msg);
		default:
			return false;
		}
	}
}
