package cn.sharesdk.alipay.share;

/** The installed Alipay app takes no shares. */
public class AlipayNotSupportedException extends Exception {
	public AlipayNotSupportedException() {
		super("the installed Alipay app takes no shares");
	}
}
