/*
 * Builds the VK OAuth authorize request and calls the VK HTTP API to read a user profile and post
 * to a wall, optionally with an uploaded photo. One shared instance holds clientId, scope and
 * redirectUri for the authorize URL, and accessToken, which is added to every API request, so
 * setClientId should run before getAuthorizeUrl and setAccessToken before any API call. A share
 * either downloads a remote image on a new thread and starts again with the local file, or runs
 * getWallUploadUrl, uploadPhoto, saveWallPhoto and then postToWall, which reports the result to
 * the listener. Failures on the caller's thread are rethrown unchecked through sneakyThrow.
 */
package cn.sharesdk.vkontakte;

import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.NameValuePair;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.utils.JsonMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VkontakteClient extends BaseApi {

	/**
	 * Created by the first getInstance call with that call's Platform; later calls return the same
	 * instance whatever Platform they pass.
	 */
	private static VkontakteClient api;

	public static VkontakteClient getInstance(Platform plat) {
		if (api == null) {
			api = new VkontakteClient(plat);
		}
		return api;
	}

	private String clientId;
	private String[] scope;
	private String redirectUri;

	private VkontakteClient(Platform plat) {
		super(plat);
	}

	public void setClientId(String clientId) {
		// redirectUri is only assigned here, so building the authorize URL before this call
		// appends the text "null" as redirect_uri.
		this.clientId = clientId;
		this.redirectUri = "https://oauth.vk.com/blank.html";
	}

	public void setScope(String[] scope) {
		this.scope = scope;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext ac) {
		return new VkontakteWebviewClient(ac);
	}

	@Override
	public String getAuthorizeUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://oauth.vk.com/authorize?");
		sb.append("client_id=").append(clientId);
		// A scope of {"photos","wall","friends"} becomes "&scope=photos,wall,friends"; a null or
		// empty array falls back to photos,wall.
		if (scope != null && scope.length > 0) {
			sb.append("&scope=").append(TextUtils.join(",", scope));
		} else {
			sb.append("&scope=photos,wall");
		}
		sb.append("&redirect_uri=").append(redirectUri);
		sb.append("&display=mobile");
		sb.append("&v=5.2");
		// Asks for the OAuth implicit grant, where the token comes back in the redirect instead of
		// an authorization code.
		sb.append("&response_type=token");

		ShareSDK.logApiEvent("/authorize", getPlatformId());
		return sb.toString();
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	public void authorize(AuthorizeListener listener) {
		super.authorize(listener);
	}

	private String accessToken;

	public void setAccessToken(String accessToken) {
		// Sent as access_token by every API method below, so it must be set before any of them
		// run.
		this.accessToken = accessToken;
	}

	/**
	 * Returns the first object of the "response" array. An empty body or an empty JSON object
	 * throws "response is empty"; a missing or empty array throws with the raw body as its
	 * message.
	 */
	public HashMap<String, Object> getUserInfo(String uid) throws Throwable {
		String uri = "https://api.vk.com/method/users.get";
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("user_ids", uid));
		nvps.add(new NameValuePair("fields", "uid,first_name,last_name,sex,bdate,city,country,photo_50,photo_100,photo_200_orig,photo_200,photo_400_orig,photo_max,photo_max_orig,online,lists,screen_name,has_mobile,contacts,education,universities,schools,can_post,can_see_all_posts,can_write_private_message,status,last_seen,relation,counters,nickname"));
		nvps.add(new NameValuePair("name_case", "nom"));
		nvps.add(new NameValuePair("access_token", accessToken));
		String ret = HttpRequester.getInstance().
				httpGet(uri, nvps, null, null, "/users.get", getPlatformId());
		if (ret != null && ret.length() > 0) {
			HashMap<String, Object> hashMap = new JsonMapper().jsonToMap(ret);
			if (hashMap != null && hashMap.size() > 0) {
				ArrayList<Object> users = (ArrayList<Object>) hashMap.get("response");
				if (users != null && users.size() > 0) {
					return (HashMap<String, Object>) users.get(0);
				} else {
					throw new Throwable(ret);
				}
			} else {
				throw new Throwable("response is empty");
			}
		} else {
			throw new Throwable("response is empty");
		}
	}

	/**
	 * The group id is optional. Returns upload_url as text, or null when the body, the map or the
	 * "response" object is empty; an "error" key is thrown and then rethrown unchecked, so the
	 * method declares no exception.
	 */
	public String getWallUploadUrl(String gid) {
		try {
			String uri = "https://api.vk.com/method/photos.getWallUploadServer";
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (!TextUtils.isEmpty(gid)) {
				nvps.add(new NameValuePair("group_id", gid));
			}
			nvps.add(new NameValuePair("access_token", accessToken));
			String ret = HttpRequester.getInstance().
					httpGet(uri, nvps, null, null, "/photos.getWallUploadServer", getPlatformId());
			if (!TextUtils.isEmpty(ret)) {
				HashMap<String, Object> hashMap = new JsonMapper().jsonToMap(ret);
				if (hashMap != null && hashMap.size() > 0) {
					if (hashMap.containsKey("error")) {
						throw new Throwable(ret);
					}
					HashMap<String, Object> response = (HashMap<String, Object>) hashMap.get("response");
					if (response != null && response.size() > 0) {
						Object val = response.get("upload_url");
						return (val == null ? null : String.valueOf(val));
					}
				}
			}
			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Adds the token with "&", so the upload URL is expected to carry a query string already. The
	 * file goes up as field "file1" through a new HttpRequester with no log tag. Returns the
	 * parsed reply, or null when imgPath is empty or the reply is empty.
	 */
	private HashMap<String, Object> uploadPhoto(String uploadUrl, 
			String imgPath, float latitude, float longitude) throws Throwable {
		if (imgPath != null && imgPath.length() > 0) {
			uploadUrl += "&access_token=" + accessToken;
			NameValuePair file = new NameValuePair("file1", imgPath);
			HttpRequester r = new HttpRequester();
			String ret = r.httpPost(uploadUrl, null, file, null, null);
			if (ret != null && ret.length() > 0) {
				HashMap<String, Object> hashMap = new JsonMapper().jsonToMap(ret);
				if (hashMap != null && hashMap.size() > 0) {
					if (hashMap.containsKey("error")) {
						throw new Throwable(ret);
					}
					return hashMap;
				}
			}
		}
		return null;
	}

	/**
	 * Turns the upload reply into an attachment id: owner_id 123 and pid 456 give "photo123_456".
	 * A missing owner_id or pid fails when the null is unboxed to int.
	 */
	public String saveWallPhoto(String user_id, 
			String group_id, String photo, int server, String hash) throws Throwable {
		String uri = "https://api.vk.com/method/photos.saveWallPhoto";		
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new NameValuePair("user_id", user_id));
		if (!TextUtils.isEmpty(group_id)) {
			nvps.add(new NameValuePair("group_id", group_id));
		}
		nvps.add(new NameValuePair("photo", photo));
		nvps.add(new NameValuePair("server", String.valueOf(server)));
		nvps.add(new NameValuePair("hash", hash));
		nvps.add(new NameValuePair("access_token", accessToken));
		String ret = HttpRequester.getInstance().
				httpPost(uri, nvps, "/photos.saveWallPhoto", getPlatformId());
		if (ret != null && ret.length() > 0) {
			HashMap<String, Object> hashMap = new JsonMapper().jsonToMap(ret);
			if (hashMap != null && hashMap.size() > 0) {
				ArrayList<Object> response = (ArrayList<Object>) hashMap.get("response");
				if (response != null && response.size() > 0) {
					HashMap<String, Object> map = (HashMap<String, Object>) response.get(0);
					if (map != null && map.size() > 0) {
						if (map.containsKey("error")) {
							throw new Throwable(ret);
						}
						int uid = (Integer) map.get("owner_id");
						int pid = (Integer) map.get("pid");
						return ("photo" + uid + "_" + pid);
					}
				}
			}
		}
		return null;
	}

	public void share(final String owner_id, 
			final boolean friends_only, final String message, 
			String imgPath, String imgUrl, String gid, 
			final String attachments, final float lat, 
			final float lng, final PlatformActionListener listener) {
		try {
			// At least one of message, imgPath or imgUrl must be non-empty.
			if (TextUtils.isEmpty(message) 
					&& TextUtils.isEmpty(imgPath) 
					&& TextUtils.isEmpty(imgUrl)) {
				throw new Throwable("both text and image are null");
			}

			// A null or missing local file sends the share down the imgUrl path or to a text-only
			// post.
			if (imgPath == null || !new File(imgPath).exists()) {
				if (!TextUtils.isEmpty(imgUrl)) {
					final String finalGid = gid;
					final String finalImgUrl = imgUrl;
					// download the remote image first, then share it as a local file
					new Thread() {
						public void run() {
							try {
								String imgPath = HttpRequester.getInstance().
										downloadFile(platform.getContext(), finalImgUrl);
								// The second pass passes imgUrl as null, so it never downloads
								// again; if the downloaded file is still missing, it posts without
								// the image. Errors on this thread go to listener.onError, while
								// errors on the caller's thread are thrown to the caller instead.
								share(owner_id, friends_only, message, 
										imgPath, null, finalGid, attachments, lat, lng, listener);
							} catch (Throwable t) {
								if (listener != null) {
									listener.onError(platform, Platform.ACTION_SHARE, t);
								}
							}
						}
					}.start();
				} else {
					postToWall(owner_id, friends_only, message, 
							attachments, lat, lng, listener);
				}
			} else {
				// With no gid the photo goes to the user's own wall.
				final String url = getWallUploadUrl(gid);
				String img_attm = null;
				if (url != null) {
					HashMap<String, Object> response = uploadPhoto(url, imgPath, lat, lng);
					// Upload and save run only when an upload URL and an upload reply came back;
					// without them the post goes out with only the caller's attachments.
					if (response != null) {
						img_attm = saveWallPhoto(owner_id, gid, 
								String.valueOf(response.get("photo")), 
								(Integer) response.get("server"), 
								String.valueOf(response.get("hash")));
					}
				}
				// An uploaded "photo1_2" plus caller attachments "video3_4" gives
				// "photo1_2,video3_4".
				if (!TextUtils.isEmpty(attachments)) {
					img_attm = (img_attm == null ? attachments : img_attm + "," + attachments);
				}
				postToWall(owner_id, friends_only, message, img_attm, lat, lng, listener);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void postToWall(String owner_id, boolean friends_only, String message, 
			String attachments, float lat, float lng, PlatformActionListener listener) {
		try {
			String uri = "https://api.vk.com/method/wall.post";
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new NameValuePair("owner_id", owner_id));
			// friends_only is sent as "1" or "0"; from_group is always "1".
			nvps.add(new NameValuePair("friends_only", friends_only ? "1" : "0"));
			nvps.add(new NameValuePair("from_group", "1"));
			nvps.add(new NameValuePair("message", message));
			if (!TextUtils.isEmpty(attachments)) {
				nvps.add(new NameValuePair("attachments", attachments));
			}
			// Latitude and longitude are each sent only when inside -180 to 180; a value such as
			// 999 leaves that parameter out.
			if (lat >= -180.0f && lat <= 180.0f) {
				nvps.add(new NameValuePair("lat", String.valueOf(lat)));
			}
			if (lng >= -180.0f && lng <= 180.0f) {
				nvps.add(new NameValuePair("lng", String.valueOf(lng)));
			}
			nvps.add(new NameValuePair("access_token", accessToken));
			String ret = HttpRequester.getInstance().
					httpPost(uri, nvps, "/wall.post", getPlatformId());
			// The listener gets onComplete with the parsed map, or with null when the reply is
			// empty or parses to an empty map. An "error" key is thrown instead of reported
			// through the listener.
			if (ret != null && ret.length() > 0) {
				HashMap<String, Object> hashMap = new JsonMapper().jsonToMap(ret);
				if (hashMap != null && hashMap.size() > 0) {
					if (hashMap.containsKey("error")) {
						throw new Throwable(ret);
					}
					if (listener != null) {
						listener.onComplete(platform, Platform.ACTION_SHARE, hashMap);
					}
				} else {
					if (listener != null) {
						listener.onComplete(platform, Platform.ACTION_SHARE, null);
					}
				}
			} else {
				if (listener != null) {
					listener.onComplete(platform, Platform.ACTION_SHARE, null);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so it does no runtime check and any checked throwable leaves
		// the method undeclared. The RuntimeException return type lets callers write "throw
		// sneakyThrow(t)", so the compiler sees their method end there.
		throw (T) thrown;
	}
	
}
