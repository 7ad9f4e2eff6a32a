/*
 * Builds and launches the Pinterest PIN_IT Intent. One static instance serves all callers, and
 * setClientId must be called before share. share checks the client id, the image, the SDK level
 * and the installed app in that order, then fills the Intent extras and starts it through
 * PinterestShareActivity. Any failure inside share leaves it as the original throwable, unwrapped
 * and undeclared. The authorize hooks return null because this path has no web login.
 */
package cn.sharesdk.pinterest;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.SdkLog;

import java.io.File;

public class PinterestShareHelper extends BaseApi {
	private static PinterestShareHelper instance;

	private String clientId;

	/**
	 * Created lazily; later calls return the same object whatever platform they pass, so it keeps
	 * the first one.
	 */
	public static PinterestShareHelper getInstance(Platform platform) {
		if (instance == null) {
			instance = new PinterestShareHelper(platform);
		}
		return instance;
	}

	private PinterestShareHelper(Platform platform) {
		super(platform);
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public AuthorizeWebClient getAuthorizeWebviewClient(
			AuthorizeContext context) {
		return null;
	}

	public String getAuthorizeUrl() {
		return null;
	}

	public String getRedirectUri() {
		return null;
	}

	public void share(String text, String imagePathOrLocalPath,
			String imageUrl, String sourceUrl, PlatformActionListener listener) {
		try {
			if (TextUtils.isEmpty(clientId)) {
				throw new ClientIDNotExistException();
			}

			// First image check: it passes with a non-empty imageUrl, or with a non-empty local
			// path whose file exists. For example, a null imageUrl plus a path to a missing file
			// throws ImageNotFoundException.
			if (TextUtils.isEmpty(imageUrl)
					&& (TextUtils.isEmpty(imagePathOrLocalPath) || !new File(
							imagePathOrLocalPath).exists())) {
				throw new ImageNotFoundException();
			}

			if (!isSdkSupported()) {
				throw new SystemVersionTooLowException();
			}

			if (!isClientInstalled()) {
				throw new PinterestClientNotExistException();
			}

			Intent intent = new Intent();
			intent.setAction("com.pinterest.action.PIN_IT");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.pinterest.EXTRA_PARTNER_ID", clientId);
			intent.putExtra("com.pinterest.EXTRA_DESCRIPTION", text);
			intent.putExtra("com.pinterest.EXTRA_PARTNER_PACKAGE", platform.getContext().getPackageName());

			boolean isImageSet = false;
			boolean isUriSet = false;

			// Both image forms may be attached: the URL goes in EXTRA_IMAGE, and the existing
			// local file, turned into a content Uri, goes in EXTRA_URI.
			if (!TextUtils.isEmpty(imageUrl)) {
				intent.putExtra("com.pinterest.EXTRA_IMAGE", imageUrl);
				isImageSet = true;
			}

			if (!TextUtils.isEmpty(imagePathOrLocalPath)) {
				File bitmapFile = new File(imagePathOrLocalPath);
				if (bitmapFile.exists()) {
					Uri uri = R.pathToContentUri(platform.getContext(),
							imagePathOrLocalPath);
					if (uri != null) {
						intent.putExtra("com.pinterest.EXTRA_URI", uri);
						isUriSet = true;
					}
				}
			}

			// This second check catches a file that exists but yields no content Uri while no
			// image URL was given.
			if (!isImageSet && !isUriSet) {
				throw new ImageNotFoundException();
			}

			// A source link is required only when no local image Uri was attached. For example, an
			// imageUrl with no usable file and an empty sourceUrl throws
			// SourceUrlNotFoundException.
			if (!TextUtils.isEmpty(sourceUrl)) {
				intent.putExtra("com.pinterest.EXTRA_URL", sourceUrl);
			} else if (!isUriSet) {
				throw new SourceUrlNotFoundException();
			}

			// The Intent is started from the fake activity, so launch errors reach the listener
			// from there and are not thrown out of share.
			PinterestShareActivity activity = new PinterestShareActivity();
			activity.setCallback(platform, listener);
			activity.setIntent(intent);
			activity.show(platform.getContext(), null);
		} catch (Throwable t) {
			throw PinterestShareHelper.<RuntimeException>rethrow(t);
		}
	}

	private boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * Installed means the SDK check passes and the com.pinterest package reports versionCode 16 or
	 * higher. An absent package makes getPackageInfo throw NameNotFoundException, which the catch
	 * turns into false.
	 */
	public boolean isClientInstalled() {
		if (!isSdkSupported()) {
			return false;
		}
		
		boolean installed = false;

		try {
			PackageManager manager = platform.getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					"com.pinterest", 0);
			if (info != null) {
				installed = info.versionCode >= 16;
				SdkLog.debug("Pinterest versionCode:%s versionName:%s", info.versionCode, info.versionName);
			} else {
				SdkLog.debug("Pinterest app not installed!");
			}

			if (!installed) {
				SdkLog.debug("Pinterest app version too low!");
			}
		} catch (Throwable t) {
			SdkLog.error(t);
			installed = false;
		}

		return installed;
	}

	// 不经声明地将原异常抛出给调用者
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so thrown leaves unchanged; the RuntimeException
		// return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
