/*
 * Wraps the VKontakte web API for one platform. It builds an authorize URL that returns the token
 * directly, and once setAccessToken has stored that token, it sends the token as access_token with
 * every users.get, friends.get, photo and wall.post request. Sharing a local image runs
 * getWallUploadUrl, uploadPhoto and saveWallPhoto in that order, turning the upload reply into a
 * photo attachment that postToWall sends with the message. A remote image is first downloaded on a
 * new thread, and the share is then retried with the local path. Client id, scopes and token live
 * in fields of one shared instance.
 */
package cn.sharesdk.vkontakte;

import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.utils.JsonMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** VKontakte开放API调用类 */
public class VkontakteApi extends BaseApi {
	/**
	 * Set by setClientId and written as client_id into the authorize URL.
	 */
	private String clientId;
	private String redirectUri;
	/**
	 * Joined with commas into the scope parameter; null or an empty array falls back to
	 * photos,wall.
	 */
	private String[] scopes;
	/**
	 * Must be set through setAccessToken before any API method here runs, since each request
	 * copies it into its parameters.
	 */
	private String accessToken;

	/**
	 * Created on the first getInstance call; later calls return the same object and ignore their
	 * platform argument.
	 */
	private static VkontakteApi instance;

	/** 返回单例实例 */
	public static VkontakteApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new VkontakteApi(platform);
		}

		return instance;
	}

	private VkontakteApi(Platform platform) {
		super(platform);
	}

	/** 设置clientId */
	public void setClientId(String clientId) {
		this.clientId = clientId;
		// The redirect URI is fixed here rather than passed in, so getRedirectUri returns null
		// until setClientId has run.
		redirectUri = "https://oauth.vk.com/blank.html";
	}

	/** 设置权限集合 */
	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext webAct) {
		return new VkontakteWebviewClient(webAct);
	}

	/** 获取请求授权的地址 */
	@Override
	public String getAuthorizeUrl() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("https://oauth.vk.com/authorize?");
		urlBuilder.append("client_id=").append(clientId);
		// For scopes {"photos","wall","friends"} this appends &scope=photos,wall,friends.
		if (scopes != null && scopes.length > 0) {
			urlBuilder.append("&scope=").append(TextUtils.join(",", scopes));
		} else {
			urlBuilder.append("&scope=photos,wall");
		}
		urlBuilder.append("&redirect_uri=").append(redirectUri);
		urlBuilder.append("&display=mobile");
		urlBuilder.append("&v=5.2");
		// response_type=token asks for the token in the redirect itself, so this class has no
		// code-for-token exchange.
		urlBuilder.append("&response_type=token");

		// The event is logged each time the URL is built, before it is returned.
		ShareSDK.logApiEvent("/authorize", getPlatformId());
		return urlBuilder.toString();
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * Public entry point to the inherited authorize flow, which uses this class as its BaseApi.
	 */
	public void startAuthorize(AuthorizeListener listener) {
		authorize(listener);
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Takes the user id and returns only the first entry of the "response"
	 * array; throws if the body, parsed map or array is empty.
	 */
	public HashMap<String, Object> getUserInfo(String userId) throws Throwable {
		String url = "https://api.vk.com/method/users.get";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("user_ids", userId));
		// The same field list is sent by getFriends, so both calls return user maps with the same
		// keys.
		params.add(new KVPair<String>("fields", "uid,first_name,last_name,sex," +
				"bdate,city,country,photo_50,photo_100,photo_200_orig," +
				"photo_200,photo_400_orig,photo_max,photo_max_orig,online," +
				"lists,screen_name,has_mobile,contacts,education,universities," +
				"schools,can_post,can_see_all_posts,can_write_private_message," +
				"status,last_seen,relation,counters,nickname"));
		params.add(new KVPair<String>("name_case", "nom"));
		params.add(new KVPair<String>("access_token", accessToken));
		String serverRet = HttpRequester.getInstance().httpGet(url, params, null,
				null, "/users.get", getPlatformId());
		if (serverRet == null || serverRet.length() <= 0) {
			throw new Throwable("response is empty");
		}
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> data = hashon.jsonToMap(serverRet);
		if (data == null || data.size() <= 0) {
			throw new Throwable("response is empty");
		}
		ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) data.get("response");
		if (users == null || users.size() <= 0) {
			// A missing or empty list throws with the raw body as its message, so an API error
			// text reaches the caller.
			throw new Throwable(serverRet);
		}
		return users.get(0);		
	}
	
	/**
	 * Asks for the wall photo upload address; a non-empty groupId targets that group's wall. It
	 * returns null on an empty body, an empty map or an empty response object, but throws the raw
	 * body when the reply has an error key.
	 */
	public String getWallUploadUrl(String groupId) {
		try {
			String url = "https://api.vk.com/method/photos.getWallUploadServer";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			if (!TextUtils.isEmpty(groupId)) {
				params.add(new KVPair<String>("group_id", groupId));
			}
			params.add(new KVPair<String>("access_token", accessToken));
			String serverRet = HttpRequester.getInstance().httpGet(url, params, null,
					null, "/photos.getWallUploadServer", getPlatformId());
			if (TextUtils.isEmpty(serverRet)) {
				return null;
			}
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> data = hashon.jsonToMap(serverRet);
			if (data == null || data.size() <= 0) {
				return null;
			}
			if (data.containsKey("error")) {
				throw new Throwable(serverRet);
			}
			data = (HashMap<String, Object>) data.get("response");
			if (data == null || data.size() <= 0) {
				return null;
			}
			Object st = data.get("upload_url");
			return st == null ? null : String.valueOf(st);
		} catch (Throwable t) {
			// rethrow throws the same throwable unchecked, so callers get the original error
			// although the method declares none.
			throw rethrow(t);
		}
	}
	
	/**
	 * POSTs the file under the part name file1 and returns the parsed reply, whose photo, server
	 * and hash fields shareContent passes to saveWallPhoto. An empty path, body or map gives null;
	 * an error key throws the raw body.
	 */
	private HashMap<String, Object> uploadPhoto(String uploadUrl, String imagePath,
			float latitude, float longitude) throws Throwable {
		if (imagePath == null || imagePath.length() <= 0) {
			return null;
		}
		
		// The token is joined with an & separator, so uploadUrl is expected to carry a query
		// string already.
		uploadUrl = uploadUrl + "&access_token=" + accessToken;
		KVPair<String> fileKvp = new KVPair<String>("file1", imagePath);
		String serverRet = HttpRequester.getInstance().httpPost(uploadUrl, null, fileKvp, null,
				null);
		if (serverRet == null || serverRet.length() <= 0) {
			return null;
		}
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> values = hashon.jsonToMap(serverRet);
		if (values == null || values.size() <= 0) {
			return null;		
		}
		if (values.containsKey("error")) {
			throw new Throwable(serverRet);
		}
		return values;
	}
	
	/**
	 * Registers the uploaded photo and returns its attachment id from owner_id and pid. For
	 * example, owner_id 123 and pid 456 give photo123_456. Empty replies return null, and an error
	 * key on the first item throws the raw body.
	 */
	public String saveWallPhoto(String uid, String groupId, String photo, int server, String hash) throws Throwable {
		String url = "https://api.vk.com/method/photos.saveWallPhoto";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("user_id", uid));
		if (!TextUtils.isEmpty(groupId)) {
			params.add(new KVPair<String>("group_id", groupId));
		}
		params.add(new KVPair<String>("photo", photo));
		params.add(new KVPair<String>("server", String.valueOf(server)));
		params.add(new KVPair<String>("hash", hash));
		params.add(new KVPair<String>("access_token", accessToken));
		String serverRet = HttpRequester.getInstance().httpPost(url, params, "/photos.saveWallPhoto", getPlatformId());
		if (serverRet == null || serverRet.length() <= 0) {
			return null;
		}
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> values = hashon.jsonToMap(serverRet);
		if (values == null || values.size() <= 0) {
			return null;		
		}
		ArrayList<HashMap<String, Object>> images = (ArrayList<HashMap<String, Object>>) values.get("response");
		if (images == null || images.size() <= 0) {
			return null;		
		}
		HashMap<String, Object> image = images.get(0);
		if (image == null || image.size() <= 0) {
			return null;		
		}
		if (image.containsKey("error")) {
			throw new Throwable(serverRet);
		}
		int photoUid = (Integer) image.get("owner_id");
		int pid = (Integer) image.get("pid");
		return "photo" + photoUid + "_" + pid;
	}
	
	/**
	 * Picks one of three routes. A local file that exists is uploaded and attached. Otherwise a
	 * non-empty imageUrl is downloaded and the method calls itself with the file path. Otherwise
	 * only the message and url are posted. Errors in the synchronous routes are rethrown to the
	 * caller, while errors on the download thread go to listener.onError.
	 */
	public void shareContent(final String uid, final boolean fromGroup, final String message,
			String imagePath, final String imageUrl, final String groupId, final String url,
			final float latitude, final float longitude, final PlatformActionListener listener) {
		try {
			// Throws only when message, imagePath and imageUrl are all empty; a url alone does not
			// count as content.
			if (TextUtils.isEmpty(message) && TextUtils.isEmpty(imagePath)
					&& TextUtils.isEmpty(imageUrl)) {
				throw new Throwable("both text and image are null");
			}
			
			// A non-empty path to a file that does not exist falls through to the imageUrl branch.
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				// With no groupId given, the photo goes to the user's own wall.
				String uploadUrl = getWallUploadUrl(groupId);
				String att = null;
				if (uploadUrl != null) {
					// If uploadPhoto returns null, the post is made without the photo.
					HashMap<String, Object> values = uploadPhoto(uploadUrl, imagePath, latitude, longitude);
					if (values != null) {
						att = saveWallPhoto(uid, groupId, String.valueOf(values.get("photo")),
								((Integer) values.get("server")).intValue(),
								String.valueOf(values.get("hash")));
					}
				}
								
				// A link is joined after the photo with a comma. For example, att photo123_456
				// plus url u gives "photo123_456,u"; with no photo, the url alone is the
				// attachment.
				if (!TextUtils.isEmpty(url)) {
					if (att == null) {
						att = url;
					} else {
						att = att + "," + url;
					}
				}
				
				postToWall(uid, fromGroup, message, att, latitude, longitude, listener);
			} else if (!TextUtils.isEmpty(imageUrl)) {
				// 先下载网络图片，再按本地图片分享
				new Thread() {
					@Override
					public void run() {
						try {
							// The retry passes imageUrl as null, so it cannot re-enter this
							// branch; if the download yields no usable file, it posts text only,
							// or reaches onError when the message is empty too.
							String filePath = HttpRequester.getInstance().downloadFile(platform.getContext(), imageUrl);
							shareContent(uid, fromGroup, message, filePath, null, groupId, url,
									latitude, longitude, listener);
						} catch (Throwable t) {
							if (listener != null) {
								listener.onError(platform, Platform.ACTION_SHARE, t);
							}
						}
					}
				}.start();
			} else {
				postToWall(uid, fromGroup, message, url, latitude, longitude, listener);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Sends wall.post and reports through the listener. An empty body or an empty map completes
	 * with null data, an error key throws the raw body, and any other reply completes with the
	 * parsed map.
	 */
	private void postToWall(String uid, boolean fromGroup, String message, String att, 
			float latitude, float longitude, PlatformActionListener listener) {
		try {
			String url = "https://api.vk.com/method/wall.post";
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("owner_id", uid));
			params.add(new KVPair<String>("friends_only", fromGroup ? "1" : "0"));
			params.add(new KVPair<String>("from_group", "1"));// 设置成由小组群主发帖
			params.add(new KVPair<String>("message", message));
			if (!TextUtils.isEmpty(att)) {
				params.add(new KVPair<String>("attachments", att));
			}
			// Each bound is checked on its own, so an out-of-range value such as 999 omits that
			// coordinate while the other may still be sent.
			if (latitude >= -180 && latitude <= 180) {
				params.add(new KVPair<String>("lat", String.valueOf(latitude)));
			}
			if (longitude >= -180 && longitude <= 180) {
				params.add(new KVPair<String>("lng", String.valueOf(longitude)));
			}
			params.add(new KVPair<String>("access_token", accessToken));
			
			String serverRet = HttpRequester.getInstance().httpPost(url, params, "/wall.post", getPlatformId());
			if (serverRet == null || serverRet.length() <= 0) {
				if (listener != null) {
					listener.onComplete(platform, Platform.ACTION_SHARE, null);
				}
				return;
			}
			JsonMapper hashon = new JsonMapper();
			HashMap<String, Object> values = hashon.jsonToMap(serverRet);
			if (values == null || values.size() <= 0) {
				if (listener != null) {
					listener.onComplete(platform, Platform.ACTION_SHARE, null);
				}
				return;
			}
			if (values.containsKey("error")) {
				throw new Throwable(serverRet);
			}
			if (listener != null) {
				listener.onComplete(platform, Platform.ACTION_SHARE, values);
			}
		} catch (Throwable t) {
			// Includes the error thrown for an error key, so it escapes unchecked rather than
			// reaching listener.onError.
			throw rethrow(t);
		}
	}
	
	/**
	 * Unlike getUserInfo, returns the whole parsed map. Paging uses count and offset; for example,
	 * count 50 and offset 100 asks for entries 101 to 150. An empty body or map throws.
	 */
	public HashMap<String, Object> getFriends(String userId, int count, int offset) throws Throwable {
		String url = "https://api.vk.com/method/friends.get";
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("user_id", userId));
		params.add(new KVPair<String>("fields", "uid,first_name,last_name,sex," +
				"bdate,city,country,photo_50,photo_100,photo_200_orig," +
				"photo_200,photo_400_orig,photo_max,photo_max_orig,online," +
				"lists,screen_name,has_mobile,contacts,education,universities," +
				"schools,can_post,can_see_all_posts,can_write_private_message," +
				"status,last_seen,relation,counters,nickname"));
		params.add(new KVPair<String>("name_case", "nom"));
		params.add(new KVPair<String>("count", String.valueOf(count)));
		params.add(new KVPair<String>("offset", String.valueOf(offset)));
		params.add(new KVPair<String>("access_token", accessToken));
		String serverRet = HttpRequester.getInstance().httpGet(url, params, null,
				null, "/friends.get", getPlatformId());
		if (serverRet == null || serverRet.length() <= 0) {
			throw new Throwable("response is empty");
		}
		JsonMapper hashon = new JsonMapper();
		HashMap<String, Object> data = hashon.jsonToMap(serverRet);
		if (data == null || data.size() <= 0) {
			throw new Throwable("response is empty");
		}
		return data;
	}

	/** 不声明受检异常而直接重新抛出 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable escapes unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
