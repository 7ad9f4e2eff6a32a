/*
 * Carries one share's params and listener and turns the Alipay client's response into a listener
 * callback. Alipay.doShare creates it, prepare fills it, and AlipayShareManager keeps it until the
 * returning intent is handled.
 */
package cn.sharesdk.alipay.share;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.alipay.share.sdk.openapi.BaseReq;
import com.alipay.share.sdk.openapi.BaseResp;
import com.alipay.share.sdk.openapi.IAPAPIEventHandler;
import cn.sharesdk.framework.utils.JsonMapper;

import java.util.HashMap;

public class AlipayResponseHandler implements IAPAPIEventHandler {

    private PlatformActionListener listener;
    private Platform platform;
    private Platform.ShareParams shareParams;

    public AlipayResponseHandler(Platform platform) {
        this.platform = platform;
    }

    /**
     * Must run before the response arrives; otherwise onResp finds a null listener and reports
     * nothing.
     */
    public void prepare(Platform.ShareParams params, PlatformActionListener listener) {
        this.shareParams = params;
        this.listener = listener;
    }

    public Platform.ShareParams getShareParams() {
        return shareParams;
    }

    /**
     * AlipayShareManager uses this to run links through the platform's getShortLintk before
     * sending.
     */
    public Platform getPlatform() {
        return platform;
    }

    @Override
    public void onReq(BaseReq baseReq) {
        //请求响应
    }

    @Override
    public void onResp(BaseResp resp) {
        // Code 0 completes with the original params, -3 fails with a JSON string of code, message
        // and transaction, and -2 cancels. Any other code is only printed, and the listener gets
        // no callback.
        switch (resp.errCode) {
            case 0:
                if (listener != null) {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    // The result holds only the params under the key ShareParams; nothing from the
                    // response is added.
                    res.put("ShareParams", shareParams);
                    listener.onComplete(platform, Platform.ACTION_SHARE, res);
                }
                break;
            case -3:
                if (listener != null) {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("errCode", resp.errCode);
                    res.put("errStr", resp.errStr);
                    res.put("transaction", resp.transaction);
                    JsonMapper hashon = new JsonMapper();
                    String errorResult = hashon.toJson(res);
                    Throwable t = new Throwable(errorResult);
                    listener.onError(platform, Platform.ACTION_SHARE, t);
                }
                break;
            case -2:
                if (listener != null) {
                    listener.onCancel(platform, Platform.ACTION_SHARE);
                }
                break;
            default:
                // Unlike the -3 branch, this also records the response class name.
                HashMap<String, Object> res = new HashMap<String, Object>();
                res.put("req", resp.getClass().getSimpleName());
                res.put("errCode", resp.errCode);
                res.put("errStr", resp.errStr);
                res.put("transaction", resp.transaction);
                JsonMapper hashon = new JsonMapper();
                String errorResult = hashon.toJson(res);
                Throwable t = new Throwable(errorResult);
                t.printStackTrace();
                break;
        }
    }

}
