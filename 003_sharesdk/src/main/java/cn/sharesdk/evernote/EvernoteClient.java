/*
 * Talks to the Evernote service for one platform: it runs the OAuth 1.0 request-token and
 * access-token exchange, then builds Thrift binary calls by hand to fetch a user, list or create
 * notebooks, and create notes. One shared instance holds the OAuth signer, the service URLs and
 * the cached note store address, so initUrls and saveToken must run before authorization and
 * loadNoteStoreUrl before any note or notebook call. Each Thrift call writes a CALL message led by
 * the stored token, posts it with Thrift headers, and reads the reply matched to the writer's
 * sequence id, turning an EXCEPTION reply into a thrown Throwable. Notes are built as ENML, with
 * attached files sent as separate multipart pieces of the request body.
 */
package cn.sharesdk.evernote;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.network.ByteArrayPart;
import cn.sharesdk.framework.network.FilePart;
import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.network.MultiPart;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.network.NameValuePair;
import cn.sharesdk.framework.utils.OAuthClient;
import cn.sharesdk.framework.utils.SdkLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Evernote的OAuth客户端
 * Thrift类型编号：消息1 = CALL，3 = EXCEPTION；字段8 = i32，11 = string，12 = struct，15 = list
 */
public class EvernoteClient extends BaseApi {
	/**
	 * Created on the first getInstance call and then reused; later calls ignore their platform
	 * argument and return this same object.
	 */
	private static EvernoteClient instance;
	/**
	 * Holds the consumer key, secret, callback and current token pair. fetchRequestToken clears
	 * the token, getAuthorizeUrl stores the request token, and fetchAccessToken then sends it.
	 */
	private OAuthClient oauthHelper;
	/**
	 * Set only by initUrls; every URL-building method dereferences it, so initUrls must be called
	 * first.
	 */
	private EvernoteUrls urls;
	/**
	 * Set only by loadNoteStoreUrl and used as the endpoint by createNote, findNotebook and
	 * createNotebook. String.valueOf turns a missing db value into the text "null".
	 */
	private String noteStoreUrl;
	
	public static EvernoteClient getInstance(Platform platform) {
		if (instance == null) {
			instance = new EvernoteClient(platform);
		}
		return instance;
	}
	
	private EvernoteClient(Platform platform) {
		super(platform);
		oauthHelper = new OAuthClient();
	}
	
	/** 重新加载缓存在内存中的noteStoreUrl */
	public void loadNoteStoreUrl(PlatformDb db) {
		noteStoreUrl = String.valueOf(db.get("notestoreUrl"));
	}
	
	/** 初始化URL接口 */
	public void initUrls(String domain) {
		urls = new EvernoteUrls(domain);
	}
	
	/** 保存换取OAuth1.0令牌使用的参数：consumerKey，consumerSecret，callbackUrl */
	public void saveToken(String consumerKey, String consumerSecret) {
		// The callback given here becomes getRedirectUri, which both the request-token call and
		// the web client's redirect check rely on.
		oauthHelper.setConsumerAndCallback(consumerKey, consumerSecret, "en-oauth://callback");
	}
	
	/** 
	 * 使用OAuth1.0获取用户的认证授权
	 * @param listener 授权结果的侦听器
	 */
	public void authorize(AuthorizeListener listener) {
		super.authorize(listener);
	}
	
	@Override
	public String getAuthorizeUrl() {
		HashMap<String, String> map = null;
		// Any failure of the request-token call is logged and ends in a null URL rather than an
		// exception, as does a reply without an oauth_token.
		try {
			map = fetchRequestToken();
		} catch(Throwable t) {
			SdkLog.error(t);
		}
		
		if (map == null) {
			return null;
		}
		
		String oauthToken = map.get("oauth_token");
		if (TextUtils.isEmpty(oauthToken)) {
			return null;
		}
		String oauthTokenSecret = map.get("oauth_token_secret");
		// The request token is stored before the URL is returned, so the later access-token
		// request is signed with it and carries it as oauth_token.
		oauthHelper.setToken(oauthToken, oauthTokenSecret);
		return urls.getAuthorizeUrl(oauthToken);
	}
	
	/** 得到一个获取用户授权用的WebViewClient */
	@SuppressWarnings("rawtypes")
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext context) {
		return new EvernoteAuthorizeWebClient(context);
	}
	
	@Override
	public String getRedirectUri() {
		return oauthHelper.getConfig().callback;
	}
	
	/** 获取一个新的request token */
	public HashMap<String, String> fetchRequestToken() {
		String url = urls.getRequestTokenUrl();
		ArrayList<NameValuePair<String>> params = new ArrayList<NameValuePair<String>>();
		NameValuePair<String> urlParam = new NameValuePair<String>("oauth_callback", getRedirectUri());
		params.add(urlParam);
		// Clearing any earlier token makes this first request signed with the consumer credentials
		// alone, since a new request token is being asked for.
		oauthHelper.setToken(null, null);
		ArrayList<NameValuePair<String>> kvPairs = oauthHelper.signPost(url, params);
		// The signed pairs, which include oauth_callback, become the Authorization header, while
		// params are also posted as the form body.
		ArrayList<NameValuePair<String>> headers = oauthHelper.buildAuthorizationHeader(kvPairs);
		
		String rawResponse = HttpRequester.getInstance().httpPost(url, params, null, headers, "/oauth", getPlatformId());
		if (rawResponse == null) {
			return null;
		}
		// The reply is form-encoded, e.g. oauth_token=abc&oauth_token_secret=def gives two map
		// entries. A part with an empty value such as x= splits into one element and is skipped.
		// Values are kept as sent, without URL decoding.
		String[] parts = rawResponse.split("&");
		HashMap<String, String> map = new HashMap<String, String>();
		for (String part : parts) {
			if (part == null) {
				continue;
			}
			String[] kv = part.split("=");
			if(kv.length >= 2) {
				map.put(kv[0], kv[1]);
			}
		}
		return map;
	}
	
	/** 获取一个access token */	
	public HashMap<String, String> fetchAccessToken(String oauthVerifier) {
		try {
			// An empty or null verifier is rejected before any request; this exception leaves
			// through sneakyThrow like every other failure here.
			if (TextUtils.isEmpty(oauthVerifier)) {
				throw new NullPointerException("Must provide a valid string as verifier");
			}

			String url = urls.getAccessTokenUrl();
			ArrayList<NameValuePair<String>> params = new ArrayList<NameValuePair<String>>();
			// oauth_token is the request token stored by getAuthorizeUrl, so this call depends on
			// a successful getAuthorizeUrl earlier in the same process.
			NameValuePair<String> oauthTokenParam = new NameValuePair<String>("oauth_token", oauthHelper.getConfig().token);
			params.add(oauthTokenParam);
			NameValuePair<String> oauthVerifierParam = new NameValuePair<String>("oauth_verifier", oauthVerifier);
			params.add(oauthVerifierParam);
			ArrayList<NameValuePair<String>> kvPairs = oauthHelper.signPost(url, params);
			ArrayList<NameValuePair<String>> headers = oauthHelper.buildAuthorizationHeader(kvPairs);
			
			String rawResponse = HttpRequester.getInstance().httpPost(url, params, null, headers, "/oauth", getPlatformId());
			if (rawResponse == null) {
				return null;
			}
			String[] parts = rawResponse.split("&");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String part : parts) {
				if (part == null) {
					continue;
				}
				String[] kv = part.split("=");
				if(kv.length >= 2) {
					// Unlike fetchRequestToken, values are URL-decoded as UTF-8, so a
					// percent-encoded note store address arrives in plain form, e.g. %2F becomes a
					// slash.
					map.put(kv[0], URLDecoder.decode(kv[1], "utf-8"));
				}
			}
			return map;
		} catch (Throwable t) {
			// sneakyThrow always throws, so this throw is never reached; it only lets the method
			// end without a return value, and checked exceptions pass to the caller unchanged.
			throw sneakyThrow(t);
		}
	}
	
	/**
     * 获取用户信息，userName为null时获取当前登录用户，否则获取指定用户的公开信息
     * @param context            用于获取执行环境的Context对象
     * @param userName           要检索的用户名
     */
    public HashMap<String, Object> fetchUser(Context context, String userName)
    		throws Throwable {
    	// The user endpoint sits under the base URL from EvernoteUrls, not under the cached note
    	// store address that the note and notebook calls use.
    	String url = urls.getBaseUrl() + "/edam/user";
		
		// 创建一个Thrift编写器，用于编写请求参数
		ThriftWriter writer = new ThriftWriter();
		
		// The sequence id is passed to ThriftReader.setInput so the reply can be matched to this
		// call.
		int seqId = writer.nextSeqId();
		KVPair header;
		ByteArrayPart body = new ByteArrayPart();
		// Both branches send an argument struct with one string field 1 followed by a stop: the
		// stored access token for getUser, or the given user name for getPublicUserInfo.
		if (userName == null) {
			body.append(writer.messageBegin("getUser", 1));
			body.append(writer.writeFieldBegin(11, 1));
			body.append(writer.writeString(platform.getDb().getToken()));
			body.append(writer.writeFieldStop());
		} else {
			body.append(writer.messageBegin("getPublicUserInfo", 1));
			body.append(writer.writeFieldBegin(11, 1));
			body.append(writer.writeString(userName));
			body.append(writer.writeFieldStop());
		}
		
		ArrayList<KVPair> headerLst = new ArrayList<KVPair>();
    	// Every Thrift call in this class sends these same four headers; the content type and
    	// Accept header mark the body and the expected reply as Thrift binary.
    	header = new KVPair("Content-Type", "application/x-thrift");
    	headerLst.add(header);
    	header = new KVPair("Cache-Control", "no-transform");
    	headerLst.add(header);
    	header = new KVPair("Accept", "application/x-thrift");
    	headerLst.add(header);
    	// buildUserAgent returns null when package info cannot be read, in which case this header
    	// is added with a null value.
    	header = new KVPair("User-Agent", buildUserAgent(context));
    	headerLst.add(header);
    	
    	InputStream resp = HttpRequester.getInstance().postStream(url, headerLst, body, "/edam/user", getPlatformId());
    	if (resp == null) {
    		return null;
    	}
    	
    	ThriftReader input = new ThriftReader();
    	input.setInput(resp, seqId);
		// Message type 3 is EXCEPTION: the error struct is read as text, the stream is closed, and
		// the text is thrown as a plain Throwable. Any other reply is parsed as a user.
		if (input.readMessageBegin() == 3) {
			String error = input.readStruct();
			input.close();
			throw new Throwable(error);
		}
		
    	UserReader reader = new UserReader(input);
    	HashMap<String, Object> user = reader.readUser();
    	input.close();
    	return user;
    }
	
    /**
     * Builds text shaped like "pkg Android/12 (en_US); Android/release; model/sdk;" from the
     * package name, version code, default locale, OS release, device model and SDK level.
     */
    private String buildUserAgent(Context context) {
    	try {
			String pkg = context.getPackageName();
			int versionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
			String userAgent = pkg + " Android/" + versionCode;
			
			Locale locale = Locale.getDefault();
			if (locale == null) {
				userAgent += (" (" + Locale.US + ");");
			} else {
				userAgent += (" (" + locale.toString() + "); ");
			}
			userAgent += ("Android/" + android.os.Build.VERSION.RELEASE + "; ");
			userAgent += (android.os.Build.MODEL + "/" + android.os.Build.VERSION.SDK_INT + ";");
			
			return userAgent;
    	}catch (Throwable t) {
			SdkLog.error(t);
		}
    	return null;
    }
	
    /**
     * 新建一篇笔记
     * @param context            用于获取执行环境的Context对象
     * @param notebookStack      笔记本堆的名称，为null时表示不适用笔记本堆
     * @param notebookName       笔记本的名称，为null时表示不适用内部笔记本
     * @param noteTitle          笔记的标题
     * @param noteResources      笔记的资源，包含文件、图片等
     * @param tags               笔记的标签列表
     */
    @SuppressWarnings("unused")
	public HashMap<String, Object> createNote(Context context, String notebookStack, String notebookName, 
    		String noteTitle, ArrayList<EvernoteResource<?>> noteResources, String[] tags, 
    		boolean autoCreateNotebook) throws Throwable {
    	// A named notebook is looked up first and created only when no notebook has that name, so
    	// repeated shares to one name reuse a single notebook. A null name skips both calls.
    	HashMap<String, Object> notebook = null;
    	if (notebookName != null) {
			notebook = findNotebook(context, notebookName);
			if (notebook == null) {
				notebook = createNotebook(context, notebookName, notebookStack);
			}
		}
    	
    	ArrayList<HashMap<String, Object>> resList = new ArrayList<HashMap<String,Object>>();
    	// Builds the ENML body and fills resList with one entry for each File resource; those
    	// entries are sent below as binary resources inside the note struct.
    	String content = buildNoteContent(noteResources, resList);
    	
    	// Posts to the cached note store address, so loadNoteStoreUrl must have run first.
    	String url = noteStoreUrl;
		
		// 创建一个Thrift编写器，用于编写请求参数
		ThriftWriter writer = new ThriftWriter();
		
		int seqId = writer.nextSeqId();
		MultiPart req = new MultiPart();
		KVPair header;
		ByteArrayPart body = new ByteArrayPart();
		
		body.append(writer.messageBegin("createNote", 1));
		
		body.append(writer.writeFieldBegin(11, 1));
		body.append(writer.writeString(platform.getDb().getToken()));
		
		// Argument field 2 opens the note struct. Its title, content, notebook guid, resources and
		// tags fields follow, each written only when present, and the first of the two closing
		// stops ends it.
		body.append(writer.writeFieldBegin(12, 2));
		if (noteTitle != null) {
			body.append(writer.writeFieldBegin(11, 2));
			body.append(writer.writeString(noteTitle));
		}
		if (content != null) {
			body.append(writer.writeFieldBegin(11, 3));
			body.append(writer.writeString(content));
		}
		if (notebook != null) {
			body.append(writer.writeFieldBegin(11, 11));
			body.append(writer.writeString(String.valueOf(notebook.get("guid"))));
		}
		// For resources, the list header (element type struct, then the count) is written. The
		// bytes so far are committed to req before each resource is added, because writeResource
		// appends its own parts, including a file part, after them in order.
		if (resList != null && resList.size() > 0) {
			body.append(writer.writeFieldBegin(15, 13));
			body.append(writer.writeTypeAndInt(12, resList.size()));
			
			req.append(body);
			// A fresh part collects everything after the resources, so the tags and the closing
			// stops land after the file data.
			body = new ByteArrayPart();
			
			for (HashMap<String, Object> res : resList) {
				writeResource(res, req, writer);
			}
		}
		// Tags form a list of strings: type 11 and the count, then each tag. For example, two tags
		// give a header counting 2 followed by two strings.
		if (tags != null && tags.length > 0) {
			body.append(writer.writeFieldBegin(15, 15));
			body.append(writer.writeTypeAndInt(11, tags.length));
			for (String tag : tags) {
				body.append(writer.writeString(tag));
			}
		}
		// The first stop closes the note struct and the second closes the argument struct.
		body.append(writer.writeFieldStop());
		body.append(writer.writeFieldStop());
    	
		req.append(body);
		
		ArrayList<KVPair> headerLst = new ArrayList<KVPair>();
    	header = new KVPair("Content-Type", "application/x-thrift");
    	headerLst.add(header);
    	header = new KVPair("Cache-Control", "no-transform");
    	headerLst.add(header);
    	header = new KVPair("Accept", "application/x-thrift");
    	headerLst.add(header);
    	header = new KVPair("User-Agent", buildUserAgent(context));
    	headerLst.add(header);
    	
    	InputStream resp = HttpRequester.getInstance().postStream(url, headerLst, req, "url", getPlatformId());
    	if (resp == null) {
    		return null;
    	}
    	
    	ThriftReader input = new ThriftReader();
    	input.setInput(resp, seqId);
		if (input.readMessageBegin() == 3) {
			String error = input.readStruct();
			input.close();
			throw new Throwable(error);
		}
		
    	// A normal reply is read as the created note.
    	NoteReader reader = new NoteReader(input);
    	HashMap<String, Object> note = reader.readNote();
    	input.close();
    	return note;
    }
    
    /**
     * 显示新建笔记对话框
     * @param context            用于获取执行环境的Context对象
     * @param callback           操作结果的侦听器
     * @param notebookStack      笔记本堆的名称，为null时表示不适用笔记本堆
     * @param notebookName       笔记本的名称，为null时表示不适用内部笔记本
     * @param noteTitle          笔记的标题
     * @param noteResources      笔记的资源，包含文件、图片等
     * @param tags               笔记的标签列表
     */
	public void showNoteDialog(Context context, PlatformActionListener callback, String notebookStack,
			String notebookName, String noteTitle, ArrayList<EvernoteResource<?>> noteResources,
			String[] tags, boolean autoCreateNotebook) {
		// Notebook lookup and creation run here before the dialog opens. Any failure, network or
		// Thrift error included, reaches the callback as a share error instead of being thrown.
		try {
	    	HashMap<String, Object> notebook = null;
	    	if (notebookName != null) {
				notebook = findNotebook(context, notebookName);
				if (notebook == null) {
					notebook = createNotebook(context, notebookName, notebookStack);
				}
			}
	    	
	    	// Stays null when no notebook name was given or the notebook has no guid; the dialog
	    	// is then given no notebook.
	    	String notebookGuid = null;
	    	if (notebook != null) {
	    		Object obj = notebook.get("guid");
	    		if (obj != null) {
	    			notebookGuid = String.valueOf(obj);
	    		}
	    	}
	    	
	    	// No note is sent from this method; the dialog receives the platform, the listener and
	    	// the content to share.
	    	ShareNoteDialog selfDialog = new ShareNoteDialog();
	    	selfDialog.setListeners(platform, callback);
	    	selfDialog.setContent(notebookGuid, noteTitle, noteResources, tags);
	    	selfDialog.show(platform.getContext(), null);
		}catch(Throwable t) {
			if (callback != null) {
				callback.onError(platform, Platform.ACTION_SHARE, t);
			}
		}
	}
    
    /**
     * 查找指定名称的笔记本
     * @param context      用于获取执行环境的Context对象
     * @param notebookName 笔记本的名称
     * @return             名称匹配的笔记本，找不到时返回null
     */
    @SuppressWarnings("rawtypes")
    private HashMap<String, Object> findNotebook(Context context, String notebookName) 
    		throws Throwable {
    	if (notebookName == null) {
    		return null;
    	}
    	
    	KVPair header;
    	String url = noteStoreUrl;
		
		// 创建一个Thrift编写器，用于编写请求参数
		ThriftWriter writer = new ThriftWriter();
		
		int seqId = writer.nextSeqId();
		ByteArrayPart body = new ByteArrayPart();
		
		// listNotebooks takes only the access token, as argument field 1.
		body.append(writer.messageBegin("listNotebooks", 1));
		
		body.append(writer.writeFieldBegin(11, 1));
		body.append(writer.writeString(platform.getDb().getToken()));
		body.append(writer.writeFieldStop());
		
		ArrayList<KVPair> headerLst = new ArrayList<KVPair>();
    	header = new KVPair("Content-Type", "application/x-thrift");
    	headerLst.add(header);
    	header = new KVPair("Cache-Control", "no-transform");
    	headerLst.add(header);
    	header = new KVPair("Accept", "application/x-thrift");
    	headerLst.add(header);
    	header = new KVPair("User-Agent", buildUserAgent(context));
    	headerLst.add(header);
    	
    	InputStream resp = HttpRequester.getInstance().postStream(url, headerLst, body, url, getPlatformId());
    	if (resp == null) {
    		return null;
    	}
    	
    	ThriftReader input = new ThriftReader();
    	input.setInput(resp, seqId);
		if (input.readMessageBegin() == 3) {
			String error = input.readStruct();
			input.close();
			throw new Throwable(error);
		}
    	
		// 读取服务器返回的数据
    	NoteListReader reader = new NoteListReader(input);
    	ArrayList<HashMap<String, Object>> notebooks = reader.readNoteList();
    	input.close();
    	
    	// 得到所有的笔记本，开始逐个查找名称匹配的笔记本
		for (HashMap<String, Object> notebook : notebooks) {
			String name = String.valueOf(notebook.get("name"));
			if (notebookName.equals(name)) {
				return notebook;
			}
		}
		return null;
    }

    /** 新建一个笔记本 */
    @SuppressWarnings("rawtypes")
    private HashMap<String, Object> createNotebook(Context context, String notebookName, String notebookStack) 
    		throws Throwable {
    	if (notebookName == null) {
    		return null;
    	}
    	
    	KVPair header;
    	String url = noteStoreUrl;
		
		// 创建一个Thrift编写器，用于编写请求参数
		ThriftWriter writer = new ThriftWriter();
		
		int seqId = writer.nextSeqId();
		ByteArrayPart body = new ByteArrayPart();

		body.append(writer.messageBegin("createNotebook", 1));
		
		body.append(writer.writeFieldBegin(11, 1));
		body.append(writer.writeString(platform.getDb().getToken()));
		
		// The notebook struct is argument field 2 and holds the name and, when given, the stack
		// name. The two stops below close the notebook struct and then the arguments.
		body.append(writer.writeFieldBegin(12, 2));
		body.append(writer.writeFieldBegin(11, 2));
		body.append(writer.writeString(notebookName));
		
		if (notebookStack != null) {
			body.append(writer.writeFieldBegin(11, 12));
			body.append(writer.writeString(notebookStack));
		}
		
		body.append(writer.writeFieldStop());
		body.append(writer.writeFieldStop());
		
		ArrayList<KVPair> headerLst = new ArrayList<KVPair>();
    	header = new KVPair("Content-Type", "application/x-thrift");
    	headerLst.add(header);
    	header = new KVPair("Cache-Control", "no-transform");
    	headerLst.add(header);
    	header = new KVPair("Accept", "application/x-thrift");
    	headerLst.add(header);
    	header = new KVPair("User-Agent", buildUserAgent(context));
    	headerLst.add(header);
    	
    	InputStream resp = HttpRequester.getInstance().postStream(url, headerLst, body, url, getPlatformId());
    	if (resp == null) {
    		return null;
    	}
    	
    	ThriftReader input = new ThriftReader();
    	input.setInput(resp, seqId);
		if (input.readMessageBegin() == 3) {
			String error = input.readStruct();
			input.close();
			throw new Throwable(error);
		}
		
		// 读取服务器返回的数据
		NotebookParser reader = new NotebookParser(input);
    	HashMap<String, Object> result = reader.readNotebook();
    	input.close();
    	return result;
    }

    /**
     * 根据指定的资源列表构建笔记的XML内容，并将内部资源以处理后的附加结果形式返回
     * @param noteResources   笔记的资源，包含文件、图片等
     * @param appendResources 返回处理后的文件资源数据的引用
     */
    private String buildNoteContent(ArrayList<EvernoteResource<?>> noteResources, 
    		ArrayList<HashMap<String, Object>> appendResources) 
    		throws IOException, NoSuchAlgorithmException {
    	// The note is a single ENML document, and each resource adds exactly one paragraph, so
    	// three resources give three p elements inside en-note.
    	StringBuilder builder = new StringBuilder();
    	builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		builder.append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
		builder.append("<en-note>");
		
		if (noteResources != null) {
			for (EvernoteResource<?> res : noteResources) {
				builder.append("<p>");
				// Each resource becomes one paragraph. String data is inserted as text, its markup
				// characters escaped, and File data becomes an en-media tag referencing its hash.
				// Resources of any other type leave an empty paragraph.
				if (res.content instanceof String) {
					builder.append(TextUtils.htmlEncode(String.valueOf(res.content)));
				} else if (res.content instanceof File) {
					File srcFile = (File) res.content;
					
					// 获取到附加资源的数据
					FileInputStream fis = new FileInputStream(srcFile);
					BufferedInputStream bis = new BufferedInputStream(fis);
					byte[] bodyHash;
					try {
						bodyHash = EvernoteResource.hash(bis);
					} finally {
						bis.close();
					}
					
					// 记录附加资源的信息
					HashMap<String, Object> obj = new HashMap<String, Object>();
					obj.put("bodyHash", bodyHash);
					// The size is kept as an int to match the i32 size field that writeResource
					// writes.
					int size = (int) srcFile.length();
					obj.put("size", size);
					obj.put("mBodyFile", srcFile);
					// The MIME type is looked up from the file name; when none is found, for
					// example for a name without an extension, application/octet-stream is used.
					String mime = URLConnection.getFileNameMap().getContentTypeFor(srcFile.getAbsolutePath());
					if (mime == null || mime.length() <= 0) {
						mime = "application/octet-stream";
					}
					obj.put("mime", mime);
					obj.put("fileName", srcFile.getName());
					
					// 提交给最终的附加资源列表，同时将Enml标签输出到富文本内容生成器
					appendResources.add(obj);
					// The en-media tag refers to the resource by the same hash that writeResource
					// sends as its body hash, which ties the inline tag to the attached data.
					builder.append(EvernoteResource.toEnmlMedia(bodyHash, mime));
				}
		    	builder.append("</p>");
			}
		}
		builder.append("</en-note>");
    	
    	return builder.toString();
    }
    
    /** 将资源数据写入请求信息 */
   	private void writeResource(HashMap<String, Object> resource, MultiPart req, ThriftWriter writer)
   			throws IOException {
   		// Writes one resource struct as three pieces in order: header bytes, the file contents as
   		// a separate file part, then the trailing fields. This way the file is attached as its own
   		// part and is not copied into a byte buffer.
   		ByteArrayPart body = new ByteArrayPart();
   		// Resource field 3 opens the data struct: the hash as binary field 1, the size as i32
   		// field 2, then field 3, whose length prefix comes right before the raw file bytes.
   		body.append(writer.writeFieldBegin(12, 3));
   		
   		body.append(writer.writeFieldBegin(11, 1));
   		body.append(writer.writeBytes((byte[]) resource.get("bodyHash")));
   		body.append(writer.writeFieldBegin(8, 2));
   		body.append(writer.writeInt((Integer) resource.get("size")));
   		body.append(writer.writeFieldBegin(11, 3));
   		int totalSize;
   		
   		// 开始向请求写入资源
   		req.append(body);
   		File file = (File) resource.get("mBodyFile");
   		totalSize = (int) file.length();
   		// The file length is written as the binary length prefix that comes directly before the
   		// file part's bytes.
   		body.append(writer.writeInt(totalSize));
   		
   		// 直接由文件写入资源数据
   		FilePart fileBody = new FilePart();
   		fileBody.setFile(file);
   		req.append(fileBody);
   		
   		body = new ByteArrayPart();
   		// This stop closes the data struct; field 4 then carries the MIME type recorded by
   		// buildNoteContent.
   		body.append(writer.writeFieldStop());
   		body.append(writer.writeFieldBegin(11, 4));
   		body.append(writer.writeString(String.valueOf(resource.get("mime"))));
    	
   		// Field 11 is a nested struct that holds the file name as its field 10. The two stops
   		// close it and then the resource struct.
   		body.append(writer.writeFieldBegin(12, 11)); 
   		body.append(writer.writeFieldBegin(11, 10));
   		body.append(writer.writeString(String.valueOf(resource.get("fileName")))); 
   		body.append(writer.writeFieldStop()); 
   		body.append(writer.writeFieldStop()); 
    	
    	req.append(body);
   	}
   	
   	/** Evernote是否可用 */
    public boolean isEvernoteInstalled() {
		// Only checks whether some installed activity resolves the create-note action; no network
		// call or authorization is involved.
		Intent intent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
		return platform.getContext().getPackageManager().resolveActivity(intent, 0) != null;
	}
    
    // 原样抛出异常，无需声明受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    	throw (T) thrown;
    }
    
} // end of class
