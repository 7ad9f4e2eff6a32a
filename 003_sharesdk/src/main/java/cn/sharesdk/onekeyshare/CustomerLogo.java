package cn.sharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/** 自定义的logo */
public class CustomerLogo {
	/** logo */
	public Bitmap logo;
	/** 标签 */
	public String label;
	/** 点击事件监听 */
	public View.OnClickListener listener;
}
