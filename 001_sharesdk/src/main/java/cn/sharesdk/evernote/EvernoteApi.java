/*
 * Talks to Evernote in two ways: OAuth 1 signing for the token handshake, and hand-built Thrift
 * binary messages posted over HTTP for the user, notebook and note calls. The handshake needs
 * initNoteStore and setTokenAndSecret first. After that, getAuthorizeUrl fetches a temporary token
 * and keeps it in the shared OAuthClient, and requestAccessToken signs the verifier with it. Note
 * calls post to notestoreUrl, which loadNotestoreUrl reads from the platform's data store, and
 * they send the token kept in that store. Each Thrift call writes a call message, posts it with
 * rawPost, collects a ThriftReader from the callback, and turns an exception-type reply into a
 * thrown Throwable.
 */
package cn.sharesdk.evernote;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import cn.sharesdk.framework.BaseApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;
import cn.sharesdk.framework.network.HttpRequester;
import cn.sharesdk.framework.utils.SdkLog;
import cn.sharesdk.framework.utils.OAuthClient;

import cn.sharesdk.framework.network.ByteArrayPart;
import cn.sharesdk.framework.network.FilePart;
import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.network.MultiPart;
import cn.sharesdk.framework.network.RawNetworkCallback;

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

/** 印象笔记开放平台的接口处理对象 */
public class EvernoteApi extends BaseApi {
	/**
	 * Created by the first getInstance call; later calls return it and ignore the platform they
	 * pass.
	 */
	private static EvernoteApi instance;

	/**
	 * Holds the consumer key, secret, callback and current token used to sign each OAuth request;
	 * the token is replaced during the handshake.
	 */
	private OAuthClient oauthHelper;
	/**
	 * Thrift endpoint for the notebook and note calls; stays null until loadNotestoreUrl runs.
	 */
	private String notestoreUrl;
	/**
	 * Provides the request-token, authorize, access-token and base URLs, so initNoteStore must run
	 * before the handshake or getUser.
	 */
	private EvernoteUrls noteStore;
	
	/** 取得Evernote接口处理对象 */
	public static EvernoteApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new EvernoteApi(platform);
		}
		return instance;
	}

	private EvernoteApi(Platform platform) {
		super(platform);
		oauthHelper = new OAuthClient();
	}
	
	/** 从数据存储对象中读取notestore接口地址 */
	public void loadNotestoreUrl(PlatformDb db) {
		Object oNotestoreUrl = db.get("notestoreUrl");
		// String.valueOf turns a null entry into the text "null" rather than leaving the field
		// null.
		notestoreUrl = String.valueOf(oNotestoreUrl);
	}

	/** 设置Evernote服务地址，在使用授权及用户接口前必须先调用这个方法 */
	public void initNoteStore(String url) {
		noteStore = new EvernoteUrls(url);
	}
	
	/** 设置OAuth签名所用的key与secret，回调地址固定为en-oauth://callback */
	public void setTokenAndSecret(String token, String secret) {
		// This fixed callback is what getRedirectUri returns and what requestTemporaryToken sends
		// as oauth_callback.
		oauthHelper.setConsumerAndCallback(token, secret, "en-oauth://callback");
	}
	
	/** 授权 */
	public void authorize(AuthorizeListener listener) {
		super.authorize(listener);
	}

	/** 返回Web授权页面的地址 */
	@Override
	public String getAuthorizeUrl() {
		HashMap<String, String> temporaryToken = null;
		try {
			// Any failure is logged and ends in a null URL, as does a reply with no oauth_token.
			temporaryToken = requestTemporaryToken();
		}catch(Throwable t){
			SdkLog.error(t);
		}
		if(temporaryToken == null){
			return null;
		}
		String oToken = temporaryToken.get("oauth_token");
		if(TextUtils.isEmpty(oToken)){
			return null;
		}else{
			String oSecret = temporaryToken.get("oauth_token_secret");
			// Stores the temporary token and secret so requestAccessToken can sign with them when
			// the user comes back with a verifier.
			oauthHelper.setToken(oToken,oSecret);
		}
		return noteStore.getAuthorizeUrl(oToken);
	}

	/** 取得Web授权对应的WebviewClient */
	@Override
	public AuthorizeWebClient getAuthorizeWebviewClient(AuthorizeContext webAct) {
		return new EvernoteAuthorizeWebViewClient(webAct);
	}

	/** 返回回调页 */
	@Override
	public String getRedirectUri() {
		return oauthHelper.getConfig().callback;
	}

	/** 请求临时令牌 */  
	public HashMap<String, String> requestTemporaryToken() {
		String reqTokenUrl = noteStore.getRequestTokenUrl();

		ArrayList<KVPair<String>> list = new ArrayList<KVPair<String>>();
		list.add(new KVPair<String>("oauth_callback", getRedirectUri()));
		// Clears any earlier token so the request-token call is signed with the consumer
		// credentials alone.
		oauthHelper.setToken(null, null);
		// The signed parameters only go into the Authorization header; the request body still
		// carries just oauth_callback.
		ArrayList<KVPair<String>> signParams = oauthHelper.signPost(reqTokenUrl, list);
		ArrayList<KVPair<String>> headers = oauthHelper.buildAuthorizationHeader(signParams);

		// 获取非JSON字串数据，使用oauth风格解析数据
		String result = HttpRequester.getInstance().httpPost(reqTokenUrl, list, null, headers, "/oauth", getPlatformId());
		if (result == null) {
			return null;
		}

		// The reply is form-encoded. For example, "oauth_token=a&oauth_token_secret=b" gives
		// {oauth_token=a, oauth_token_secret=b}. Pieces without '=' are dropped, and values are
		// kept undecoded here.
		String[] resArr = result.split("&");
		HashMap<String, String> resMap = new HashMap<String, String>();
		for (String res : resArr) {
			if (res != null) {
				String[] r = res.split("=");
				if (r.length >= 2) {
					resMap.put(r[0], r[1]);
				}
			}
		}
		return resMap;
	}

	/** 请求访问令牌 	 */ 
	public HashMap<String, String> requestAccessToken(String verifier) {
		try {
			// An empty verifier throws a NullPointerException, which the catch below rethrows
			// unchanged.
			if (TextUtils.isEmpty(verifier)) {
				throw new NullPointerException("Must provide a valid string as verifier");
			}
			
			String accToken = noteStore.getAccessTokenUrl();
			ArrayList<KVPair<String>> list = new ArrayList<KVPair<String>>();
			// Sends the temporary token stored by getAuthorizeUrl, so that call must have
			// succeeded first.
			list.add(new KVPair<String>("oauth_token", oauthHelper.getConfig().token));
			list.add(new KVPair<String>("oauth_verifier", verifier));

			ArrayList<KVPair<String>> signParams = oauthHelper.signPost(accToken, list);
			ArrayList<KVPair<String>> headers = oauthHelper.buildAuthorizationHeader(signParams);
			String result = HttpRequester.getInstance().httpPost(accToken, list, null, headers, "/oauth", getPlatformId());
			if (result == null) {
				return null;
			}

			String[] resArr = result.split("&");
			HashMap<String, String> resMap = new HashMap<String, String>();
			for (String res : resArr) {
				if (res != null) {
					String[] r = res.split("=");
					// Unlike requestTemporaryToken, values are URL-decoded as UTF-8, so "a%2Fb" is
					// stored as "a/b".
					if (r.length >= 2) {
						// 对特殊符号进行解析
						resMap.put(r[0], URLDecoder.decode(r[1], "utf-8"));
					}
				}
			}
			return resMap;
		} catch (Throwable t) {
			// Rethrows the original exception, checked or not, without wrapping it; the throw
			// keyword only lets the method end without a return value.
			throw sneakyThrow(t);
		}
	}
	
	/** 取用户数据，若输入参数为null，则取当前用户信息
	 * @param context 用于获取userAgent
	 * @param token 为null时取当前用户，否则作为getPublicUserInfo的参数
	 */
	public HashMap<String, Object> getUser(final Context context, String token) throws Throwable {
		String url = noteStore.getBaseUrl() + "/edam/user";
		ThriftWriter encoder = new ThriftWriter();
		// The sequence id is taken before any bytes are written and is handed to the reader
		// together with the response stream.
		final int seqId = encoder.nextSeqId();
		ByteArrayPart data = new ByteArrayPart();
		// A null token calls getUser with the access token from the platform store; a non-null
		// token calls getPublicUserInfo with that value as its only argument.
		if (token == null) {
			// 节点名：messageType，描述：调用的方法名称是“getUser”,1 为call类型
			data.append(encoder.messageBegin("getUser", (byte) 1));
			// 节点名：authenticationToken
			data.append(encoder.writeFieldBegin((byte) 11, (short) 1));
			data.append(encoder.writeString(platform.getDb().getToken()));
			data.append(encoder.writeFieldStop());
		} else {
			// 节点名：messageType，描述：调用的方法名称是“getPublicUserInfo”,1 仍为call类型
			data.append(encoder.messageBegin("getPublicUserInfo", (byte) 1));
			// 第1个参数
			data.append(encoder.writeFieldBegin((byte) 11, (short) 1));
			data.append(encoder.writeString(token));
			data.append(encoder.writeFieldStop());
		}
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Content-Type", "application/x-thrift"));
		headers.add(new KVPair<String>("Cache-Control", "no-transform"));
		headers.add(new KVPair<String>("Accept", "application/x-thrift"));
		// getUserAgent returns null on failure, and the header is then added with a null value.
		headers.add(new KVPair<String>("User-Agent", getUserAgent(context)));
		final HashMap<String, Object> res = new HashMap<String, Object>();
		// The callback stores the reader in res, and the code after rawPost reads it from there;
		// if the callback never ran, res is empty and the method returns null.
		HttpRequester.getInstance().rawPost(url, headers, 
				data, new RawNetworkCallback() {
			@Override
			public void onResponse(InputStream is) {
				ThriftReader decoder = new ThriftReader();
				decoder.setInput(is, seqId);
				res.put("bar", decoder);
			}
		}, "/edam/user", getPlatformId());
		if (res.size() <= 0) {
			return null;
		} 
		ThriftReader decoder = (ThriftReader) res.get("bar");
		if (decoder == null) {
			return null;
		}
		// Message type 3 marks an exception reply; its struct text becomes the message of the
		// Throwable that is thrown.
		int messageType = decoder.readMessageBegin();
		final int TYPE_EXCEPTION = 3;
		if (messageType == TYPE_EXCEPTION) {
			Throwable t = new Throwable(decoder.readStruct());
			throw t;
		}
		
		return new UserReader(decoder).readUser();
	}

	/** 取得Evernote要求的UserAgent信息 */
	private String getUserAgent(Context context) {
		String userAgentString = null;
		try {
			String packageName = context.getPackageName();
			int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			// Builds text such as "pkg.name Android/12 (en_US); Android/9; Model/28;", using the
			// app's version code, the default locale, the OS release, the device model and the SDK
			// level.
			userAgentString = packageName + " Android/" + versionCode;
			Locale locale = Locale.getDefault();
			// A null default locale falls back to Locale.US, and that branch adds no space after
			// the semicolon.
			if (locale == null) {
				userAgentString += " (" + Locale.US + ");";
			} else {
				userAgentString += " (" + locale.toString() + "); ";
			}
			userAgentString += "Android/" + Build.VERSION.RELEASE + "; ";
			userAgentString += Build.MODEL + "/" + Build.VERSION.SDK_INT + ";";
		} catch(Throwable t) {
			SdkLog.error(t);
			return null;
		}

		return userAgentString;
	}

	/** 创建一条笔记，若notebookName为null，则存入默认的notebook
	 * @param context 用于获取userAgent
	 * @param stack Evernote分享属性，分享到哪个分组下
	 * @param notebookName Evernote分享属性，分享到哪个笔记本下
	 * @param title Evernote分享属性，笔记的标题
	 * @param list 笔记的内容，文本或文件
	 * @param tags Evernote分享属性，笔记的标签
	 * @param shareNew 未使用
	 */
	public HashMap<String, Object> createNote(final Context context, String stack, String notebookName,
			String title, ArrayList<EvernoteResource<?>> list, String[] tags, boolean shareNew) throws Throwable {
		// Looking up the notebook, and creating it when absent, are separate Thrift calls made
		// before the note is built; a null name sends no notebook guid.
		HashMap<String, Object> notebook = null;
		if (notebookName != null) {
			notebook = findNotebook(context, notebookName);
			if (notebook == null) {
				notebook = createNotebook(context, notebookName, stack);
			}
		}

		// buildNoteContent fills this with one map per attached file, in list order, each matching
		// an en-media tag in the content.
		ArrayList<HashMap<String, Object>> resources = new ArrayList<HashMap<String, Object>>();
		// 节点名：content，描述：Note的内容
		String content = buildNoteContent(list, resources);

		// Copies notestoreUrl, which must already have been loaded by loadNotestoreUrl.
		String noteStoreUrl = notestoreUrl;
		ThriftWriter encoder = new ThriftWriter();
		final int seqId = encoder.nextSeqId();
		// The message is split into byte parts and file parts so that file bodies can sit between
		// encoded bytes; mpp collects bytes until a file part has to go in.
		MultiPart part = new MultiPart();
		int type;
		ByteArrayPart mpp = new ByteArrayPart();
		// 节点名：messageType，描述：调用的方法名称是“createNote”,1 仍为call类型
		mpp.append(encoder.messageBegin("createNote", (byte) 1));
		// 节点名：authenticationToken
		mpp.append(encoder.writeFieldBegin((byte) 11, (short) 1));
		mpp.append(encoder.writeString(platform.getDb().getToken()));
		// Note 结构体
		mpp.append(encoder.writeFieldBegin((byte) 12, (short) 2));
		// 节点名：string title
		if (title != null) {
			mpp.append(encoder.writeFieldBegin((byte) 11, (short) 2));
			mpp.append(encoder.writeString(title));
		}
		// 节点名：content
		if (content != null) {
			mpp.append(encoder.writeFieldBegin((byte) 11, (short) 3));
			mpp.append(encoder.writeString(content));
		}
		// 节点名：notebookGuid
		if (notebook != null) {
			mpp.append(encoder.writeFieldBegin((byte) 11, (short) 11));
			mpp.append(encoder.writeString(String.valueOf(notebook.get("guid"))));
		}
		// 节点名：resources
		if (resources != null && resources.size()>0) {
			mpp.append(encoder.writeFieldBegin((byte) 15, (short) 13));
			type = 12;
			// Writes the element type set just above and the count, e.g. two files give count 2.
			mpp.append(encoder.writeTypeAndInt(type, resources.size()));
			part.append(mpp);
			for (HashMap<String, Object> res : resources) {
				// 逐条写入资源，文件内容直接以FilePart发送
				appendResource(res, part, encoder);
			}
			mpp = new ByteArrayPart();
		}
		// Tag
		if (tags != null && tags.length > 0) {
			mpp.append(encoder.writeFieldBegin((byte) 15, (short) 15));
			type = 11;
			mpp.append(encoder.writeTypeAndInt(type, tags.length));
			for (String tag : tags) {
				mpp.append(encoder.writeString(tag));
			}
		}
		// 停止发送
		mpp.append(encoder.writeFieldStop());
		// 停止发送
		mpp.append(encoder.writeFieldStop());
		// The first of the two stops above closes the Note struct opened earlier, and the second
		// closes the call's argument list.
		part.append(mpp);
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Content-Type", "application/x-thrift"));
		headers.add(new KVPair<String>("Cache-Control", "no-transform"));
		headers.add(new KVPair<String>("Accept", "application/x-thrift"));
		headers.add(new KVPair<String>("User-Agent", getUserAgent(context)));
		final HashMap<String, Object> res = new HashMap<String, Object>();
		HttpRequester.getInstance().rawPost(noteStoreUrl, headers,
				part, new RawNetworkCallback() {
			@Override
			public void onResponse(InputStream is) {
				ThriftReader decoder = new ThriftReader();
				decoder.setInput(is, seqId);
				res.put("bar", decoder);
			}
		}, noteStoreUrl, getPlatformId());
		if (res.size() <= 0) {
			return null;
		}
		ThriftReader decoder = (ThriftReader) res.get("bar");
		if (decoder == null) {
			return null;
		}
		int messageType = decoder.readMessageBegin();
		final int TYPE_EXCEPTION = 3;
		if (messageType == TYPE_EXCEPTION) {
			Throwable t = new Throwable(decoder.readStruct());
			throw t;
		}
		
		// A reply that is not an exception is read into a note map for the caller.
		return new NoteReader(decoder).readNote();
	}

	/** 通过分享界面分享笔记
	 * @param context 用于获取userAgent
	 * @param listener 分享结果的回调
	 * @param stack Evernote分享属性，分享到哪个分组下
	 * @param notebookName Evernote分享属性，分享到哪个笔记本下
	 * @param title Evernote分享属性，笔记的标题
	 * @param list 笔记的内容，文本或文件
	 * @param tags Evernote分享属性，笔记的标签
	 * @param shareNew 未使用
	 */
	public void shareNote(Context context, PlatformActionListener listener, String stack, String notebookName,
			String title, ArrayList<EvernoteResource<?>> list, String[] tags, boolean shareNew) {
		try {
			//判断是否发送notebookguid值
			HashMap<String, Object> notebook = null;
			// Only the notebook guid is resolved here; the title, content list and tags go to
			// ShareNoteDialog as given, together with the listener.
			if (notebookName != null) {
				notebook = findNotebook(context, notebookName);
				if (notebook == null) {
					notebook = createNotebook(context, notebookName, stack);
				}
			}
			String notebookGuid = null;
			if (notebook != null) {
				Object oNotebookGuid = notebook.get("guid");
				if (oNotebookGuid != null) {
					notebookGuid = String.valueOf(oNotebookGuid);
				}
			}

			ShareNoteDialog dialog = new ShareNoteDialog();
			dialog.setListeners(platform, listener);
			dialog.setContent(notebookGuid, title, list, tags);
			dialog.show(platform.getContext(), null);
		} catch (Throwable t) {
			// Any failure, including a notebook lookup or creation error, is reported as a share
			// error; with no listener it is dropped.
			if (listener != null) {
				listener.onError(platform, Platform.ACTION_SHARE, t);
			}
		}
	}

	/** 按名称查找Notebook */
	private HashMap<String, Object> findNotebook(final Context context, String notebookName) throws Throwable {
		if (notebookName == null) {
			return null;
		}

		String noteStoreUrl = notestoreUrl;
		ThriftWriter encoder = new ThriftWriter();
		final int seqId = encoder.nextSeqId();
		ByteArrayPart data = new ByteArrayPart();
		// 节点名：messageType，描述：调用的方法名称是“listNotebooks”,1 为call类型
		data.append(encoder.messageBegin("listNotebooks", (byte) 1));
		// 节点名：authenticationToken
		data.append(encoder.writeFieldBegin((byte) 11, (short) 1));
		data.append(encoder.writeString(platform.getDb().getToken()));
		data.append(encoder.writeFieldStop());
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Content-Type", "application/x-thrift"));
		headers.add(new KVPair<String>("Cache-Control", "no-transform"));
		headers.add(new KVPair<String>("Accept", "application/x-thrift"));
		headers.add(new KVPair<String>("User-Agent", getUserAgent(context)));
		final HashMap<String, Object> res = new HashMap<String, Object>();
		HttpRequester.getInstance().rawPost(noteStoreUrl, headers,
				data, new RawNetworkCallback() {
			@Override
			public void onResponse(InputStream is) {
				ThriftReader decoder = new ThriftReader();
				decoder.setInput(is, seqId);
				res.put("bar", decoder);
			}
		}, noteStoreUrl, getPlatformId());
		if (res.size() <= 0) {
			return null;
		}
		ThriftReader decoder = (ThriftReader) res.get("bar");
		if (decoder == null) {
			return null;
		}
		int messageType = decoder.readMessageBegin();
		final int TYPE_EXCEPTION = 3;
		if (messageType == TYPE_EXCEPTION) {
			Throwable t = new Throwable(decoder.readStruct());
			throw t;
		}
		
		// Matches the exact, case-sensitive name and returns the first hit; null when no notebook
		// matches.
		ArrayList<HashMap<String, Object>> notebooks = new NoteListReader(decoder).readNoteList();
		for (HashMap<String, Object> notebook : notebooks) {
			String stringName = String.valueOf(notebook.get("name"));
			if (notebookName.equals(stringName)) {
				return notebook;
			}
		}

		return null;
	}

	/** 创建Notebook */
	private HashMap<String, Object> createNotebook(final Context context, String notebookName, String stack) throws Throwable {
		if (notebookName == null) {
			return null;
		}

		String noteStoreUrl = notestoreUrl;
		ThriftWriter encoder = new ThriftWriter();
		final int seqId = encoder.nextSeqId();
		ByteArrayPart data = new ByteArrayPart();
		// 节点名：messageType，描述：调用的方法名称是“createNotebook”,1 仍为call类型
		data.append(encoder.messageBegin("createNotebook", (byte) 1));
		// 节点名：authenticationToken
		data.append(encoder.writeFieldBegin((byte) 11, (short) 1));
		data.append(encoder.writeString(platform.getDb().getToken()));
		// Notebook 结构体
		data.append(encoder.writeFieldBegin((byte) 12, (short) 2));
		// 节点名：笔记本名称
		data.append(encoder.writeFieldBegin((byte) 11, (short) 2));
		data.append(encoder.writeString(notebookName));
		// A null stack leaves the stack field out of the Notebook struct.
		if (stack != null) {
			// 节点名：stack
			data.append(encoder.writeFieldBegin((byte) 11, (short) 12));
			data.append(encoder.writeString(stack));
		}
		// 停止发送
		data.append(encoder.writeFieldStop());
		// 停止发送
		data.append(encoder.writeFieldStop());
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("Content-Type", "application/x-thrift"));
		headers.add(new KVPair<String>("Cache-Control", "no-transform"));
		headers.add(new KVPair<String>("Accept", "application/x-thrift"));
		headers.add(new KVPair<String>("User-Agent", getUserAgent(context)));
		final HashMap<String, Object> res = new HashMap<String, Object>();
		HttpRequester.getInstance().rawPost(noteStoreUrl, headers,
				data, new RawNetworkCallback() {
			@Override
			public void onResponse(InputStream is) {
				ThriftReader decoder = new ThriftReader();
				decoder.setInput(is, seqId);
				res.put("bar", decoder);
			}
		}, noteStoreUrl, getPlatformId());
		if (res.size() <= 0) {
			return null;
		}
		ThriftReader decoder = (ThriftReader) res.get("bar");
		if (decoder == null) {
			return null;
		}
		int messageType = decoder.readMessageBegin();
		final int TYPE_EXCEPTION = 3;
		if (messageType == TYPE_EXCEPTION) {
			Throwable t = new Throwable(decoder.readStruct());
			throw t;
		}
		
		// The reply is parsed into a map, and createNote and shareNote read its guid.
		return new NotebookParser(decoder).readNotebook();
	}

	/** 取得Note主要内容字段的内容，文件会作为资源加入resources */
	private String buildNoteContent(ArrayList<EvernoteResource<?>> list, ArrayList<HashMap<String, Object>> resources) throws IOException, NoSuchAlgorithmException {
		StringBuilder builder = new StringBuilder();
		
		// Follows the ENML layout: XML declaration, DOCTYPE, then one paragraph per list item
		// inside en-note; a null list gives an empty en-note.
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		builder.append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
		builder.append("<en-note>");
		
		if (list != null) {
			for (EvernoteResource<?> data : list) {
				builder.append("<p>");
				// Text is inserted with its markup characters escaped. Items that are neither String
				// nor File give an empty paragraph.
				if (data.content instanceof String) {
					builder.append(TextUtils.htmlEncode(String.valueOf(data.content)));
				} else if (data.content instanceof File) {
					File file = (File) data.content;
					// Each file is read in full once to hash it; the same hash links its en-media
					// tag to the resource entry written later by appendResource.
					FileInputStream fis = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(fis);
					byte[] bodyHash = EvernoteResource.hash(bis);
					bis.close();
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("bodyHash", bodyHash);
					res.put("size", (int) file.length());
					res.put("mBodyFile", file);
					// The MIME type is guessed from the file name; when no type is found it falls
					// back to application/octet-stream.
					String mime = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
					if (mime == null || mime.length() <= 0) {
						mime = "application/octet-stream";
					}
					res.put("mime", mime);
					res.put("fileName", file.getName());
					resources.add(res);
					builder.append(EvernoteResource.toEnmlMedia(bodyHash, mime));
				}
				builder.append("</p>");
			}
		}

		builder.append("</en-note>");
		
		return builder.toString();
	}

	/** 每一条资源 */
	private void appendResource(HashMap<String, Object> res, MultiPart part, ThriftWriter encoder) throws Throwable {
		// Writes one Resource struct: a Data struct holding bodyHash, size and body, then mime,
		// then attributes holding the file name.
		ByteArrayPart mpp = new ByteArrayPart();
		int type = 12;
		// 节点名：data，描述：Data结构体
		mpp.append(encoder.writeFieldBegin((byte) type, (short) 3));
		type = 11;
		// Data结构体 - bodyHash
		mpp.append(encoder.writeFieldBegin((byte) type, (short) 1));
		byte[] bodyHash = (byte[]) res.get("bodyHash");
		mpp.append(encoder.writeBytes(bodyHash));
		type = 8;
		// Data结构体 - size
		mpp.append(encoder.writeFieldBegin((byte) type, (short) 2));
		// Size comes from the int stored by buildNoteContent.
		mpp.append(encoder.writeInt(((Integer) res.get("size")).intValue()));
		type = 11;
		// Data结构体 - body
		mpp.append(encoder.writeFieldBegin((byte) type, (short) 3));
		
		part.append(mpp);
		File resFile = (File) res.get("mBodyFile");
		// body的长度，之后紧跟文件内容
		mpp.append(encoder.writeInt((int) resFile.length()));
		FilePart body = new FilePart();
		body.setFile(resFile);
		part.append(body);
		
		// A fresh buffer collects the bytes that must come after the file contents.
		mpp = new ByteArrayPart();
		// Data结构体结束
		mpp.append(encoder.writeFieldStop());
		// 节点名：mime，描述：Resources结构体 - mime
		mpp.append(encoder.writeFieldBegin((byte) 11, (short) 4));
		mpp.append(encoder.writeString(String.valueOf(res.get("mime"))));
		// 节点名：attributes，描述：ResourceAttributes 取得的属性
		type = 12;
		mpp.append(encoder.writeFieldBegin((byte) type, (short) 11));
		// Inside attributes only the file-name field is written before the stop.
		mpp.append(encoder.writeFieldBegin((byte) 11, (short) 10));
		mpp.append(encoder.writeString(String.valueOf(res.get("fileName"))));
		// attributes结束
		mpp.append(encoder.writeFieldStop());
		// 资源结束
		mpp.append(encoder.writeFieldStop());
		part.append(mpp);
	}
	
	/** 判断当前设备上是否有能创建笔记的Evernote客户端
	 */
	public boolean isEvernoteInstalled(){
		// True when some installed activity can handle the create-note intent.
		Intent intent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
		return platform.getContext().getPackageManager().resolveActivity(intent, 0) != null;
	}

	/** 不经包装地抛出任意异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked Throwable leave the method without being declared
		// or wrapped; no value is ever returned.
		throw (T) thrown;
	}
}
