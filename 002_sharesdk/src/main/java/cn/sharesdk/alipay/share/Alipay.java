/*
 * Connects Alipay to the share framework as a platform whose only working action is sharing. The
 * app ID comes from local or network developer info and is passed to the shared AlipayShareManager
 * before each client check or share. doShare verifies the client, hands the params and listener to
 * a new AlipayResponseHandler and dispatches; the result arrives later through
 * AlipayHandlerActivity to that handler. Following, timelines, user info, friend lists and custom
 * protocol calls answer onCancel, and friendship queries return null.
 */
package cn.sharesdk.alipay.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.statistics.event.ShareEvent;

import java.util.HashMap;

public class Alipay extends Platform {

    public static final int ACTION_SEND = Integer.MAX_VALUE;
    public static final String NAME = Alipay.class.getSimpleName();
    /**
     * Set by initDevInfo or setNetworkDevinfo and passed to AlipayShareManager.init by
     * isClientValid and doShare; it stays null until one of those setters has run.
     */
    private String appId;

    public Alipay(Context context) {
        super(context);
    }

    protected void initDevInfo(String platformName) {
        appId = getDevinfo("AppId");
    }

    public String getName() {
        return NAME;
    }

    public int getVersion() {
        return 1;
    }

    protected int getPlatformId() {
        return 50;
    }

    protected void setNetworkDevinfo() {
        appId = getNetworkDevinfo("app_id", "AppId");
    }

    /**
     * There is no login step: authorization completes at once with no data, and checkAuthorize
     * lets every action through.
     */
    protected void doAuthorize(String[] permissions) {
        afterRegister(ACTION_AUTHORIZING, null);
    }

    protected boolean checkAuthorize(int action, Object customObj) {
        return true;
    }

    /**
     * Re-initializing here also replaces the API object that later shares and handleIntent use.
     */
    public boolean isClientValid() {
        AlipayShareManager mgr = AlipayShareManager.getInstance();
        mgr.init(context, appId);
        return mgr.isClientAvailable();
    }

    /** Problems with the client are reported, and the share goes no further. */
    protected void doShare(ShareParams params) {
        try {
            AlipayShareManager mgr = AlipayShareManager.getInstance();
            mgr.init(context, appId);

            // 支付宝客户端不可用情况
            if (!mgr.isClientAvailable()) {
                // The default message stays only if both re-checks below now pass; a missing
                // client or an API the client lacks gets its own exception type instead.
                Throwable t = new Throwable("The file of libapshare.jar is missing!");
                if(!mgr.isAppInstalled()) {
                    t = new AlipayClientNotExistException();
                } else if(!mgr.isSupportApi()) {
                    t = new AlipayNotSupportedException();
                }
                if (listener != null) {
                    listener.onError(this, ACTION_SHARE, t);
                }
                return;
            }

            // A new handler for each share; dispatchShare stores it in the singleton, so the reply
            // that arrives through AlipayHandlerActivity goes to the listener of the latest share.
            AlipayResponseHandler responseHandler = new AlipayResponseHandler(this);
            responseHandler.prepare(params, listener);
            mgr.dispatchShare(responseHandler);
        } catch (Throwable t) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, t);
            }
        }
    }

    protected void follow(String account) {
        if (listener != null) {
            listener.onCancel(this, ACTION_FOLLOWING_USER);
        }
    }

    protected void timeline(int count, int page, String account) {
        if (listener != null) {
            listener.onCancel(this, ACTION_TIMELINE);
        }
    }

    protected void userInfor(String account) {
        if (listener != null) {
            listener.onCancel(this, ACTION_USER_INFOR);
        }
    }

    protected void getFriendList(int count, int page, String account) {
        if (listener != null) {
            listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
        }
    }

    protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> data,
                                      HashMap<String, String> file) {
        if (listener != null) {
            listener.onCancel(this, action);
        }
    }

    /**
     * Keeps one image source, in the order URL, file path, bitmap. The map's image entry holds
     * only the URL list, so it is empty when the image came from a path or a bitmap.
     */
    protected ShareEvent.ShareContent filterShareContent(ShareParams params, HashMap<String, Object> res) {
        ShareEvent.ShareContent content = new ShareEvent.ShareContent();
        String text = params.getText();
        String imageUrl = params.getImageUrl();
        String imagePath = params.getImagePath();
        Bitmap imageBitmap = params.getImageData();
        if (!TextUtils.isEmpty(imageUrl)) {
            content.imageUrls.add(imageUrl);
        } else if (imagePath != null) {
            content.imagePaths.add(imagePath);
        } else if (imageBitmap != null) {
            content.images.add(imageBitmap);
        }
        String url = params.getUrl();
        if (url != null) {
            content.urls.add(url);
        }

        HashMap<String, Object> alipayMap = new HashMap<String, Object>();
        alipayMap.put("title", params.getTitle());
        alipayMap.put("url", url);
        alipayMap.put("content", text);
        alipayMap.put("image", content.imageUrls);
        content.text = text;
        content.response = alipayMap;
        return content;
    }

    protected HashMap<String, Object> getFollowings(int count, int page, String account) {
        return null;
    }

    protected HashMap<String, Object> getFollowers(int count, int page, String account) {
        return null;
    }

    protected HashMap<String, Object> getBilaterals(int count, int page, String account) {
        return null;
    }

    protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> result) {
        return null;
    }

    /**
     * True because the outcome is reported later by AlipayResponseHandler, not when doShare
     * returns.
     */
    public boolean hasShareCallback() {
        return true;
    }

}
