package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.framework.utils.SdkLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * The entry class: an app gets a platform by its name here. Developer keys come from the
 * settings file "devinfo.properties" in the app's assets, one "Platform.Key=value" line each.
 */
public class ShareSDK {
	/**
	 * Matched by the part after the last dot, case-sensitively, so "Evernote" finds
	 * cn.sharesdk.evernote.Evernote.
	 */
	private static final String[] PLATFORMS = {
		"cn.sharesdk.douban.Douban",
		"cn.sharesdk.foursquare.FourSquare",
		"cn.sharesdk.kaixin.KaiXin",
		"cn.sharesdk.netease.microblog.NetEaseMicroBlog",
		"cn.sharesdk.sohu.microblog.SohuMicroBlog",
		"cn.sharesdk.sohu.suishenkan.SohuSuishenkan",
		"cn.sharesdk.renren.Renren",
		"cn.sharesdk.pinterest.Pinterest",
		"cn.sharesdk.evernote.Evernote",
		"cn.sharesdk.pocket.Pocket",
		"cn.sharesdk.dropbox.Dropbox",
		"cn.sharesdk.instapaper.Instapaper",
		"cn.sharesdk.mingdao.Mingdao",
		"cn.sharesdk.facebookmessenger.FacebookMessenger",
		"cn.sharesdk.yixin.moments.YixinMoments",
		"cn.sharesdk.alipay.share.Alipay",
	};
	private static Properties devinfo;

	/** A new instance of the platform of this name, or null if there is none. */
	public static Platform getPlatform(Context context, String name) {
		for (String className : PLATFORMS) {
			if (className.endsWith("." + name)) {
				try {
					// Each call makes a new instance through a public Context constructor. A
					// failure is logged and the search goes on, ending in null.
					return (Platform) Class.forName(className).getConstructor(Context.class).newInstance(context);
				} catch (Throwable t) {
					SdkLog.error(t);
				}
			}
		}
		return null;
	}

	/**
	 * Synchronized on the class, so the file is loaded once across threads.
	 */
	static synchronized String getDevinfo(Context context, String platformName, String key) {
		// Loaded once. If the file is missing or unreadable the Properties stays empty, every key
		// is null from then on, and the load is not retried.
		if (devinfo == null) {
			devinfo = new Properties();
			try {
				InputStream in = context.getAssets().open("devinfo.properties");
				devinfo.load(in);
				in.close();
			} catch (Throwable t) {
				SdkLog.error(t);
			}
		}
		return devinfo.getProperty(platformName + "." + key);
	}

	/** Gives one platform the settings of another, each key under its own name. */
	static synchronized void copyDevinfo(Context context, String from, String to) {
		// Called only to load the file; its result is dropped.
		getDevinfo(context, from, "");
		// stringPropertyNames is a separate set, so adding keys in the loop does not disturb it.
		for (String name : devinfo.stringPropertyNames()) {
			if (name.startsWith(from + ".")) {
				// For example, from "A" to "B": "A.AppKey" is also set as "B.AppKey". Only the
				// copy in memory changes.
				devinfo.setProperty(to + name.substring(from.length()), devinfo.getProperty(name));
			}
		}
	}

	public static void logApiEvent(String api, int platformId) {
		SdkLog.debug("api %s of platform %d", api, platformId);
	}
}
