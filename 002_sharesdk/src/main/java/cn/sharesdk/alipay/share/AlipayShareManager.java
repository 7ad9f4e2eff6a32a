/*
 * Wraps the Alipay share SDK behind one process-wide instance that holds the context, the SDK API
 * object and the response handler of the latest share. init must run first, since the client
 * checks and sharing use the API object it creates. dispatchShare stores the handler and builds a
 * text, image or web page message by share type; handleIntent later passes the client's reply to
 * that stored handler. Thumbnails are decoded with a sample size and shrunk step by step toward a
 * 32 KB encoding, and failures in the share path are rethrown unchanged for the caller to report.
 */
package cn.sharesdk.alipay.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.utils.SdkLog;

import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APTextObject;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import cn.sharesdk.framework.utils.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

public class AlipayShareManager {

	private Context context;
	private IAPApi api;
	private AlipayResponseHandler responseHandler;
	private static AlipayShareManager instance;

	private AlipayShareManager() {

	}

	public static AlipayShareManager getInstance() {
		if (instance == null) {
			instance = new AlipayShareManager();
		}
		return instance;
	}

	/** 初始化 */
	public void init(Context context, String appId) {
		try {
			this.context = context;
			// Only the application context goes to the SDK. A failure is logged and leaves the
			// earlier API object in place, which is null on first use.
			api = APAPIFactory.createZFBApi(context.getApplicationContext(), appId, false);
		} catch (Throwable t) {
			SdkLog.debug(t);
		}
	}

	/** 支付宝API是否支持 */
	public boolean isSupportApi() {
		try {
			// A null API object raises an exception here, which is caught, so the method returns
			// false.
			return api.isZFBSupportAPI();
		} catch (Throwable t) {
			SdkLog.debug(t);
		}
		return false;
	}

	/** 支付宝客户端是否安装 */
	public boolean isAppInstalled() {
		try {
			return api.isZFBAppInstalled();
		} catch (Throwable t) {
			SdkLog.debug(t);
		}
		return false;
	}

	/** 支付宝客户端是否可用 */
	public boolean isClientAvailable(){
		return isAppInstalled() && isSupportApi();
	}

	public void handleIntent(Intent intent) {
		// Needs init and dispatchShare to have run first; the reply goes to the handler of the
		// latest dispatched share.
		api.handleIntent(intent, responseHandler);
	}

	/** 主要实现分享 */
	public void dispatchShare(AlipayResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
		Platform.ShareParams params = responseHandler.getShareParams();
		String url = params.getUrl();
		String text = params.getText();
		String title = params.getTitle();
		String imageUrl = params.getImageUrl();
		String imagePath = params.getImagePath();
		Bitmap bitmap = params.getImageData();

		// Any other share type sends nothing and triggers no callback.
		switch (params.getShareType()) {
			// 图片
			case Platform.SHARE_IMAGE:
				shareImage(imagePath, bitmap, imageUrl);
				break;
			// 文字
			case Platform.SHARE_TEXT:
				shareText(text);
				break;
			case Platform.SHARE_WEBPAGE:
				shareWebPage(title, text, url, imagePath, bitmap, imageUrl);
				break;
		}
	}

	public void shareText(String text) {
		try {
			if (TextUtils.isEmpty(text)) {
				throw new Throwable("The params of text is empty !");
			}

			// Before sending, the text is passed through the platform's getShortLintk.
			text = responseHandler.getPlatform().getShortLintk(text, false);
			APTextObject textObj = new APTextObject();
			textObj.text = text;
			APMediaMessage msg = new APMediaMessage();
			msg.mediaObject = textObj;
			SendMessageToZFB.Req req = new SendMessageToZFB.Req();
			req.message = msg;
			api.sendReq(req);
		} catch (Throwable t) {
			// sneakyThrow never returns. Writing throw lets the compiler treat the method as
			// ending here, and the original throwable reaches Alipay.doShare.
			throw sneakyThrow(t);
		}
	}

	public void shareWebPage(String title, String text, String url, String filePath, Bitmap bmp, String imageUrl) {
		try {
			url = responseHandler.getPlatform().getShortLintk(url, false);
			APWebPageObject webObj = new APWebPageObject();
			webObj.webpageUrl = url;
			APMediaMessage msg = new APMediaMessage();
			msg.title = title;
			msg.description = text;
			msg.mediaObject = webObj;

			// Thumbnail sources are tried in the order URL, existing file, bitmap. A file that
			// fails to load is only logged, and the page is shared without a thumbnail.
			if (!TextUtils.isEmpty(imageUrl)) {
				msg.thumbUrl = imageUrl;
			} else if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
				try {
					msg.thumbData = readThumbFile(context, filePath);
				} catch (Throwable t) {
					SdkLog.error(t);
				}
			} else if (bmp != null && !bmp.isRecycled()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The bitmap is first encoded losslessly, then compressBytes shrinks it to
				// thumbnail size.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				baos.flush();
				baos.close();
				byte[] thumbData = baos.toByteArray();
				thumbData = compressBytes(context, thumbData);
				msg.thumbData = thumbData;
			}

			SendMessageToZFB.Req req = new SendMessageToZFB.Req();
			req.message = msg;
			// The transaction tag is the share type followed by the current time in milliseconds.
			req.transaction = "webpage" + System.currentTimeMillis();
			api.sendReq(req);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void shareImage(String filePath, Bitmap bmp, String imageUrl) {
		try {
			APImageObject imgObj = new APImageObject();
			// The shared image uses the first one present of URL, file path and bitmap; with none,
			// the share fails before anything is sent.
			if(!TextUtils.isEmpty(imageUrl)) {
				imgObj.imageUrl = imageUrl;
			}else if (!TextUtils.isEmpty(filePath)) {
				imgObj.imagePath = filePath;
			} else if (bmp != null && !bmp.isRecycled()) {
				// Replaces the empty object with one built from the bitmap.
				imgObj = new APImageObject(bmp);
			} else{
				throw new Throwable("The params of image is empty !");
			}

			APMediaMessage msg = new APMediaMessage();
			msg.mediaObject = imgObj;
			// The thumbnail is read from the path whenever one is given, even when a URL was
			// chosen as the image. A path to a missing file makes the whole share fail.
			if (!TextUtils.isEmpty(filePath)) {
				msg.thumbData = readThumbFile(context, filePath);
			}else if (bmp != null && !bmp.isRecycled()) {
				// The thumbnail comes from the bitmap's bytes, also when the image is given by URL.
				msg.thumbData = compressBytes(context, imgObj.imageData != null ? imgObj.imageData : new APImageObject(bmp).imageData);
			}
			SendMessageToZFB.Req req = new SendMessageToZFB.Req();
			req.message = msg;
			req.transaction = "image" + System.currentTimeMillis();
			// Recycling happens after the thumbnail bytes are taken, so the caller's bitmap cannot
			// be drawn after this share.
			if(null != bmp && !bmp.isRecycled()) {
				bmp.recycle();
			}
			api.sendReq(req);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private byte[] compressBytes(Context context, byte[] bytes) {
		// 创建缩略图
		Bitmap.CompressFormat compressFormat = R.getBmpFormat(bytes);
		// The bound is 120 dp, or 90 dp for PNG data. Only inputs over 32 KB (32768 bytes) are
		// subsampled while decoding; smaller ones decode at full size.
		int maxSize = R.dipToPx(context, 120);
		if (Bitmap.CompressFormat.PNG == compressFormat) {
			maxSize = R.dipToPx(context, 90);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (bytes.length > 32 * 1024) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			int shrinker = calculateSampleSize(opts, maxSize, maxSize);
			opts.inSampleSize = shrinker;
		}
		opts.inJustDecodeBounds = false;
		Bitmap thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		return compressBitmap(context, thumb, compressFormat);
	}

	/** 从SDCard读取缩略图 */
	private byte[] readThumbFile(Context context, String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				throw new FileNotFoundException();
			}
			Bitmap.CompressFormat compressFormat = R.getBmpFormat(filePath);
			int maxSize = R.dipToPx(context, 120);
			if (Bitmap.CompressFormat.PNG == compressFormat) {
				maxSize = R.dipToPx(context, 90);
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (file.length() > 32 * 1024) {
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, opts);
				int shrinker = calculateSampleSize(opts, maxSize, maxSize);
				opts.inSampleSize = shrinker;
			}
			opts.inJustDecodeBounds = false;
			Bitmap thumb = BitmapFactory.decodeFile(filePath, opts);
			if (null == thumb) {
				// A file that cannot be decoded is deleted before the error is thrown.
				file.delete();
				throw new RuntimeException("checkArgs fail, thumbData is null");
			}
			return compressBitmap(context, thumb, compressFormat);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** 压缩 */
	private byte[] compressBitmap(Context context, Bitmap bmp, Bitmap.CompressFormat compressFormat) {
		try {
			if (null == bmp) {
				throw new RuntimeException("checkArgs fail, thumbData is null");
			}
			if (bmp.isRecycled()) {
				throw new RuntimeException("checkArgs fail, thumbData is recycled");
			}
			// There are at most 16 rounds, with bounds 120, 115, … 45 dp. While the encoded size
			// exceeds 32 KB, the longer side is scaled down to the next bound. If all rounds run,
			// the final encoding may still exceed 32 KB.
			for (int maxSize = 120; maxSize > 40; maxSize -= 5) {
				if (getCompressedSize(bmp, compressFormat) > 32 * 1024) {
					int maxPx = R.dipToPx(context, maxSize);
					bmp = scaleBitmap(bmp, maxPx);
				} else {
					break;
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(compressFormat, 100, baos);
			baos.flush();
			baos.close();
			byte[] data = baos.toByteArray();
			return data;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Doubles the factor until half the width and half the height each fit the bound, then adds 2.
	 * For example, a 2000x1000 image with a 240 px bound has halves of 1000 and 500. That needs
	 * factors 1, 2, 4 and 8 before 1000/8 = 125 fits, so the result is 10.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		int halfHeight = height / 2;
		int halfWidth = width / 2;
		// Double the sample size until both halved dimensions fit the requested size
		while ((halfWidth / inSampleSize) > reqWidth || (halfHeight / inSampleSize) > reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize + 2;
	}

	/**
	 * Measures the encoded size by compressing into a memory buffer at quality 100.
	 */
	private int getCompressedSize(Bitmap bmp, Bitmap.CompressFormat compressFormat) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(compressFormat, 100, baos);
			int size = baos.size();
			baos.close();
			return size;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** 缩放 */
	private Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
		// Scales so the longer side equals maxSize and keeps the aspect ratio. For example,
		// 400x300 with maxSize 200 gives a scale of 0.5 and a 200x150 bitmap. Images already
		// within maxSize keep their size.
		int tempHeight = bitmap.getHeight();
		int tempWidth = bitmap.getWidth();
		double scale;
		if (tempHeight > maxSize || tempWidth > maxSize) {
			if (tempHeight > tempWidth) {
				scale = (double) maxSize / (double) tempHeight;
			} else {
				scale = (double) maxSize / (double) tempWidth;
			}
		} else {
			scale = 1.0d;
		}
		tempHeight = (int) (scale * tempHeight);
		tempWidth = (int) (scale * tempWidth);
		Bitmap b = Bitmap.createScaledBitmap(bitmap, tempWidth, tempHeight, true);
		return b;
	}

	/** Rethrows the given throwable unchanged, without wrapping checked exceptions */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked and erased, so the throwable is thrown as it
		// is, even when it is a checked exception.
		throw (T) thrown;
	}

}
