/*
 * Stand-in for the web services that the platforms call (they can't be reached here): one small
 * server on 127.0.0.1 that serves HTTPS on port 443 and HTTP on port 80 and hands each request to
 * the service registered for its Host. The JVM reaches it through settings, not code:
 * -Djdk.net.hosts.file=stubs/hosts maps every host name to 127.0.0.1, and
 * -Djavax.net.ssl.trustStore=stubs/standin.p12 trusts its certificate (the server's own key store).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	private static StandIn running;
	private final Map<String, Service> services = new HashMap<>();

	/** Starts the stand-in once in this JVM, with a service for each stand-in class. */
	public static synchronized StandIn start() throws Exception {
		if (running == null) {
			StandIn standIn = new StandIn();
			standIn.add(new DoubanService(), "www.douban.com", "api.douban.com", "img.douban.com");
			standIn.add(new FourSquareService(), "foursquare.com", "api.foursquare.com");
			standIn.add(new KaiXinService(), "api.kaixin001.com");
			standIn.add(new NetEaseService(), "api.t.163.com");
			standIn.add(new SohuMicroBlogService(), "api.t.sohu.com");
			standIn.add(new SohuSuishenkanService(), "api.sohu.com");
			standIn.add(new RenrenService(), "graph.renren.com", "api.renren.com");
			standIn.add(new EvernoteService(), "sandbox.evernote.com");
			standIn.add(new VkontakteService(), "oauth.vk.com", "api.vk.com", "pu.vk.com");
			standIn.add(new YoudaoService(), "sandbox.note.youdao.com");
			standIn.add(new PocketService(), "getpocket.com");
			standIn.add(new DropboxService(), "www.dropbox.com", "api.dropbox.com", "api-content.dropbox.com");
			standIn.add(new InstapaperService(), "www.instapaper.com");
			standIn.add(new MingdaoService(), "api.mingdao.com", "www.mingdao.com");
			standIn.add(new FlickrService(), "www.flickr.com");
			standIn.add(new LinkedinService(), "www.linkedin.com");
			standIn.add(new FacebookService(), "www.facebook.com", "graph.facebook.com");
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			for (HttpServer server : new HttpServer[] {https, http}) {
				server.createContext("/", standIn::dispatch);
				server.start();
			}
			running = standIn;
		}
		return running;
	}

	/** The running service of this class. */
	public static <T extends Service> T service(Class<T> type) throws Exception {
		for (Service service : start().services.values()) {
			if (type.isInstance(service)) {
				return type.cast(service);
			}
		}
		return null;
	}

	private void add(Service service, String... hosts) {
		for (String host : hosts) {
			services.put(host, service);
		}
	}

	private void dispatch(HttpExchange exchange) {
		try {
			Request request = new Request(exchange);
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			Service service = services.get(host);
			Response response;
			synchronized (this) {
				response = service == null ? new Response(404, "no such host") : service.handle(request);
			}
			if (response.location != null) {
				exchange.getResponseHeaders().set("Location", response.location);
			}
			exchange.getResponseHeaders().set("Content-Type", response.contentType);
			exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(response.body);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			exchange.close();
		}
	}

	/** One web service's endpoints, with the tokens it has issued. */
	public abstract static class Service {
		protected final Map<String, String> tokens = new HashMap<>();
		/** The client and redirect URI that each authorization code was issued to. */
		private final Map<String, String> codes = new HashMap<>();

		protected abstract Response handle(Request request) throws Exception;

		/** A new token for this user. */
		protected String issue(String userId) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, userId);
			return token;
		}

		/** The user of this token, or null. */
		protected String userOf(String token) {
			return token == null ? null : tokens.get(token.replaceFirst("^(OAuth2|Bearer) ", ""));
		}

		/**
		 * The end of a sign-in with the token in the redirect's fragment, as after the user's
		 * consent; an app that names no client gets the error instead.
		 */
		protected Response grantToken(Request request, String userId, String more) {
			String redirect = request.params.get("redirect_uri");
			String client = request.params.get("client_id");
			// Any client id but an empty one or the text null is accepted, and the redirect URI is
			// not checked; a real service accepts only registered clients and, under OAuth 2,
			// shows a bad client's error to the user instead of redirecting.
			if (client == null || client.isEmpty() || client.equals("null")) {
				return Response.redirect(redirect + "#error=invalid_client");
			}
			// The token never lapses here, though the reply says it expires in 86400 seconds.
			return Response.redirect(redirect + "#access_token=" + issue(userId) + "&expires_in=86400" + more);
		}

		protected static Response json(Object body) {
			return new Response(200, body.toString());
		}

		/** A form-encoded reply, as OAuth 1's token endpoints send. */
		protected static Response form(String body) {
			return new Response(200, body.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		}

		/** A code for this client and redirect URI, as an authorize page issues it after consent. */
		protected String issueCode(String client, String redirect) {
			String code = UUID.randomUUID().toString();
			codes.put(code, client + " " + redirect);
			return code;
		}

		/** Whether this code was issued to this client and redirect URI; a code is redeemed once. */
		protected boolean redeemCode(String code, String client, String redirect) {
			return (client + " " + redirect).equals(codes.remove(code));
		}

		/** The items of this list from the offset on, at most count of them. */
		protected static JSONArray page(JSONArray all, int offset, int count) throws Exception {
			JSONArray page = new JSONArray();
			for (int i = offset; i < all.length() && page.length() < count; i++) {
				page.put(all.get(i));
			}
			return page;
		}

		/** The OAuth 1 parameters of an Authorization header, decoded. */
		protected static Map<String, String> oauthParams(String header) throws Exception {
			Map<String, String> params = new HashMap<>();
			Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(header));
			while (pair.find()) {
				params.put(pair.group(1), URLDecoder.decode(pair.group(2), "utf-8"));
			}
			return params;
		}

		protected static String hex(byte[] bytes) {
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
	}

	/** A request, its query and its form or multipart fields in one map. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();
		public final byte[] body;
		private final HttpExchange exchange;

		Request(HttpExchange exchange) throws Exception {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			parseForm(exchange.getRequestURI().getRawQuery());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(bytes);
			body = bytes.toByteArray();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
			} else if (type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		private void parseForm(String form) throws Exception {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(name, "utf-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + boundary)) {
				int split = part.indexOf("\r\n\r\n");
				int nameAt = part.indexOf("name=\"");
				if (split < 0 || nameAt < 0 || nameAt > split) {
					continue;
				}
				String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
				String value = part.substring(split + 4, part.length() - 2);
				if (part.substring(0, split).contains("filename=")) {
					files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
				} else {
					params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** A reply: a status with a body, or a redirect. */
	public static class Response {
		final int status;
		final byte[] body;
		final String contentType;
		String location;

		public Response(int status, String body) {
			this(status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}

		public Response(int status, byte[] body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}

		public static Response redirect(String location) {
			Response response = new Response(302, "");
			response.location = location;
			return response;
		}
	}
}
