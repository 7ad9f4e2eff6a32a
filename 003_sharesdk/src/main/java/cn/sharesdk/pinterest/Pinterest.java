/*
 * Connects the framework's Platform contract to the installed Pinterest app. Only sharing does
 * real work: the text, the image and the link go to PinterestShareHelper, while friend list,
 * follow, timeline, user info and custom protocol calls just report a cancel. The client id comes
 * from getDevinfo or getNetworkDevinfo. It is pushed into the shared helper instance before each
 * validity check or share, because the helper keeps its own copy. checkAuthorize gates every
 * action on the app being present, and doAuthorize does nothing.
 */
package cn.sharesdk.pinterest;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.statistics.event.ShareEvent;

import java.util.HashMap;

/** Pinterest分享 */
public class Pinterest extends Platform {
	public static final String NAME = Pinterest.class.getSimpleName();

	/**
	 * Set at init or from network config, then copied into the helper on each use, because one
	 * helper instance is shared and holds its own id.
	 */
	private String clientId;

	public Pinterest(Context context) {
		super(context);
	}

	protected void initDevInfo(String platformName) {
		this.clientId = getDevinfo("ClientId");
	}

	public int getVersion() {
		return 1;
	}

	protected int getPlatformId() {
		return 30;
	}

	protected void setNetworkDevinfo() {
		this.clientId = getNetworkDevinfo("client_id", "ClientId");
	}

	public String getName() {
		return NAME;
	}

	protected void doAuthorize(String[] permissions) {}

	/**
	 * There is no login step: authorization passes exactly when isValid reports a usable client.
	 * Otherwise the listener gets PinterestClientNotExistException and false is returned.
	 */
	protected boolean checkAuthorize(int action, Object customerObj) {
		if (isValid() == false) {
			if (listener != null) {
				listener.onError(this, action, new PinterestClientNotExistException());
			}
			return false;
		}
		return true;
	}

	/**
	 * Validity is the helper's install and version check; the id is set first so the shared helper
	 * matches this platform.
	 */
	public boolean isValid() {
		PinterestShareHelper pinterest = PinterestShareHelper.getInstance(this);
		pinterest.setClientId(clientId);
		return pinterest.isClientInstalled();
	}

	protected void doShare(Platform.ShareParams shareParams) {
		PinterestShareHelper pinterest = PinterestShareHelper.getInstance(Pinterest.this);
		pinterest.setClientId(clientId);
		try {
			String description = shareParams.getText();
			String imageLocalPath = shareParams.getImagePath();
			String imageUrl = shareParams.getImageUrl();
			String sourceUrl = shareParams.getUrl();
			// The text is passed through getShortLintk first. The helper throws on a missing id,
			// image or link, and that lands in the catch below.
			pinterest.share(getShortLintk(description, false),
					imageLocalPath, imageUrl, sourceUrl, listener);

			// onComplete fires once the helper has handed off the share screen, so the result only
			// echoes the ShareParams back.
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("ShareParams", shareParams);
			if (listener != null) {
				listener.onComplete(this, Platform.ACTION_SHARE, result);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
		}
	}

	/************** 以下接口不被支持 **************/
    protected void getFriendList(int count, int page, String cursor) {
        // Each unsupported call still answers a set listener with onCancel for its own action
        // code.
        if (listener != null) {
        	listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
        }
    }

    protected void follow(String account) {
        if (listener != null) {
        	listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
        }
    }

    protected void timeline(int count, int page, String account) {
        if (listener != null) {
        	listener.onCancel(this, Platform.ACTION_TIMELINE);
        }
    }

    protected void userInfor(String account) {
        if (listener != null) {
        	listener.onCancel(this, Platform.ACTION_USER_INFOR);
        }
    }

    protected void doCustomerProtocol(String url, String method, int action,
    		HashMap<String, Object> uploadBitmaps, HashMap<String, String> params) {
    	if (listener != null) {
    		listener.onCancel(this, action);
    	}
    }
    /************** 以上接口不被支持 **************/


    protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams shareParams, HashMap<String, Object> customFlag) {
		ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		content.text = shareParams.getText();
		String imageUrl = shareParams.getImageUrl();
		if (imageUrl != null) {
			content.imageUrls.add(imageUrl);
		}
		return content;
	}

    public static class ShareParams extends Platform.ShareParams {
		public String imageUrl;
		public String url;
	}
}
