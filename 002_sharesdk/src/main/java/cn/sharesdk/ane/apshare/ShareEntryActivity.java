package cn.sharesdk.ane.apshare;

import cn.sharesdk.alipay.share.AlipayHandlerActivity;

/**
 * 调用分享功能的回调ane的activity需要集成AlipayHandlerActivity
 *
 */
public class ShareEntryActivity extends AlipayHandlerActivity {

}
