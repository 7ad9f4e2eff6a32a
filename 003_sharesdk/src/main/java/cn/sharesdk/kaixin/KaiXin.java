/*
 * Connects the share framework's Platform lifecycle to the KaiXin web API. Developer info is
 * loaded into a shared KaiXinApi before each request, and authorization stores the returned token,
 * expiry and refresh token in db. Share, user-info and custom requests turn the api's parsed JSON
 * maps into listener callbacks: a null map or one with an error key goes to onError, anything else
 * to onComplete. For the own user, profile fields are also copied into db: a birthday parsed from
 * Chinese date text, plus education and career entries as JSON arrays. Following, timeline and
 * friend-list actions only report a cancel.
 */
package cn.sharesdk.kaixin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.event.ShareEvent;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.JsonMapper;
import cn.sharesdk.framework.utils.SdkLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 开心网平台接口的实现类 */
public class KaiXin extends Platform {
	/**
	 * Markers searched for in the birthday text. shortYearMarker follows a two-digit year, which
	 * gets "19" prefixed; yearMarker follows a full year; monthMarker splits the month from the
	 * day.
	 */
	private static final String shortYearMarker = String.valueOf('后');
	private static final String yearMarker = String.valueOf('年');
	private static final String monthMarker = String.valueOf('月');
	public static final String NAME = KaiXin.class.getSimpleName();
	/**
	 * The process-wide instance from KaiXinApi.getInstance, so its client id, redirect URI and
	 * token are shared with every other KaiXin object.
	 */
	private KaiXinApi api;
	private String appKey; // 注册应用时获取到的Key
	private String redirectUri; // 用户授权成功后，页面将跳转至此地址，授权接口将从此URL的Hash中取出用户的AccessToken

	public KaiXin(Context context) {
		super(context);
		api = KaiXinApi.getInstance(this);
	}

	protected void initDevInfo(String platformName) {
		appKey = getDevinfo("AppKey");
		redirectUri = getDevinfo("RedirectUri");
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	public int getPlatformId() {
		return 8;
	}

	/**
	 * Fills the same two fields as initDevInfo, passing getNetworkDevinfo both the network key
	 * name and the local key name.
	 */
	protected void setNetworkDevinfo() {
		appKey = getNetworkDevinfo("api_key", "AppKey");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}

	/**
	 * Loads the credentials and the requested scopes into the api before the web flow starts. A
	 * null permissions array makes getAuthorizeUrl fall back to its default scopes.
	 */
	protected void doAuthorize(String[] permissions) {
		api.setClientId(appKey);
		api.setRedirectUri(redirectUri);
		api.setScopes(permissions);	
		api.authorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {				
				String token = values.getString("access_token");
				db.putToken(token);
				// A missing or non-numeric expires_in makes parseLong throw; the empty catch keeps
				// the expiry at 0 instead of failing authorization.
				long expiresIn = 0;
				try {
					expiresIn = Long.parseLong(values.getString("expires_in"));
				} catch (Throwable t) {}
				db.putExpiresIn(expiresIn);
				String refreshToken = values.getString("refresh_token");
				db.put("refresh_token", refreshToken);
				// Sets the token on the api right away, so requests made after authorization are
				// signed without first going through checkAuthorize.
				api.setAccessToken(token);
				afterRegister(ACTION_AUTHORIZING, null);
			}
			
			public void onError(Throwable e) {
				if(listener != null) {
					listener.onError(KaiXin.this, ACTION_AUTHORIZING, e);
				}
			}
			
			public void onCancel() {
				if(listener != null) {
					listener.onCancel(KaiXin.this, ACTION_AUTHORIZING);
				}
			}
		});		
		
	}

	protected void doShare(Platform.ShareParams shareParams) {
		String text = shareParams.getText();
		// Empty or null text is rejected before any network call is made.
		if (TextUtils.isEmpty(text)) {
			if (listener != null) {
				Throwable t = new Throwable("Share text should not be empty or null!");
				listener.onError(this, ACTION_SHARE, t);
			}
			return;
		}
		text = getShortLintk(text, false);
		String imagePath = shareParams.getImagePath();
		String imageUrl = shareParams.getImageUrl();
		// The result is null when the post fails, its reply can't be read, or the reply has no
		// rid. On success it is the record map that addRecord fetches after posting.
		HashMap<String, Object> response = api.addRecord(text, imagePath, imageUrl);
		if (response == null) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, new Throwable(" response is null"));
			}
			return;
		} else if (response.containsKey("error")) {
			if (listener != null) {
				JsonMapper mapper = new JsonMapper();
				String message = mapper.toJson(response);
				listener.onError(this, ACTION_SHARE, new Throwable(message));
			}
			return;
		}

		// Puts the caller's parameters into the success map under ShareParams, next to the server
		// fields.
		response.put("ShareParams", shareParams);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, response);
		}
	}

	/**
	 * If isValid holds, reloads the credentials and the stored token into the shared api and
	 * returns true, so the action can run. Otherwise it starts authorization for this action and
	 * extra and returns false.
	 */
	protected boolean checkAuthorize(int action, Object extra) {
		if (isValid()) {
			api.setClientId(appKey);
			api.setRedirectUri(redirectUri);
			String token = db.getToken();
			api.setAccessToken(token);
			return true;
		} else {
			innerAuthorize(action, extra);
		}
		return false;
	}

	/**
	 * A null userId fetches the authorized user's own profile and, on success, copies its fields
	 * into db. Any other id only fetches the profile and reports the map.
	 */
	@SuppressWarnings("unchecked")
	protected void userInfor(String userId) {
		HashMap<String, Object> response;
		if (userId == null) {
			response = api.getSelfUserInfo();
		} else {
			response = api.getUserInfo(userId);
		}
		if (response == null) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, new Throwable(" response is null"));
			}
			return;
		} else if (response.containsKey("error")) {
			if (listener != null) {
				JsonMapper mapper = new JsonMapper();
				String message = mapper.toJson(response);
				listener.onError(this, ACTION_USER_INFOR, new Throwable(message));
			}
			return;
		}
		SdkLog.info("%s get user infor response %s", KaiXin.NAME, response);
		
		// Each field goes through String.valueOf, so a missing key is stored as the text "null".
		if (userId == null) {
			db.putUserId(String.valueOf(response.get("uid")));
			db.put("nickname", String.valueOf(response.get("name")));
			db.put("icon", String.valueOf(response.get("logo120")));
			db.put("gender", String.valueOf(response.get("gender")));
			String userJsonUrl = "http://www.kaixin001.com/home/?uid=" + String.valueOf(response.get("uid"));
			db.put("snsUserUrl", userJsonUrl);
			db.put("resume", String.valueOf(response.get("intro")));

			// Example: "85后3月12日" contains the short-year marker, giving year 1985, month 3 and
			// day "12日" with its last char dropped. "1985-3-12 00:00:00" is then passed to
			// R.strToDate. Text with neither marker stores 0. Any exception is logged and stores
			// no birthday.
			try {
				long birthday = 0;
				String date = String.valueOf(response.get("birthday"));
				if (date.contains(shortYearMarker)) {
					String year = "19" + date.substring(0, date.indexOf(shortYearMarker));
					String[] dd = date.substring(date.indexOf(shortYearMarker) + 1).split(monthMarker);
					String month = dd[0];
					String day = dd[1].substring(0, dd[1].length() - 1);
					birthday = R.strToDate(year + '-' + month + '-' + day + " 00:00:00");
				} else if (date.contains(yearMarker)) {
					String year = date.substring(0, date.indexOf(yearMarker));
					String[] dd = date.substring(date.indexOf(yearMarker) + 1).split(monthMarker);
					String month = dd[0];
					String day = dd[1].substring(0, dd[1].length() - 1);
					birthday = R.strToDate(year + '-' + month + '-' + day + " 00:00:00");
				}
				db.put("birthday", String.valueOf(birthday));
			} catch(Throwable t) {
				SdkLog.error(t);
			}

			// Each education entry becomes a JSON object whose school_type and background are
			// always 0. The array is stored only if it has at least one entry.
			JSONArray educationList = new JSONArray();
			ArrayList<HashMap<String, Object>> educations;
			educations = (ArrayList<HashMap<String, Object>>) response.get("education");
			if (educations != null) {
				for (int i = 0; i < educations.size(); i++) {
					JSONObject mapData = new JSONObject();
					// school_type: 学校类别
					try {
						mapData.put("school_type", 0);
						mapData.put("school", String.valueOf(educations.get(i).get("school")));
						mapData.put("classes", String.valueOf(educations.get(i).get("class")));
						mapData.put("background", 0);
						try {
							// A year that is null or not an Integer falls into the catch and is
							// stored as 0.
							mapData.put("year", (Integer) educations.get(i).get("year"));
						} catch (Throwable t) {
							mapData.put("year", 0);
						}
					} catch (JSONException ex) {
						SdkLog.error(ex);
					}
					educationList.put(mapData);
				}
			}
			if (educationList.length() > 0) {
				db.put("educationJSONArrayStr", educationList.toString());
			}

			// The server's career entries become JSON objects: industry and dept are left empty,
			// and the server's dept value is written as position.
			JSONArray workList = new JSONArray();
			ArrayList<HashMap<String, Object>> works;
			works = (ArrayList<HashMap<String, Object>>) response.get("career");
			if (works != null) {
				for (int i = 0; i < works.size(); i++) {
					JSONObject mapData = new JSONObject();
					try {
						mapData.put("company", String.valueOf(works.get(i).get("company")));
						// 所属行业
						mapData.put("industry", "");
						// 所属部门
						mapData.put("dept", "");
						// 职位名称
						mapData.put("position", String.valueOf(works.get(i).get("dept")));
						// 开始时间，格式: yyyyMM
						String beginmonth = works.get(i).get("beginmonth") == null ? "" : String.valueOf(works.get(i).get("beginmonth"));
						// A missing or empty month becomes "00" and a one-digit month gets its
						// leading zero: with year 2010 and month "5" the start date is 201005.
						beginmonth = TextUtils.isEmpty(beginmonth) ? "00" : beginmonth.length() == 1 ? "0" + beginmonth : beginmonth;
						// A missing beginyear turns into the text "null", so "null05" fails
						// parseInt and start_date becomes 0.
						String startDate = String.valueOf(works.get(i).get("beginyear")) + beginmonth;
						try {
							mapData.put("start_date", Integer.parseInt(startDate));
						} catch (Throwable t) {
							mapData.put("start_date", 0);
						}
						// 结束时间，格式yyyyMM
						String endmonth = works.get(i).get("endmonth") == null ? "" : String.valueOf(works.get(i).get("endmonth"));
						// Pads endmonth the same way as beginmonth; for example, endyear 2012 with
						// month "11" gives end_date 201211.
						endmonth = TextUtils.isEmpty(endmonth) ? "00" : endmonth.length() == 1 ? "0" + endmonth : endmonth;
						String endDate = String.valueOf(works.get(i).get("endyear")) + endmonth;
						try {
							mapData.put("end_date", Integer.parseInt(endDate));
						} catch (Throwable t) {
							mapData.put("end_date", 0);
						}
					} catch (JSONException ex) {
						SdkLog.error(ex);
					}
					workList.put(mapData);
				}
			}
			if (workList.length() > 0) {
				db.put("workJSONArrayStr", workList.toString());
			}
		}
		
		// The listener gets the raw response map whether or not the profile was copied into db.
		if(listener != null) {
			listener.onComplete(this, ACTION_USER_INFOR, response);
		}
	}
	
	/**
	 * Builds statistics content from doShare's result map. The first record's rid becomes the id,
	 * the src of its first picture becomes the image URL, and the record itself becomes the
	 * response.
	 */
	@SuppressWarnings("unchecked")
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams shareParams, HashMap<String, Object> results) {
		ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		content.text = shareParams.getText();
		if (results != null) {
			ArrayList<HashMap<String, Object>>  data = (ArrayList<HashMap<String, Object>>)results.get("data");
			if (data != null) {
				content.id = String.valueOf(data.get(0).get("rid"));
				HashMap<String, Object> main = (HashMap<String, Object>)data.get(0).get("main");
				ArrayList<HashMap<String, Object>> pics = (ArrayList<HashMap<String, Object>>)main.get("pics");
				if(pics.size() > 0 && pics.get(0)!=null && pics.get(0).get("src")!=null){
					content.imageUrls.add(String.valueOf(pics.get(0).get("src")));
				}
				content.response = data.get(0);
			}
		}
		return content;
	}

	/**
	 * Following a user is not supported on this platform, so the action only reports a cancel.
	 */
	protected void follow(String account) {
		if(listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}
	
	/**
	 * Timelines are not supported, so the action only reports a cancel.
	 */
	protected void timeline(int count, int page, String account) {
		
		if(listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	/**
	 * Friend lists are not supported, so the action only reports a cancel.
	 */
	protected void getFriendList(int count, int page, String cursor) {
		
		if(listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}		
	}
	
	/**
	 * Unlike share and user info, an empty map also counts as a failure here, and either an error
	 * or an error_code key marks the reply as an error.
	 */
	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> files) {
		HashMap<String, Object> postResponse = api.customRequest(url,method,params,files);
		if(postResponse!=null && postResponse.size()>0){
			if(postResponse.containsKey("error") || postResponse.containsKey("error_code")){
				JsonMapper mapper = new JsonMapper();
				String message = mapper.toJson(postResponse);
				if (listener != null) {
					listener.onError(this, action, new Throwable(message));
				}
				return;
			}else{
				if(listener != null) {
					listener.onComplete(this, action, postResponse);
				}
			}
		}else{
			if (listener != null) {
				listener.onError(this, action, new Throwable("response is null"));
			}
		}
	}
	
	public static class ShareParams extends Platform.ShareParams {
		public String imageUrl;
	}
}
