/*
 * Builds the HTML login form shown in the authorization WebView from string resources.
 * getLoginHtml gives a blank form, and buildLoginHtml adds an error block and prefills the
 * HTML-encoded username.
 */
package cn.sharesdk.instapaper;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.utils.R;

public class LoginHtmlBuilder {
	
	public static String getLoginHtml(Context context) {
		return buildLoginHtml(context, 0, null, null);
	}
	
	public static String buildLoginHtml(Context context, int errorCode, String errorString, String username) {
		String eString = "";
		// For example, code 401 with "x" gives #401: then the incorrect-credentials text then
		// <br/>x, and code -1 with "timeout" gives #-1: <br/>timeout. Code 0 adds no block.
		if (errorCode != 0) {
			eString += "<div class=\"error\">";
			eString += "#" + errorCode + ": ";
			if (errorCode == 401) {
				eString += context.getString(R.getStringRes(context, "instapager_email_or_password_incorrect"));
			}
			if (!TextUtils.isEmpty(errorString)) {
				eString += "<br/>" + TextUtils.htmlEncode(errorString);
			}
			eString += "</div>";
		}
		if (TextUtils.isEmpty(username)) {
			username = "";
		} else {
			username = TextUtils.htmlEncode(username);
		}

		String pName = context.getString(R.getStringRes(context, "instapaper"));
		String pEmail = context.getString(R.getStringRes(context, "instapaper_email"));
		String pPassword = context.getString(R.getStringRes(context, "instapaper_pwd"));
		String pLogin = context.getString(R.getStringRes(context, "instapaper_login"));
		// The template receives seven arguments in this order: name, form action URL, error block,
		// username, email label, password label and login label.
		String html = context.getString(R.getStringRes(context, "instapager_login_html"), pName,
				"instapaper://login/", eString, username, pEmail, pPassword, pLogin);
		return html;
	}
}
