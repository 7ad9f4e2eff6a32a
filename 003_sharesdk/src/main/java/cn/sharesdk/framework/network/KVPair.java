package cn.sharesdk.framework.network;

/** A named value: a request parameter, header or file part. */
public class KVPair<T> {
	public final String name;
	public final T value;

	public KVPair(String name, T value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		// The value shows through its own toString, null as "null".
		return name + "=" + value;
	}
}
