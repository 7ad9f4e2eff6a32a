/*
 * Implements Renren for the framework's Platform: login, feed sharing, reading the user profile
 * and custom requests, all through the shared RenrenPlatform instance. Friend list, follow and
 * timeline just report a cancel. doAuthorize and checkAuthorize load the keys and the access token
 * into RenrenPlatform. doShare and userInfor set neither the keys nor the token and use the
 * instance as those calls left it. Responses arrive as nested HashMaps and lists. An empty result,
 * an error key or an exception becomes listener.onError, and anything else becomes onComplete.
 */
package cn.sharesdk.renren;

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
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 人人网平台接口实现 */
public class Renren extends Platform {
	public static final String NAME = Renren.class.getSimpleName();

    // 表示“后”
	private static final String afterMark = String.valueOf('后');
	// 表示“年”
	private static final String yearMark = String.valueOf('年');
	// 表示"月"
	private static final String monthMark = String.valueOf('月');
    // appId
    private String apiKey;
    // appSecret
    private String secretKey;

    public Renren(Context context) {
        super(context);
    }

    protected void initDevInfo(String platformName) {
        this.apiKey = getDevinfo("ApiKey");
        this.secretKey = getDevinfo("SecretKey");
    }

    public int getPlatformId() {
		return 7;
	}

    public String getName() {
        return NAME;
    }

    public int getVersion() {
        return 2;
    }

    protected void setNetworkDevinfo() {
		this.apiKey = getNetworkDevinfo("app_key", "ApiKey");
		this.secretKey = getNetworkDevinfo("secret_key", "SecretKey");
	}

	/**
	 * The shared instance is given the keys and scopes before authorize. The callback records the
	 * returned credentials and also passes the token back to the instance.
	 */
	protected void doAuthorize(String[] permissions) {
		final RenrenPlatform renren = RenrenPlatform.getInstance(this);
		renren.setKeys(apiKey, secretKey);
		renren.setScopes(permissions);
		renren.authorize(new AuthorizeListener() {
			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Renren.this, Platform.ACTION_AUTHORIZING, t);
				}
			}

			public void onComplete(Bundle bundle) {
				String token = bundle.getString("access_token");
				db.putToken(token);
				// A missing or non-numeric expires_in leaves the expiry at 0 instead of failing
				// the login.
				long expiresIn = 0;
				try {
					expiresIn = Long.parseLong(bundle.getString("expires_in"));
				} catch(Throwable t) {}
				db.putExpiresIn(expiresIn);
				db.putUserId(bundle.getString("user_id"));
				String refreshtoken = bundle.getString("oauth_token");
				db.put("oauth_token", refreshtoken);
				// Handing the token to the instance lets calls made straight after login carry it
				// without another checkAuthorize.
				renren.setAccessToken(token);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Renren.this, Platform.ACTION_AUTHORIZING);
				}
			}
		}, isSSODisable());
	}

	/**
	 * With a valid session the instance is reloaded with the keys and the saved token, and true
	 * lets the action proceed. Otherwise innerAuthorize starts a login and false is returned.
	 */
	protected boolean checkAuthorize(int action, Object customerObj) {
		if (isValid()) {
			RenrenPlatform renren = RenrenPlatform.getInstance(this);
			renren.setKeys(apiKey, secretKey);
			renren.setAccessToken(db.getToken());
			return true;
		}

		innerAuthorize(action, customerObj);
		return false;
	}

	protected void doShare(Platform.ShareParams shareParams) {
		RenrenPlatform renren = RenrenPlatform.getInstance(Renren.this);
        String imagePath = shareParams.getImagePath();
        String url = shareParams.getImageUrl();
		// A local image with no image URL is uploaded first so the feed can point to a web
		// address. An upload failure is only logged, and the feed then goes out with url still
		// null.
		if (url == null && imagePath != null) {
			// 上传照片
			HashMap<String, Object> resp = null;
			try {
				resp = renren.uploadPhoto(null, imagePath);
			} catch (Throwable t) {
				SdkLog.error(t);
			}

			// The upload reply must hold a response map with an images list; in any other shape
			// url stays null.
			if (resp != null && resp.size() > 0 && resp.containsKey("response")) {
				HashMap<?,?> item = (HashMap<?,?>) resp.get("response");
				if (item.containsKey("images")) {
					ArrayList<?> images = (ArrayList<?>) item.get("images");
					HashMap<String, String> map = new HashMap<String, String>();
					// Each image is keyed by its size field, so a repeated size keeps the later
					// url.
					for (Object image : images) {
						HashMap<?,?> hashmap = (HashMap<?,?>) image;
						// size可取值为LARGE, MAIN, HEAD, TINY
						map.put(String.valueOf(hashmap.get("size")), String.valueOf(hashmap.get("url")));
					}
					// For example, images of sizes MAIN and TINY give the MAIN url; if none of the
					// four known sizes appears, url stays null.
					if (map.size() > 0) {
						// 按照size的优先级，选择能选到的最大的一张
						if (map.containsKey("LARGE")) {
							url = String.valueOf(map.get("LARGE"));
						} else if (map.containsKey("MAIN")) {
							url = String.valueOf(map.get("MAIN"));
						} else if (map.containsKey("HEAD")) {
							url = String.valueOf(map.get("HEAD"));
						} else if (map.containsKey("TINY")) {
							url = String.valueOf(map.get("TINY"));
						}
					}
				}
			}
			resp = null;
		}

		HashMap<String, Object> resp;
		try {
			// The shortened text becomes the description; the comment, title, image url and title
			// url fill the other feed fields.
			String description = getShortLintk(shareParams.getText(), false);
			resp = renren.publishFeed(shareParams.getComment(), 
					shareParams.getTitle(), url, description, shareParams.getTitleUrl());
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(Renren.this, ACTION_SHARE, t);
			}
			return;
		}
		// A null reply gives a bare Throwable, and an error_code reply gives a Throwable holding
		// the whole reply as JSON. Otherwise ShareParams is added to the reply map before
		// onComplete.
		if (resp == null) {
			if (listener != null) {
				listener.onError(Renren.this, ACTION_SHARE, new Throwable());
			}
		} else if (resp.containsKey("error_code")) {
			if (listener != null) {
				String json = new JsonMapper().toJson(resp);
				Throwable t = new Throwable(json);
				listener.onError(Renren.this, ACTION_SHARE, t);
			}
		} else {
			resp.put("ShareParams", shareParams);
			if (listener != null) {
				listener.onComplete(Renren.this, Platform.ACTION_SHARE, resp);
			}
		}
	}

	/************** 以下接口不被支持 **************/
    protected void getFriendList(int count, int page, String cursor) {
        if (listener != null) {
        	listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
        }
    }

    protected void follow(String account) {
        if (listener != null) {
        	listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
        }
    }

    protected void timeline(int count, int page, String account) {
        if (listener != null) {
        	listener.onCancel(this, Platform.ACTION_TIMELINE);
        }
    }
    /************** 以上接口不被支持 **************/


    protected void userInfor(String account) {
    	// isGetMe marks a lookup of the logged-in user; profile values are written with db.put
    	// only in that case.
    	boolean isGetMe = false;
    	// A null or empty account falls back to the stored user id.
    	if (account == null || account.length() <= 0) {
    		isGetMe = true;
    		account = db.getUserId();
    	}

    	// If there is still no id after the fallback, an error is reported and no request is sent.
    	if (account == null || account.length() <= 0) {
    		if (listener != null) listener.onError(this, Platform.ACTION_USER_INFOR, new RuntimeException("renren id is null"));
    	} else {
    		RenrenPlatform renren = RenrenPlatform.getInstance(this);
    		try {
	    		@SuppressWarnings("unchecked")
				HashMap<String, Object> user = renren.getUserInfo(account);
	    		// The reply is checked in order: an empty map, then an error key (sent on as
	    		// JSON), then a missing response key. Only the response sub-map goes on.
	    		if (user == null || user.size() <= 0) {
	    			if (listener != null) {
	        			listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable());
	        		}
	    		} else if (user.containsKey("error")) {
	    			if (listener != null) {
		    			String json = new JsonMapper().toJson(user);
	        			listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable(json));
	        		}
	    		} else if (!user.containsKey("response")) {
	    			if (listener != null) {
	        			listener.onError(this, Platform.ACTION_USER_INFOR, new Throwable("response is empty"));
	        		}
	    		} else {
	    			// 记录用户资料
	    			@SuppressWarnings("unchecked")
					HashMap<String, Object> res = (HashMap<String, Object>) user.get("response");
	    			if (isGetMe) {
		    			db.put("nickname", String.valueOf(res.get("name")));
		    			@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> avatar = (ArrayList<HashMap<String, Object>>) res.get("avatar");
		    			if (avatar != null && avatar.size() > 0) {
		    				// Only the first avatar's url is kept as icon.
		    				db.put("icon", String.valueOf(avatar.get(0).get("url")));
		    			}
		    			db.put("secretType", String.valueOf(res.get("star")));
		    			@SuppressWarnings("unchecked")
						HashMap<String, Object> basicInformation = (HashMap<String, Object>) res.get("basicInformation");
		    			if (basicInformation != null) {
		    				// Any sex other than exactly MALE, including a missing value that
		    				// String.valueOf turns into "null", is stored as 1.
		    				if ("MALE".equals(String.valueOf(basicInformation.get("sex")))) {
		    					db.put("gender", "0");
		    				} else {
		    					db.put("gender", "1");
		    				}
		    				try {
			    				long birthdayTime = 0;
								String birthday = String.valueOf(basicInformation.get("birthday"));
								// Birthday in the form "<decade>后<m>月<d>日": the decade is of the
								// 2000s once that has begun, else of the 1900s, e.g. 90后3月5日
								// becomes 1990-3-5 and 00后3月5日 2000-3-5; the last character of
								// the day is dropped.
								if (birthday.contains(afterMark)) {
									int decade = R.parseInt(birthday.substring(0, birthday.indexOf(afterMark)));
									String year = String.valueOf((2000 + decade <= Calendar.getInstance().get(Calendar.YEAR) ? 2000 : 1900) + decade);
									String a = birthday.substring(birthday.indexOf(afterMark) + 1);
									String month = a.split(monthMark)[0];
									String day = a.split(monthMark)[1];
									day = day.substring(0, day.length() - 1);
									birthdayTime = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
								} else if (birthday.contains(yearMark)) {
									// The "<year>年<m>月<d>日" form keeps the year as written and,
									// like the 后 form, drops the day's last character.
									String year = birthday.substring(0, birthday.indexOf(yearMark));
									String a = birthday.substring(birthday.indexOf(yearMark) + 1);
									String month = a.split(monthMark)[0];
									String day = a.split(monthMark)[1];
									day = day.substring(0, day.length() - 1);
									birthdayTime = R.strToDate(year + "-" + month + "-" + day + " 00:00:00");
								} else if (!TextUtils.isEmpty(birthday)) {
									birthdayTime = R.dateStrToLong(birthday);
								}
								if (!TextUtils.isEmpty(birthday)) {
									db.put("birthday", String.valueOf(birthdayTime));
								}
		    				} catch (Throwable t) {
		    					SdkLog.error(t);
		    				}
		    			}
		    			// The profile address appends the response id as text, so a missing id
		    			// ends it in "null".
		    			String snsUserUrl = "http://www.renren.com/" + String.valueOf(res.get("id"));
		    			db.put("snsUserUrl", snsUserUrl);
		    			
		    			@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> education = (ArrayList<HashMap<String, Object>>) res.get("education");
		    			// Each education entry becomes a JSON object with school_type 0, school,
		    			// classes, a background code and a year. For example, PRIMARY maps to 1,
		    			// JUNIOR to 2, HIGHSCHOOL to 3, COLLEGE to 4 and anything else to 0, and a
		    			// year that won't parse gives 0.
		    			JSONArray eduArr = new JSONArray();
		    			if (education != null) {
		    				for (int i = 0; i < education.size(); i++) {
		    					JSONObject obj = new JSONObject();
		    					try {
		    						obj.put("school_type", 0);
			    					obj.put("school", String.valueOf(education.get(i).get("name")));
			    					obj.put("classes", String.valueOf(education.get(i).get("department")));
			    					try {
			    						String educationBackground = String.valueOf(education.get(i).get("educationBackground"));
				    					int background = 0;
				    					if ("COLLEGE".equals(educationBackground)) {
				    						background = 4;
				    					} else if ("PRIMARY".equals(educationBackground)) {
				    						background = 1;
				    					} else if ("HIGHSCHOOL".equals(educationBackground)) {
				    						background = 3;
				    					} else if ("JUNIOR".equals(educationBackground)) {
				    						background = 2;
				    					}
				    					obj.put("background", background);
			    					} catch (Throwable t) {
			    						SdkLog.error(t);
			    						obj.put("background", 0);
			    					}
			    					try {
			    						obj.put("year", Integer.parseInt(String.valueOf(education.get(i).get("year"))));
			    					} catch (Throwable t) {
			    						SdkLog.error(t);
			    						obj.put("year", 0);
			    					}
		    					} catch (JSONException ex) {
		    						SdkLog.error(ex);
		    					}
		    					eduArr.put(obj);
		    				}
		    			}
		    			// An absent education list still stores "[]".
		    			db.put("educationJSONArrayStr", eduArr.toString());
		    			
		    			JSONArray workArr = new JSONArray();
		    			@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> work = (ArrayList<HashMap<String, Object>>) res.get("work");
		    			if (work != null) {
		    				for (int i = 0; i < work.size(); i++) {
		    					JSONObject obj = new JSONObject();
		    					try {
			    					obj.put("company", String.valueOf(work.get(i).get("name")));
			    					obj.put("dept", "");
			    					try {
			    						// time is parsed as an integer and multiplied by 100, so
			    						// 12 gives 1200; a non-numeric value gives 0.
			    						obj.put("start_date", Integer.parseInt(String.valueOf(work.get(i).get("time"))) * 100);
			    					} catch (Throwable t) {
			    						SdkLog.error(t);
			    						obj.put("start_date", 0);
			    					}
			    					// industry and job are read from the top-level response, not
			    					// from the work entry, so every work object gets the same
			    					// industry and position.
			    					HashMap<?, ?> industry = (HashMap<?, ?>) res.get("industry");
			    					if (industry != null && industry.containsKey("industryCategory")) {
			    						obj.put("industry", String.valueOf(industry.get("industryCategory")));
			    					}
			    					HashMap<?, ?> job = (HashMap<?, ?>) res.get("job");
			    					if (job != null && job.containsKey("jobCategory")) {
			    						obj.put("position", String.valueOf(job.get("jobCategory")));
			    					}
		    					} catch (JSONException ex) {
		    						SdkLog.error(ex);
		    					}
		    					workArr.put(obj);
		    				}
		    			}
		    			db.put("workJSONArrayStr", workArr.toString());
	    			}
	    			
		    		// onComplete receives the response sub-map for any account, whether or not its
		    		// values were stored.
		    		if (listener != null) {
	        			listener.onComplete(this, Platform.ACTION_USER_INFOR, res);
	        		}
	    		}
    		} catch(Throwable t) {
    			if (listener != null) {
        			listener.onError(this, Platform.ACTION_USER_INFOR, t);
        		}
    		}
    	}
    }

    /**
     * The custom request is sent through the shared instance without a catch here. An empty map or
     * an error_code key becomes onError, and any other reply goes to onComplete as it is.
     */
    protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> files) {
    	RenrenPlatform renren = RenrenPlatform.getInstance(this);
    	HashMap<String, Object> resp = renren.request(url, method, params, files);
		if (resp == null || resp.size() <= 0) {
			if (listener != null) {
    			listener.onError(this, action, new Throwable());
    		}
		} else if (resp.containsKey("error_code")) {
			if (listener != null) {
				String json = new JsonMapper().toJson(resp);
    			listener.onError(this, action, new Throwable(json));
    		}
		} else {
			if (listener != null) {
    			listener.onComplete(this, action, resp);
    		}
		}
    }

	@SuppressWarnings("unchecked")
	protected ShareEvent.ShareContent filterShareContent(Platform.ShareParams shareParams, HashMap<String, Object> res) {
    	ShareEvent.ShareContent content = new ShareEvent.ShareContent();
		String description = shareParams.getText();
		content.text = description;
		String photoURI = shareParams.getImageUrl();
		if (photoURI != null) {
			content.imageUrls.add(photoURI);
		}
		String url = shareParams.getTitleUrl();
		if (url != null) {
			content.urls.add(url);
		}
		
		if (res != null) {
			// With a result but no post_id this stores the text "null".
			content.id = String.valueOf(res.get("post_id"));
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", shareParams.getTitle());
		params.put("url", url);
		params.put("message", shareParams.getComment());
		params.put("description", description);
		params.put("image", photoURI);
		params.put("caption", null);
		content.response = params;
		
		return content;
    }

    public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String titleUrl;
		public String comment;
		public String imageUrl;
	}
}
