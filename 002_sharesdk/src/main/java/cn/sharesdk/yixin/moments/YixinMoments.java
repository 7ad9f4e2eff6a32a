/*
 * Registers with the Yixin client and shares to its timeline scene. Registration with the app id
 * happens before every client check and every share. The app id and approval flag come from this
 * platform's own dev info. When that has no app id, the Yixin entry is copied in and read again.
 * Friend, timeline, user and custom API actions are cancelled or return null, and
 * filterShareContent builds the statistics record for a share.
 */
package cn.sharesdk.yixin.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.SdkLog;
import cn.sharesdk.yixin.utils.YixinClientNotExistException;
import cn.sharesdk.yixin.utils.YixinImpl;
import cn.sharesdk.yixin.utils.YixinShareCallback;
import cn.sharesdk.yixin.utils.YixinTimelineNotSupportedException;

import java.util.HashMap;

/** 易信朋友圈分享类，来具体实现分享过程 */
public class YixinMoments extends Platform {
	/**
	 * The simple class name "YixinMoments" is the dev-info key and the target that copyDevinfo
	 * writes to.
	 */
	public static final String NAME = YixinMoments.class.getSimpleName();
	
    private String appId;
    /**
     * True only when the BypassApproval dev-info value is exactly the string "true"; any other
     * value, or none, leaves it false.
     */
    private boolean bypassApproval;
	
	public YixinMoments(Context context) {
		super(context);
	}	
	
	protected void initDevInfo(String platformName) {
		appId = getDevinfo("AppId");
		bypassApproval = "true".equals(getDevinfo("BypassApproval"));
		// An empty app id is treated like a missing one, so the Yixin entry is tried next.
		if (appId == null || appId.length() <= 0) {
			appId = getDevinfo("Yixin", "AppId");
			if (appId != null && appId.length() > 0) {
				// The Yixin entry is copied under this platform's name, then both values are read
				// again so they come from that copied entry.
				copyDevinfo("Yixin", NAME);
				appId = getDevinfo("AppId");
				bypassApproval = "true".equals(getDevinfo("BypassApproval"));
				SdkLog.debug("Try to use the dev info of Yixin, this will cause Id and SortId field are always 0.");
			}
		}
	}

	public int getVersion() {
		return 1;
	}

	public String getName() {
		return NAME;
	}
	
	protected int getPlatformId() {
		return 39;
	}
	
    protected void setNetworkDevinfo() {
		appId = getNetworkDevinfo("app_id", "AppId");
		if (appId == null || appId.length() <= 0) {
			// With no network app id of its own, the entry stored under id 38 is copied to id 39,
			// which getPlatformId returns, and then read back under this platform.
			appId = getNetworkDevinfo(38, "app_id", "AppId");
			if (appId != null && appId.length() > 0) {
				copyNetworkDevinfo(38, 39);
		    	appId = getNetworkDevinfo("app_id", "AppId");
				SdkLog.debug("Try to use the dev info of Yixin, this will cause Id and SortId field are always 0.");
			}
		}
	}

	protected void doAuthorize(String[] permissions) {		
		YixinImpl yixin = YixinImpl.getInstance();
        yixin.register(context, appId);
        // Authorization needs no token here: an installed client is enough to continue through
        // afterRegister, and otherwise the listener gets one of the two exceptions.
        if (yixin.isClientInstalled()) {
        	afterRegister(ACTION_AUTHORIZING, null);
        } else {        	
        	if (yixin.isTimelineSupported()) {
                if (listener != null) {
                    listener.onError(this, ACTION_AUTHORIZING, new YixinTimelineNotSupportedException());
                }
        	} else {
                if (listener != null) {
                    listener.onError(this, ACTION_AUTHORIZING, new YixinClientNotExistException());
                }
        	}
        }
	}
	
	@Deprecated
	public boolean isValid() {
		YixinImpl yixin = YixinImpl.getInstance();
		yixin.register(context, appId);
		return yixin.isClientInstalled() && yixin.isTimelineSupported();
	}
	
	/**
	 * Returns true only when the client is installed and also supports the timeline.
	 */
	public boolean isClientValid() {
		YixinImpl yixin = YixinImpl.getInstance();
        yixin.register(context, appId);
		return yixin.isClientInstalled() && yixin.isTimelineSupported();
	}
	
	protected boolean checkAuthorize(int action, Object extra) {
        YixinImpl yixin = YixinImpl.getInstance();
		yixin.register(context, appId);
        // Reports which requirement failed through the listener with the given action, and returns
        // false so the action does not go ahead.
        if (yixin.isClientInstalled()) {
        	if (yixin.isTimelineSupported()) {
        		return true;
        	} else {
        		if (listener != null) {
        			listener.onError(this, action, new YixinTimelineNotSupportedException());
        		}
        		return false;
        	}
        } else {
        	if (listener != null) {
        		listener.onError(this, action, new YixinClientNotExistException());
        	}
        	return false;
        }
	}
	
	public boolean hasShareCallback() {
		// With bypassApproval on, this platform reports that it has no share callback.
		return !bypassApproval;
	}
	
    protected void doShare(Platform.ShareParams shareParams) {
    	// Scene 1 is set on every params object passed in, including plain ones, not just this
    	// class's ShareParams.
    	shareParams.set("scene", 1);
        YixinImpl yixin = YixinImpl.getInstance();
        yixin.register(context, appId);
        // The callback holds the params and listener, so the approval path can share with the
        // callback alone.
        YixinShareCallback shareCallback = new YixinShareCallback(this);
        shareCallback.setShare(shareParams, listener);
    	
    	// The bypass path also passes the params and listener to share directly. In both paths,
    	// any Throwable is sent to the listener as a share error instead of being thrown.
    	if (bypassApproval) {
    		try {
    			yixin.share(shareCallback, shareParams, listener);
    		} catch (Throwable t) {
            	if(listener != null) {
                    listener.onError(this, ACTION_SHARE, t);
                }
    		}
    	} else {
    		try {
    			yixin.share(shareCallback);
    		} catch (Throwable t) {
        		if (listener != null) {
        			listener.onError(this, ACTION_SHARE, t);
        		}
        	}
    	}
    }
    
    protected void follow(String account) {
    	// Following, timeline, user info, friend list and custom protocol calls are unsupported
    	// here and end in onCancel when a listener is set.
    	if (listener != null) {
    		listener.onCancel(this, ACTION_FOLLOWING_USER);
    	}
    }
    
    protected void timeline(int count, int page, String account) {
    	if (listener != null) {
    		listener.onCancel(this, ACTION_TIMELINE);
    	}
    }
    
    protected void userInfor(String userId) {
    	if (listener != null) {
    		listener.onCancel(this, ACTION_USER_INFOR);
    	}
    }
    
    protected void getFriendList(int count, int page, String cursor) {
    	if (listener != null) {
    		listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
    	}
    }
    
	protected void doCustomerProtocol(String url,
			String method, int action, HashMap<String, Object> params,
			HashMap<String, String> files) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
    }
    
	protected HashMap<String, Object> getFollowings(int count, int page, String cursor) {
		// Returns null, as there is no friendship data to fetch.
		return null;
	}
	
	protected HashMap<String, Object> getFollowers(int count, int page, String cursor) {
		return null;
	}
	
	protected HashMap<String, Object> getBilaterals(int count, int page, String cursor) {
		return null;
	}
	
	protected HashMap<String, Object> filterFriendshipInfo(int action, HashMap<String, Object> res) {
		return null;
	}
	
    protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams sp, HashMap<String, Object> res) {
        String text = sp.getText();
        ShareEvent.ShareContent content = new ShareEvent.ShareContent();
        
        String imageUrl = sp.getImageUrl();
        String imgPath = sp.getImagePath();
        Bitmap bm = sp.getImageData();
        
        content.text = text;
        // Only one image source is recorded, by priority. For example, with both an image URL and
        // a path, only the URL is added.
        if (!TextUtils.isEmpty(imageUrl)) {
        	content.imageUrls.add(imageUrl);
        } else if (imgPath != null) {
        	content.imagePaths.add(imgPath);
        } else if (bm != null) {
        	content.images.add(bm);
        }
        String url = sp.getUrl();
        if (url != null) {
        	content.urls.add(url);
        }
        
        HashMap<String, Object> messageParams = new HashMap<String, Object>();
        messageParams.put("title", sp.getTitle());
        messageParams.put("url", url);
        messageParams.put("extInfo", null);
        messageParams.put("content", text);
        // The image entry is the imageUrls list, which is empty unless an image URL was given. The
        // musicFileUrl entry reuses the share URL.
        messageParams.put("image", content.imageUrls);
        messageParams.put("musicFileUrl", url);
        content.response = messageParams;
        
		return content; 
	}
    
    /** 易信Share参数类 */
    public static class ShareParams extends YixinImpl.ShareParams {
    	/** 初始化ShareParams实体 */
    	public ShareParams() {
    		// Instances made through this class start with scene 1, which matches what doShare
    		// sets.
    		scene = 1;
    	}
    }
    
}
