package cn.sharesdk.alipay.share;

/** The Alipay app is not installed. */
public class AlipayClientNotExistException extends Exception {
	public AlipayClientNotExistException() {
		super("the Alipay app is not installed");
	}
}
