package cn.sharesdk.sohu.microblog;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.a.d;
import cn.sharesdk.framework.a.h;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.f;
import cn.sharesdk.framework.utils.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MicroBlogApiClient extends f {
	private static MicroBlogApiClient instance;
	private h netHelper;
	private String appKey;
	private String accessToken;
	private String redirectUri;

	/**
	 * This is a lazy singleton with no locking, and the Platform passed on later calls is ignored.
	 */
	public static MicroBlogApiClient getInstance(Platform platform) {
		if (instance == null) {
			instance = new MicroBlogApiClient(platform);
		}
		return instance;
	}

	private MicroBlogApiClient(Platform platform) {
		super(platform);
		this.netHelper = h.a();
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	@Override
	public String getRedirectUri() {
		return redirectUri;
	}

	@Override
	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(g authPage) {
		return new MicroBlogAuthorizeClient(authPage);
	}

	public void authorize(AuthorizeListener listener) {
		// Authorization stops early with an error when the app lacks the INTERNET permission.
		boolean permit = hasInternetPermission(a_3.getContext());
		if (!permit) {
			Throwable t = new Throwable("application does not have the permission to connect the internet");
			listener.onError(t);
			return;
		}
		b(listener);
	}

	/**
	 * 检测是否具有联网权限
	 */
	private boolean hasInternetPermission(Context context) {
		return PackageManager.PERMISSION_GRANTED ==
			context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
	}

	@Override
	public String getAuthorizeUrl() {
		String api = "/oauth2/authorize";
		StringBuffer uri = new StringBuffer();
		uri.append(api);
		uri.append("?client_id=" + appKey);
		uri.append("&scope=basic");
		// response_type=token makes the server return the token directly in the redirect fragment,
		// which is what MicroBlogAuthorizeClient parses.
		uri.append("&response_type=token");
		// The redirect URI is appended without URL encoding.
		uri.append("&redirect_uri=" + redirectUri);
		uri.append("&display=mobile");
		ShareSDK.logApiEvent(api, c());
		return "https://api.t.sohu.com" + uri.toString();
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public HashMap<String, Object> getSelfUserInfo() {
		try {
			String url = "https://api.t.sohu.com/users/show.json";
			ArrayList<d<String>> headers = new ArrayList<d<String>>();
			// Each API call sends the current token in an "OAuth2 <token>" Authorization header.
			headers.add(new d<String>("Authorization", ("OAuth2 " + accessToken)));
			String res = netHelper.a(url, null, headers, null, "/users/show.json", c());
			if(res != null && res.length() > 0) {
				return new cn.sharesdk.framework.utils.d().a(res);
			}
		}catch(Throwable t) {
			e.b(t);
		}
		return null;
	}

	public HashMap<String, Object> getUserInfoById(String uid) {
		try {
			// The uid is inserted into the path as it stands, with no encoding.
			String api = "/users/show/" + uid + ".json";
			String url = "https://api.t.sohu.com" + api;
			ArrayList<d<String>> headers = new ArrayList<d<String>>();
			headers.add(new d<String>("Authorization", ("OAuth2 " + accessToken)));
			String res = netHelper.a(url, null, headers, null, api, c());
			if(res != null && res.length() > 0) {
				return new cn.sharesdk.framework.utils.d().a(res);
			}
		}catch(Throwable t) {
			e.b(t);
		}
		return null;
	}

	public HashMap<String, Object> publishStatus(String text) {
		try {
			String url = "https://api.t.sohu.com/statuses/update.json";
			ArrayList<d<String>> params = new ArrayList<d<String>>();
			// The status text is encoded as UTF-8 before it is sent as the status parameter.
			String content = cn.sharesdk.framework.utils.a.c(text, "utf-8");
			params.add(new d<String>("status", content));

			ArrayList<d<String>> headers = new ArrayList<d<String>>();
			headers.add(new d<String>("Authorization", ("OAuth2 " + accessToken)));
			String res = netHelper.a(url, params, (d) null, headers, "/statuses/update.json", c());
			if(res != null && res.length() > 0) {
				return new cn.sharesdk.framework.utils.d().a(res);
			}
		}catch(Throwable t) {
			e.b(t);
		}
		return null;
	}

	public HashMap<String, Object> publishStatusWithImage(String text, String imagePath) {
		try {
			String url = "https://api.t.sohu.com/statuses/upload.json";
			ArrayList<d<String>> headers = new ArrayList<d<String>>();
			headers.add(new d<String>("Authorization", ("OAuth2 " + accessToken)));

			d<String> file = new d<String>("pic", imagePath);

			ArrayList<d<String>> params = new ArrayList<d<String>>();
			String content = cn.sharesdk.framework.utils.a.c(text, "utf-8");
			params.add(new d<String>("status", content));
			
			String res = netHelper.a(url, params, file, headers, "/statuses/upload.json", c());
			if(res != null && res.length() > 0) {
				return new cn.sharesdk.framework.utils.d().a(res);
			}	
		}catch(Throwable t) {
			e.b(t);
		}
		return null;
	}

	public HashMap<String, Object> doCustomRequest(String url, String method, HashMap<String, Object> params,
			HashMap<String, String> headers) {
		// A null method returns null, which the caller reports as "response is null".
		if(method == null) {
			return null;
		}
	
		ArrayList<d<String>> nameValuePairs = new ArrayList<d<String>>();
		// Every parameter value is turned into a string with String.valueOf and encoded as UTF-8.
		if(params != null && params.size() > 0) {
			Set<Map.Entry<String, Object>> entries = params.entrySet();
			for(Map.Entry<String, Object> entry : entries) {
				String value = String.valueOf(entry.getValue());
				d<String> nvp = new d<String>(entry.getKey(), cn.sharesdk.framework.utils.a.c(value, "utf-8"));
				nameValuePairs.add(nvp);
			}
		}

		// 只有最后一项会作为 POST 的附加项
		d<String> pairs = null;
		// Caller headers are not sent as headers: the loop keeps overwriting pairs, so only the
		// last entry in HashMap iteration order is kept, and it is passed only on POST.
		if(headers != null && headers.size() > 0) {
			Set<Map.Entry<String, String>> entries = headers.entrySet();
			for(Map.Entry<String, String> entry : entries) {
				d<String> nvp = new d<String>(entry.getKey(), entry.getValue());
				pairs = nvp;
			}
		}
		
		// The only real header on a custom request is the OAuth2 Authorization line.
		ArrayList<d<String>> nameValuePair = new ArrayList<d<String>>();
		nameValuePair.add(new d<String>("Authorization", ("OAuth2 " + accessToken)));
		String return_ = null;
		try {
			// Any method other than GET or POST, in any case, sends nothing and returns null.
			if ("GET".equals(method.toUpperCase())) {
				cn.sharesdk.framework.a.g gh = new cn.sharesdk.framework.a.g();
				return_ = gh.a(url, nameValuePairs, nameValuePair, null);
			} else if ("POST".equals(method.toUpperCase())) {
				cn.sharesdk.framework.a.g gh = new cn.sharesdk.framework.a.g();
				return_ = gh.a(url, nameValuePairs, pairs, nameValuePair, null);
			}
		} catch (Throwable t) {
			e.b(t);
		}

		if(return_ != null && return_.length() > 0) {
			return new cn.sharesdk.framework.utils.d().a(return_);
		}
		return null;
	}

}
