package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.framework.statistics.event.ShareEvent;

import java.util.HashMap;

/** The platform that an API client with no platform class of its own is made for in a test: it hands on the app's context. */
public class ApiHost extends Platform {

	/**
	 * Only hands the context to Platform. No platform settings are read.
	 */
	public ApiHost(Context context) {
		super(context);
	}

	public String getName() {
		return "ApiHost";
	}

	public int getVersion() {
		return 1;
	}

	/**
	 * Id 0, and the name above, exist only for this host.
	 */
	protected int getPlatformId() {
		return 0;
	}

	protected void initDevInfo(String platformName) {
	}

	protected void setNetworkDevinfo() {
	}

	/**
	 * Always true, so an action on this host never waits for a sign-in.
	 */
	protected boolean checkAuthorize(int action, Object extra) {
		return true;
	}

	/**
	 * The action hooks below do nothing and report no result to any listener.
	 */
	protected void doAuthorize(String[] permissions) {
	}

	protected void doShare(ShareParams params) {
	}

	protected void userInfor(String account) {
	}

	protected void follow(String account) {
	}

	protected void timeline(int count, int page, String account) {
	}

	protected void getFriendList(int count, int page, String cursor) {
	}

	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> assists) {
	}

	protected ShareEvent.ShareContent filterShareContent(ShareParams params, HashMap<String, Object> res) {
		// No share content is reported for this host.
		return null;
	}
}
