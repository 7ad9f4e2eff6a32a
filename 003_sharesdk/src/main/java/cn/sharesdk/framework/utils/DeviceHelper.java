package cn.sharesdk.framework.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** What the platforms tell a service about the device. */
public class DeviceHelper {
	private final Context context;

	public DeviceHelper(Context context) {
		this.context = context;
	}

	/** The device's Android id. */
	public String getDeviceId() {
		// Read from the system settings on each call.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The maker and model of the device. */
	public String getDeviceInfo() {
		// Ends with a space: maker "acme" and model "X1" give "acme X1 ".
		return Build.MANUFACTURER + " " + Build.MODEL + " ";
	}
}
