/*
 * Connects an app to the Mingdao service through one shared instance that holds the app key,
 * secret, redirect URI and access token for every caller. Authorization goes through the installed
 * Mingdao app when it is recent enough, and otherwise through a web page built from
 * getAuthorizeUrl. getAccessToken then trades the returned code for a raw token response.
 * setAccessToken stores the token that getUserDetail sends. fillUserInfo copies a decoded user map
 * into PlatformDb, and showShareDialog opens a share page. Key, secret and redirect URI must be
 * set before authorizing, because each request reads them from the shared fields.
 */
package cn.sharesdk.mingdao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOAuthorizer;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.authorize.SSOProcessor;
import cn.sharesdk.framework.utils.SdkLog;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.UrlUtils;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 明道平台实现类 */
public class MingdaoPlatform extends BaseApi {
	/**
	 * Created on the first getInstance call and kept for the life of the process, so all settings
	 * below are shared by every caller.
	 */
	private static MingdaoPlatform instance;

	/**
	 * Only the first call's platform is used. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized MingdaoPlatform getInstance(Platform platform) {
		if (instance == null) {
			instance = new MingdaoPlatform(platform);
		}
		return instance;
	}

	/** 构造函数 */
	private MingdaoPlatform(Platform plat) {
		super(plat);
	}

	/**
	 * Read by getAuthorizeUrl, getSSOProcessor, getAccessToken and showShareDialog. They stay null
	 * until setAppKeyAndSecret runs.
	 */
	private String appKey;
	private String appSecret;

	/** 设置appKey和appSecret */
	public void setAppKeyAndSecret(String key, String secret) {
		this.appKey = key;
		this.appSecret = secret;
	}

	/**
	 * Sent both in the authorize URL and in the token request; the two values have to match for
	 * the code exchange.
	 */
	private String redirectUri;

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	/** 设置回调url */
	public void setRedirectUri(String uri) {
		this.redirectUri = uri;
	}

	/** 明道应用是否存在优先使用客户端授权 */
	public boolean isMingdaoAppSupported() {
		// Stays false on any failure, so an error here falls back to web authorization instead of
		// propagating.
		boolean supported = false;
		try {
			Context context = platform.getContext();
			// PackageManager throws NameNotFoundException when the package is not installed; the
			// catch below turns that into false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.mingdao", 0);
			if (packageInfo == null) {
				supported = false;
			} else {
				// Installed versions with versionCode below 37 are treated as unable to do client
				// authorization.
				supported = packageInfo.versionCode >= 37;
			}
		} catch (Throwable t) {
			SdkLog.error(t);
		}
		return supported;
	}

	@Override
	public SSOProcessor getSSOProcessor(SSOAuthorizer ssoAct) {
		// Copies the current key, secret and redirect URI into the processor, so changes made
		// after this call do not reach it. Request code 1 identifies its activity result.
		MingdaoSSOProcessor process = new MingdaoSSOProcessor(ssoAct);
		process.setAppKeyAndSecret(appKey, appSecret);
		process.setRedirectUri(redirectUri);
		process.setRequestCode(1);
		return process;
	}

	/**
	 * forWeb true always uses the inherited web flow. Otherwise SSO is tried only when
	 * isMingdaoAppSupported returns true.
	 */
	public void authorize(final AuthorizeListener listener, boolean forWeb) {
		if (forWeb) {
			super.authorize(listener);
		} else {
			if (!isMingdaoAppSupported()) {
				super.authorize(listener);
			} else {
				authorizeWithSSO(new SSOListener() {

					@Override
					public void onFailed(Throwable t) {
						// An SSO failure is logged and retried through the inherited one-argument
						// authorize, the same call the web branch uses, so the listener still gets
						// a result.
						SdkLog.error(t);
						authorize(listener);
					}

					@Override
					public void onComplete(Bundle values) {
						listener.onComplete(values);
					}

					@Override
					public void onCancel() {
						listener.onCancel();
					}
				});
			}
		}
	}

	@Override
	public String getAuthorizeUrl() {
		// https://api.mingdao.com/oauth2/authorize?app_key=YOUR_APP_KEY&redirect_uri=YOUR_REDIRECT_URI
		ShareSDK.logApiEvent("/oauth2/authorize", getPlatformId());
		// Key and redirect URI are concatenated as stored, with no URL encoding. The API event is
		// logged on every call.
		String url = "https://api.mingdao.com/oauth2/authorize?app_key=" + appKey;
		url += "&redirect_uri=" + redirectUri;
		url += "&display=mobile";
		return url;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext authorizeActivity) {
		return new MingdaoWebAuthHelper(authorizeActivity);
	}

	private String accessToken;
	private long expireTime;

	/**
	 * For expiresIn "3600", expireTime becomes now plus 3,600,000 ms. A null or "0" value leaves
	 * any earlier expireTime in place. A parse failure is logged and the token is still kept.
	 */
	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		if (expiresIn != null && !expiresIn.equals("0")) {
			try {
				expireTime = System.currentTimeMillis()
						+ (R.parseLong(expiresIn) * 1000l);
			} catch (Throwable t) {
				SdkLog.error(t);
			}
		}
	}

	private HttpRequester httpRequester = HttpRequester.getInstance();
	private SimpleDateFormat dateFormat;

	@SuppressWarnings("unchecked")
	public void fillUserInfo(Object object, PlatformDb platformDB) {
		try {
			// Built once and reused by later calls through the shared instance.
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
			// Any object that is not a HashMap stores nothing and returns without error.
			if (object instanceof HashMap) {
				HashMap<String, Object> map = (HashMap<String, Object>) object;
				String name = String.valueOf(map.get("name"));
				platformDB.putUserId(String.valueOf(map.get("id")));
				platformDB.put("nickname", name);
				// A missing birth stays null, so no date is parsed for it.
				String birth = (String) map.get("birth");
				if (!TextUtils.isEmpty(birth)) {
					// An unparseable birth string makes parse throw, which the outer catch
					// rethrows, so fields after this point are not stored.
					Date date = dateFormat.parse(birth);
					if (date != null) {
						platformDB.put("birthday", date.getTime() + "");
					}
				}
				platformDB.put("icon", String.valueOf(map.get("avatar")));
				String gender = String.valueOf(map.get("gender"));
				// Codes "1" and "2" become "0" and "1". Anything else, including a missing gender
				// (which valueOf turns into "null"), becomes "2".
				if (gender.equals("1")) {
					gender = "0";
				} else if (gender.equals("2")) {
					gender = "1";
				} else {
					gender = "2";
				}
				platformDB.put("gender", gender);
				if (map.containsKey("grade")) {
					platformDB.put("snsUserLevel", String.valueOf(map.get("grade")));
				}

				// 拼装work信息
				try {
					JSONArray jsWorks = new JSONArray();
					// The top-level company, department and job always form the first work entry,
					// even when they are absent, before any entries from jobs.
					JSONObject jsWork = new JSONObject();
					jsWork.put("company", map.get("company"));
					jsWork.put("dept", map.get("department"));
					jsWork.put("position", map.get("job"));
					jsWorks.put(jsWork);
					if (map.containsKey("jobs")) {
						for (HashMap<String, Object> jobs : (ArrayList<HashMap<String, Object>>) map.get("jobs")) {
							jsWork = new JSONObject();
							jsWork.put("company", jobs.get("name"));
							jsWork.put("position", jobs.get("title"));
							String startDate = (String) jobs.get("startDate");
							if (startDate != null) {
								try {
									String[] splits = startDate.split("-");
									// The first two dash-separated pieces are combined as first
									// times 100 plus second. A date without a dash fails at
									// splits[1] and stores 0 instead.
									int startInt = R.parseInt(splits[0]) * 100
											+ R.parseInt(splits[1]);
									jsWork.put("start_date", startInt);
								} catch (Throwable t) {
									SdkLog.error(t);
									jsWork.put("start_date", 0);
								}
							}
							String endDate = (String) jobs.get("endDate");
							if (endDate != null) {
								try {
									String[] splits = endDate.split("-");
									int endInt = R.parseInt(splits[0]) * 100
											+ R.parseInt(splits[1]);
									jsWork.put("end_date", endInt);
								} catch (Throwable t) {
									SdkLog.error(t);
									jsWork.put("end_date", 0);
								}
							}
							jsWorks.put(jsWork);
						}
					}
					platformDB.put("workJSONArrayStr", jsWorks.toString());
				} catch (Throwable t) {
					SdkLog.error(t);
				}

				// 拼装education信息
				try {
					// Each entry gets background 0. An error in this block or the work block is
					// logged and skips only that field, not the rest of the user info.
					JSONArray jsEdus = new JSONArray();
					if (map.containsKey("educations")) {
						for (HashMap<String, Object> edus : (ArrayList<HashMap<String, Object>>) map.get("educations")) {
							JSONObject jsEdu = new JSONObject();
							jsEdu.put("background", 0);
							jsEdu.put("school", edus.get("name"));
							String school = (String) edus.get("name");
							if (school != null) {
								try {
									String[] splits = school.split("-");
									int startInt = R.parseInt(splits[0]);
									jsEdu.put("year", startInt);
								} catch (Throwable t) {
									SdkLog.error(t);
									jsEdu.put("year", 0);
								}
							}
							jsEdus.put(jsEdu);
						}
					}
					platformDB.put("educationJSONArrayStr", jsEdus.toString());
				} catch (Throwable t) {
					SdkLog.error(t);
				}
			}
		} catch (Throwable t) {
			// Rethrows the original exception unchanged, checked or not, without wrapping it.
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getUserDetail(String uid) {
		String path = "/passport/detail";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// Base组参数
		params.add(new KVPair<String>("access_token", accessToken));
		params.add(new KVPair<String>("format", "json"));
		// With no uid the request goes to /passport/detail without u_id. A uid switches it to
		// /user/detail.
		if (uid != null) {
			path = "/user/detail";
			params.add(new KVPair<String>("u_id", uid));
		}
		String url = "https://api.mingdao.com" + path;
		String ret = httpRequester.httpGet(url, params, (ArrayList<KVPair<String>>) null,
				(ArrayList<KVPair<String>>) null, path, getPlatformId());
		// An empty or null response gives null rather than an empty map.
		if (!TextUtils.isEmpty(ret)) {
			return new JsonMapper().jsonToMap(ret);
		}
		return null;
	}

	public void showShareDialog(String url, String text, String imgUrl,
			PlatformActionListener listener) {
		try {
			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append("http://www.mingdao.com/share?");
			// The appkey goes in unencoded, unlike the url, title and picture.
			sbUrl.append("url=" + UrlUtils.encode(url, "utf-8") + "&");
			sbUrl.append("appkey=" + appKey + "&");
			if (!TextUtils.isEmpty(text)) {
				// Text longer than 2080 characters is cut to 2077 plus "...". A 3000-character
				// text therefore becomes exactly 2080 characters before encoding.
				if (text.length() > 2080) {
					text = text.substring(0, 2080 - 3) + "...";
				}
				sbUrl.append("title=" + UrlUtils.encode(text, "utf-8") + "&");
			}
			if (!TextUtils.isEmpty(imgUrl)) {
				sbUrl.append("pic=" + UrlUtils.encode(imgUrl, "utf-8"));
			}
			MingdaoShareDialog mdsDlg = new MingdaoShareDialog();
			mdsDlg.setUrl(sbUrl.toString(), false);
			mdsDlg.setPlatformActionListener(listener);
			mdsDlg.show(platform.getContext(), null);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** 在使用authorzie（）授权成功后，使用此方法获取accessToken，注意，此方法要在子线程内调用 */
	public String getAccessToken(Context context, String code) {
		ArrayList<KVPair<String>> getParams = new ArrayList<KVPair<String>>();

		getParams.add(new KVPair<String>("app_key", appKey));
		getParams.add(new KVPair<String>("app_secret", appSecret));
		getParams.add(new KVPair<String>("grant_type", "authorization_code"));
		getParams.add(new KVPair<String>("format", "json"));
		getParams.add(new KVPair<String>("code", code));
		getParams.add(new KVPair<String>("redirect_uri", redirectUri));

		// Returns the raw response body and does not store anything, so the caller must parse it
		// and pass the token to setAccessToken.
		String ret = httpRequester.httpPost("https://api.mingdao.com/oauth2/access_token",
				getParams, "/oauth2/access_token", getPlatformId());
		ShareSDK.logApiEvent("/oauth2/access_token", getPlatformId());
		return ret;
	}

	/** 重新抛出异常，无需声明受检异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException, so checked exceptions pass through
		// undeclared. The method never returns; its return type only lets callers write throw
		// before it.
		throw (T) thrown;
	}
}
