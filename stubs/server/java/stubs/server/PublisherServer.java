// Stands in for the publisher's server (issues, downloads, promo codes, push tokens, sign-in), serving stubs/server/data.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

/**
 * The publisher's web service as the app calls it (see the protocol in the notes). Every answer is
 * computed from {@link PublisherData} and the request. The data folder is stubs/server/data under
 * the working directory, or the system property "publisher.data".
 */
public class PublisherServer {

	public static final int DEFAULT_PORT = 8089;

	private final HttpServer server;
	private final ExecutorService executor;
	private final PublisherData data;
	private final ObjectMapper mapper = new ObjectMapper();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, String> installs = new ConcurrentHashMap<String, String>();

	private PublisherServer(int port, PublisherData data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "publisher-server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(new Request(ex));
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		});
	}

	public static PublisherServer start(int port) {
		try {
			File dir = new File(System.getProperty("publisher.data", "stubs/server/data"));
			PublisherServer s = new PublisherServer(port, new PublisherData(dir));
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException("publisher server: " + e, e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Push tokens registered by the app and not removed. */
	public Set<String> tokens() {
		return Collections.unmodifiableSet(tokens);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Publisher server on http://localhost:" + port);
	}

	private void dispatch(Request r) throws IOException {
		String[] p = r.path.substring(1).split("/");
		String first = p[0];
		if (first.equals("getissues.php")) {
			if (!bundle(r, r.query("bundleID")))
				return;
			String filter = "metatags".equals(r.query("filter")) ? r.query("filtervalue") : null;
			json(r, 200, data.issuesList(filter, r.baseUrl()));
		} else if (first.equals("download.php")) {
			download(r);
		} else if (first.equals("checkpromocode.php")) {
			if (!bundle(r, r.query("bundleID")))
				return;
			if (empty(r.query("id")) || empty(r.query("promocode")))
				send(r.ex, 400, "text/plain", bytes("id and promocode required"));
			else
				json(r, 200, data.checkPromoCode(r.query("promocode")));
		} else if (first.equals("getsharedsecret.php")) {
			if (!bundle(r, r.query("bundleID")))
				return;
			ArrayNode out = mapper.createArrayNode();
			if ("android".equals(r.query("platform")))
				out.addObject().put("sharedsecret", data.app.path("sharedsecret").asText());
			json(r, 200, out);
		} else if (first.equals("getanalyticsaccount.php")) {
			if (bundle(r, r.query("bundleID")))
				send(r.ex, 200, "text/plain; charset=utf-8", bytes(data.app.path("analyticsAccount").asText() + "\n"));
		} else if (first.equals("register")) {
			file(r, new File(data.dir, "pages"), "register.html");
		} else if (first.equals("pages") || first.equals("files")) {
			file(r, new File(data.dir, first), r.path.substring(Math.min(r.path.length(), first.length() + 2)));
		} else if (first.equals("api") && p.length >= 3 && p[1].equals("app") && r.post()) {
			appApi(r, p);
		} else if (first.equals("api") && p.length == 3 && p[1].equals("video") && p[2].equals("decodeurl")) {
			decodeVideo(r);
		} else if (first.equals("api") && p.length == 4 && p[1].equals("user")) {
			if (bundle(r, p[2]))
				json(r, 200, data.appUser(p[3], r.query("password")));
		} else if (first.equals("api") && p.length >= 4 && p[1].equals("subscriptions") && p[3].equals("users")) {
			subscriptions(r, p);
		} else {
			send(r.ex, 404, "text/plain", bytes("not found: " + r.path));
		}
	}

	private void download(Request r) throws IOException {
		String code = r.query("issuecode");
		String field = r.query("field");
		if (code == null || !data.issues.containsKey(code)) {
			send(r.ex, 404, "text/plain", bytes("unknown issue"));
		} else if ("icon".equals(field) || "cover".equals(field)) {
			file(r, data.issueDir(code), field + ".png");
		} else if ("package".equals(field)) {
			if (data.mayDownload(code, r.form("receipt"), r.query("promocode"), r.query("id"), r.query("usertoken")))
				// Zipped as it is asked for, so it goes out chunked, with no length announced first.
				send(r.ex, 200, "application/zip", data.zipPackage(code), 0);
			else
				send(r.ex, 403, "text/plain", bytes("issue not purchased"));
		} else {
			send(r.ex, 400, "text/plain", bytes("unknown field"));
		}
	}

	/** /api/app/<bid>/install, /tokens and /tokens/remove (all POST). */
	private void appApi(Request r, String[] p) throws IOException {
		if (!bundle(r, p[2]))
			return;
		String what = p.length == 4 ? p[3] : p.length == 5 && p[3].equals("tokens") ? p[3] + "/" + p[4] : "";
		if (what.equals("install") && !empty(r.form("oid"))) {
			installs.put(r.form("oid"), String.valueOf(r.form("type")));
		} else if (what.equals("tokens") && !empty(r.form("token"))) {
			tokens.add(r.form("token"));
		} else if (what.equals("tokens/remove") && !empty(r.form("token"))) {
			tokens.remove(r.form("token"));
		} else {
			send(r.ex, 400, "text/plain", bytes("bad request"));
			return;
		}
		send(r.ex, 200, "text/plain", bytes("OK"));
	}

	/**
	 * The app appends the source URL unencoded, so "url" is the rest of the query; the fullscreen
	 * player adds "&redirect=1" and is sent to the playable URL.
	 */
	private void decodeVideo(Request r) throws IOException {
		String q = r.ex.getRequestURI().getRawQuery();
		if (q == null || !q.startsWith("url=")) {
			send(r.ex, 400, "text/plain", bytes("url required"));
			return;
		}
		String src = q.substring(4);
		boolean redirect = src.endsWith("&redirect=1");
		if (redirect)
			src = src.substring(0, src.length() - "&redirect=1".length());
		if (!src.startsWith("http"))
			src = URLDecoder.decode(src, "UTF-8");
		String target = data.videos.path(src).asText(src);
		if (target.startsWith("/"))
			target = r.baseUrl() + target;
		if (redirect) {
			r.ex.getResponseHeaders().set("Location", target);
			send(r.ex, 302, "text/plain", bytes(target));
		} else {
			ObjectNode out = mapper.createObjectNode();
			out.put("data", target);
			json(r, 200, out);
		}
	}

	/** /api/subscriptions/<lic>/users[/<email>[/tokens/<code>]] */
	private void subscriptions(Request r, String[] p) throws IOException {
		if (!data.knownLicense(p[2])) {
			send(r.ex, 404, "text/plain", bytes("unknown license"));
		} else if (p.length == 4 && r.post()) {
			if (empty(r.form("email")) || empty(r.form("password")))
				send(r.ex, 400, "text/plain", bytes("email and password required"));
			else
				json(r, 200, data.register(r.formMap()));
		} else if (p.length == 5 && !r.post()) {
			json(r, 200, data.subscriberLogin(p[4], r.query("password")));
		} else if (p.length == 7 && p[5].equals("tokens") && r.post()) {
			// A code whose data names an "httpStatus" fails with it, as a broken server answers.
			int status = data.codes.containsKey(p[6]) ? data.codes.get(p[6]).path("httpStatus").asInt(200) : 200;
			if (status != 200)
				send(r.ex, status, "text/plain", bytes("activation failed"));
			else
				json(r, 200, data.activate(p[4], r.form("password"), p[6]));
		} else {
			send(r.ex, 404, "text/plain", bytes("not found: " + r.path));
		}
	}

	private boolean bundle(Request r, String bundleId) throws IOException {
		if (data.knownBundle(bundleId))
			return true;
		send(r.ex, 404, "text/plain", bytes("unknown bundle " + bundleId));
		return false;
	}

	/** A file inside root, with an ETag so the app's HTTP cache can revalidate it. */
	private void file(Request r, File root, String name) throws IOException {
		root = root.getCanonicalFile();
		File f = new File(root, name).getCanonicalFile();
		if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
			send(r.ex, 404, "text/plain", bytes("not found: " + r.path));
			return;
		}
		byte[] content = Files.readAllBytes(f.toPath());
		CRC32 crc = new CRC32();
		crc.update(content);
		String etag = "\"" + Long.toHexString(crc.getValue()) + "\"";
		r.ex.getResponseHeaders().set("ETag", etag);
		if (etag.equals(r.ex.getRequestHeaders().getFirst("If-None-Match"))) {
			r.ex.sendResponseHeaders(304, -1);
			return;
		}
		send(r.ex, 200, contentType(f.getName()), content);
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("png"))
			return "image/png";
		if (ext.equals("jpg") || ext.equals("jpeg"))
			return "image/jpeg";
		if (ext.equals("html"))
			return "text/html; charset=utf-8";
		if (ext.equals("wav"))
			return "audio/wav";
		if (ext.equals("mp4"))
			return "video/mp4";
		return "application/octet-stream";
	}

	private void json(Request r, int status, JsonNode body) throws IOException {
		send(r.ex, status, "application/json; charset=utf-8", mapper.writeValueAsBytes(body));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		send(ex, status, type, body, body.length == 0 ? -1 : body.length);
	}

	/** A length of 0 sends the body chunked; -1 sends no body. */
	private static void send(HttpExchange ex, int status, String type, byte[] body, long length) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** One request: path, decoded query and (for POST) form fields. */
	private static class Request {
		final HttpExchange ex;
		final String path;
		private final Map<String, String> query;
		private final Map<String, String> form;

		Request(HttpExchange ex) throws IOException {
			this.ex = ex;
			path = ex.getRequestURI().getPath();
			query = parse(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			form = parse(body.toString("UTF-8"));
		}

		boolean post() {
			return ex.getRequestMethod().equals("POST");
		}

		String query(String key) {
			return query.get(key);
		}

		String form(String key) {
			return form.get(key);
		}

		Map<String, String> formMap() {
			return form;
		}

		String baseUrl() {
			String host = ex.getRequestHeaders().getFirst("Host");
			return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
		}

		private static Map<String, String> parse(String s) throws IOException {
			Map<String, String> out = new HashMap<String, String>();
			if (s == null || s.isEmpty())
				return out;
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			return out;
		}
	}
}
