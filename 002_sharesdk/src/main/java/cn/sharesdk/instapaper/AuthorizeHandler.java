package cn.sharesdk.instapaper;

import android.os.Message;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.RegisterView;
import cn.sharesdk.framework.authorize.g;

/**
 * Handler of the authorize screen that shows the local login form in place of a remote authorize
 * page.
 */
public class AuthorizeHandler extends g {
	private WebView webView;

	@Override
	protected RegisterView b() {
		RegisterView registView = super.b();
		// The WebView is kept so that handleMessage can load the form into it.
		this.webView = registView.b();
		return registView;
	}
	
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			String url = (String) msg.obj;
			// the authorize URL is served by the local login form
			if (a.getAuthorizeUrl().equals(url)) {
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
