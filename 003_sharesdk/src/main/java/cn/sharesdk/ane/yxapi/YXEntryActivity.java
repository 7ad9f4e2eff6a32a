/*
 * Activity that receives Yixin callbacks through its parent class; its message handler has an
 * empty body.
 */
package cn.sharesdk.ane.yxapi;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity {

    @Override
	public void onReceiveMessageFromYX(YXMessage msg) {}
}
