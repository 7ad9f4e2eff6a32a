/*
 * Same name and value pair as KVPair, with no members added.
 */
package cn.sharesdk.framework.network;

public class NameValuePair<T> extends KVPair<T> {
	public NameValuePair(String name, T value) {
		super(name, value);
	}
}
