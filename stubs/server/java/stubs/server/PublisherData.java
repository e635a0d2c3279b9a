// Stands in for the publisher's server: its catalogue, codes and accounts, read from the data folder.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The data folder: app.json, directory.json (folder tree), issues/<code>/{issue.json, icon.png,
 * cover.png, package/}, promocodes.json, users.json (private area), subscriptions.json, videos.json.
 * Subscriber registrations and code activations are kept in memory; the files are never written.
 */
public class PublisherData {

	static final int USER_OK = 57;
	static final int USER_BAD_CREDENTIALS = 1;
	static final int USER_DISABLED = 2;

	final File dir;
	final ObjectMapper mapper = new ObjectMapper();
	final JsonNode app;
	final JsonNode directory;
	final Map<String, JsonNode> issues = new TreeMap<String, JsonNode>();
	final JsonNode promoCodes;
	final JsonNode users;
	final JsonNode videos;
	/** Subscribers by lowercase email; each holds its "data" array of subscriptions. */
	final Map<String, ObjectNode> subscribers = new LinkedHashMap<String, ObjectNode>();
	final Map<String, ObjectNode> codes = new LinkedHashMap<String, ObjectNode>();

	public PublisherData(File dir) throws IOException {
		this.dir = dir;
		app = read("app.json");
		directory = read("directory.json");
		promoCodes = read("promocodes.json");
		users = read("users.json");
		videos = read("videos.json");
		File[] issueDirs = new File(dir, "issues").listFiles();
		if (issueDirs != null) {
			for (File f : issueDirs) {
				if (new File(f, "issue.json").isFile())
					issues.put(f.getName(), mapper.readTree(new File(f, "issue.json")));
			}
		}
		JsonNode subs = read("subscriptions.json");
		for (JsonNode u : subs.path("users")) {
			ObjectNode user = (ObjectNode) u.deepCopy();
			user.put("password", hashed(user.path("password").asText()));
			if (!user.has("data"))
				user.putArray("data");
			subscribers.put(user.path("email").asText().toLowerCase(), user);
		}
		for (JsonNode c : subs.path("codes")) {
			ObjectNode code = (ObjectNode) c.deepCopy();
			codes.put(code.path("code").asText(), code);
			ObjectNode owner = subscribers.get(code.path("activatedBy").asText().toLowerCase());
			if (owner != null)
				((ArrayNode) owner.get("data")).add(subscriptionFromCode(code));
		}
	}

	private JsonNode read(String name) throws IOException {
		return mapper.readTree(new File(dir, name));
	}

	boolean knownBundle(String bundleId) {
		return app.path("bundleID").asText().equals(bundleId);
	}

	boolean knownLicense(String licenseId) {
		return app.path("licenseId").asText().equals(licenseId);
	}

	/* ---------------- catalogue ---------------- */

	/** The getissues.php answer: issues (optionally filtered by a metatag) and the folder tree. */
	ObjectNode issuesList(String metatag, String baseUrl) {
		ObjectNode out = mapper.createObjectNode();
		ArrayNode data = out.putArray("data");
		List<String> listed = new ArrayList<String>();
		for (Map.Entry<String, JsonNode> e : issues.entrySet()) {
			JsonNode m = e.getValue();
			if (metatag != null && !hasMetatag(m, metatag))
				continue;
			listed.add(e.getKey());
			ObjectNode item = data.addObject();
			item.put("code", e.getKey());
			item.put("title", m.path("title").asText());
			item.put("description", m.path("description").asText());
			item.put("covertext", m.path("covertext").asText());
			item.put("price", m.path("price").asText());
			item.put("free", m.path("free").asBoolean() ? "1" : "0");
			item.put("pubdate", m.path("pubdate").asText());
			item.put("preview", "");
			item.put("package", e.getKey() + ".zip");
			item.put("groupid", m.path("groupid").asText());
			item.put("metatags", m.path("metatags").asText());
		}
		ObjectNode tree = (ObjectNode) directory.deepCopy();
		prune(tree, listed, baseUrl);
		out.set("directory", tree);
		out.set("layout", tree.path("layout"));
		return out;
	}

	private static boolean hasMetatag(JsonNode issue, String tag) {
		for (String t : issue.path("metatags").asText().split(","))
			if (t.trim().equalsIgnoreCase(tag))
				return true;
		return false;
	}

	/** Drops leaves whose issue is not listed and makes folder icon paths absolute. */
	private void prune(ObjectNode node, List<String> listed, String baseUrl) {
		if (node.path("icon").asText().startsWith("/"))
			node.put("icon", baseUrl + node.path("icon").asText());
		Iterator<JsonNode> it = node.path("files").iterator();
		while (it.hasNext()) {
			ObjectNode child = (ObjectNode) it.next();
			if (child.has("files"))
				prune(child, listed, baseUrl);
			else if (!listed.contains(child.path("issueID").asText()))
				it.remove();
		}
	}

	File issueDir(String code) {
		return new File(new File(dir, "issues"), code);
	}

	/** The issue's package folder zipped, entries relative to it (project.pxb at the top). */
	byte[] zipPackage(String code) throws IOException {
		File root = new File(issueDir(code), "package");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addToZip(zip, root, "");
		zip.close();
		return bytes.toByteArray();
	}

	private void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	/**
	 * A free issue is always served. A paid one needs a receipt whose productId is the issue's SKU
	 * (its code), a promo code that unlocks it (with the device id), or the token of a
	 * subscription that covers it.
	 */
	synchronized boolean mayDownload(String code, String receipt, String promocode, String deviceId, String userTokens) {
		JsonNode issue = issues.get(code);
		if (issue == null)
			return false;
		if (issue.path("free").asBoolean())
			return true;
		if (receipt != null && !receipt.equals("null")) {
			try {
				JsonNode purchase = mapper.readTree(receipt);
				if (purchase.path("productId").asText().equalsIgnoreCase(code) && purchase.path("purchaseState").asInt(0) == 0)
					return true;
			} catch (IOException e) {
				// not a purchase
			}
		}
		if (promocode != null && deviceId != null && !deviceId.isEmpty()) {
			List<String> unlocked = promoIssues(promocode);
			if (unlocked != null && unlocked.contains(code))
				return true;
		}
		if (userTokens != null) {
			for (String token : userTokens.split(",")) {
				JsonNode sub = subscriptionWithToken(token.trim());
				if (sub != null && covers(sub, code))
					return true;
			}
		}
		return false;
	}

	/* ---------------- promo codes ---------------- */

	/** The issues a code unlocks (every issue for a free code), or null for an unknown code. */
	List<String> promoIssues(String promocode) {
		for (JsonNode c : promoCodes) {
			if (!c.path("code").asText().equalsIgnoreCase(promocode))
				continue;
			List<String> out = new ArrayList<String>();
			if (c.path("freeCode").asBoolean()) {
				out.addAll(issues.keySet());
			} else {
				for (JsonNode i : c.path("issues"))
					if (issues.containsKey(i.asText()))
						out.add(i.asText());
			}
			return out;
		}
		return null;
	}

	/** The checkpromocode.php answer. */
	ArrayNode checkPromoCode(String promocode) {
		ArrayNode out = mapper.createArrayNode();
		for (JsonNode c : promoCodes) {
			if (!c.path("code").asText().equalsIgnoreCase(promocode))
				continue;
			if (c.path("freeCode").asBoolean())
				out.addObject().put("freeCode", true);
			else
				for (String code : promoIssues(promocode))
					out.addObject().put("code", code);
		}
		return out;
	}

	/* ---------------- private area ---------------- */

	ObjectNode appUser(String username, String passwordMd5) {
		ObjectNode out = mapper.createObjectNode();
		out.put("username", username);
		out.put("password", passwordMd5);
		for (JsonNode u : users) {
			if (!u.path("username").asText().equals(username))
				continue;
			if (!hashed(u.path("password").asText()).equalsIgnoreCase(passwordMd5))
				break;
			out.put("name", u.path("name").asText());
			out.put("surname", u.path("surname").asText());
			out.put("disabled", u.path("disabled").asText("0"));
			out.put("levelid", u.path("levelid").asText());
			out.put("groupid", u.path("groupid").asText());
			boolean disabled = u.path("disabled").asText().equals("1");
			out.put("permission", disabled ? "" : u.path("permission").asText());
			out.put("status", disabled ? USER_DISABLED : USER_OK);
			out.put("message", disabled ? "Utente disabilitato" : "OK");
			return out;
		}
		out.put("disabled", "0");
		out.put("status", USER_BAD_CREDENTIALS);
		out.put("message", "Nome utente o password errati");
		return out;
	}

	/* ---------------- subscriptions ---------------- */

	/** Login: "0" with a running subscription, "1" unknown user or bad password, "2" none running. */
	synchronized ObjectNode subscriberLogin(String email, String passwordMd5) {
		ObjectNode user = subscriber(email, passwordMd5);
		if (user == null)
			return subscriberReply(email, passwordMd5, null, "1", "Utente o password errati");
		if (!hasRunningSubscription(user))
			return subscriberReply(email, passwordMd5, user, "2", "Nessun abbonamento attivo");
		return subscriberReply(email, passwordMd5, user, "0", "OK");
	}

	/** Activation: "0" done, "1" bad credentials, "2" unknown code, "4" code already active. */
	synchronized ObjectNode activate(String email, String passwordMd5, String code) {
		ObjectNode user = subscriber(email, passwordMd5);
		if (user == null)
			return subscriberReply(email, passwordMd5, null, "1", "Utente o password errati");
		ObjectNode c = codes.get(code);
		if (c == null)
			return subscriberReply(email, passwordMd5, user, "2", "Codice inesistente");
		if (c.hasNonNull("activatedBy"))
			return subscriberReply(email, passwordMd5, user, "4", "Codice gia attivato");
		c.put("activatedBy", user.path("email").asText());
		((ArrayNode) user.get("data")).add(subscriptionFromCode(c));
		return subscriberReply(email, passwordMd5, user, "0", "Abbonamento attivato");
	}

	/** Registration: "0" created, "1" the email is already registered. */
	synchronized ObjectNode register(Map<String, String> form) {
		ObjectNode out = mapper.createObjectNode();
		String email = form.get("email").trim();
		if (subscribers.containsKey(email.toLowerCase())) {
			out.put("status", "1");
			out.put("message", "Utente gia registrato");
			return out;
		}
		ObjectNode user = mapper.createObjectNode();
		user.put("email", email);
		user.put("password", hashed(form.get("password")));
		user.put("name", form.get("name"));
		user.put("surname", form.get("lastname"));
		for (String k : new String[] { "company", "address", "cap", "city", "country" })
			user.put(k, form.get(k));
		user.putArray("data");
		subscribers.put(email.toLowerCase(), user);
		out.put("status", "0");
		out.put("message", "Registrazione completata");
		return out;
	}

	private ObjectNode subscriber(String email, String passwordMd5) {
		ObjectNode user = subscribers.get(email.toLowerCase());
		if (user == null || passwordMd5 == null || !user.path("password").asText().equalsIgnoreCase(passwordMd5))
			return null;
		return user;
	}

	private ObjectNode subscriberReply(String email, String passwordMd5, ObjectNode user, String status, String message) {
		ObjectNode out = mapper.createObjectNode();
		out.put("email", email);
		out.put("username", email);
		out.put("password", passwordMd5);
		out.put("name", user == null ? "" : user.path("name").asText());
		out.put("surname", user == null ? "" : user.path("surname").asText());
		out.put("disabled", "0");
		out.put("status", status);
		out.put("message", message);
		ArrayNode data = out.putArray("data");
		if (user != null)
			data.addAll((ArrayNode) user.get("data"));
		return out;
	}

	private static ObjectNode subscriptionFromCode(ObjectNode code) {
		ObjectNode sub = code.objectNode();
		sub.put("token", code.path("code").asText());
		sub.put("issuePattern", code.path("issuePattern").asText());
		sub.put("dateStart", code.path("dateStart").asLong());
		sub.put("dateEnd", code.path("dateEnd").asLong());
		sub.put("type", code.path("type").asInt());
		return sub;
	}

	private JsonNode subscriptionWithToken(String token) {
		for (ObjectNode user : subscribers.values())
			for (JsonNode sub : user.get("data"))
				if (sub.path("token").asText().equals(token))
					return sub;
		return null;
	}

	/**
	 * Not expired: a subscription by issues still reaches the newest catalogue issue it matches; one
	 * by dates ends after now.
	 */
	private boolean hasRunningSubscription(ObjectNode user) {
		for (JsonNode sub : user.get("data")) {
			long end = sub.path("dateEnd").asLong();
			if (sub.path("type").asInt() == 1) {
				long newest = 0;
				for (String code : issues.keySet()) {
					Long n = issueNumber(sub, code);
					if (n != null && n > newest)
						newest = n;
				}
				if (end >= newest)
					return true;
			} else if (end >= packDate(new Date())) {
				return true;
			}
		}
		return false;
	}

	/** Same rule as the app's IssueValidator: the pattern's year and issue, or the pubdate, in range. */
	boolean covers(JsonNode sub, String code) {
		Long n;
		if (sub.path("type").asInt() == 1) {
			n = issueNumber(sub, code);
		} else {
			Date pubdate = pubdate(code);
			n = (pubdate == null || issueNumber(sub, code) == null) ? null : packDate(pubdate);
		}
		return n != null && n >= sub.path("dateStart").asLong() && n <= sub.path("dateEnd").asLong();
	}

	/** year*10^digits + issue from the pattern's groups 1 and 2, or null when it does not match. */
	private static Long issueNumber(JsonNode sub, String code) {
		Matcher m = Pattern.compile(sub.path("issuePattern").asText(), Pattern.CASE_INSENSITIVE).matcher(code);
		if (!m.find())
			return null;
		String issue = m.group(2);
		return Long.valueOf(m.group(1)) * (long) Math.pow(10, issue.length()) + Long.valueOf(issue);
	}

	private Date pubdate(String code) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(issues.get(code).path("pubdate").asText());
		} catch (ParseException e) {
			return null;
		}
	}

	/** (year-1900)*10^8 + month0*10^6 + day*10^4 + hour*100 + minute, the subscriptions' date unit. */
	static long packDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return (c.get(Calendar.YEAR) - 1900) * 100000000L + c.get(Calendar.MONTH) * 1000000L
				+ c.get(Calendar.DAY_OF_MONTH) * 10000L + c.get(Calendar.HOUR_OF_DAY) * 100L + c.get(Calendar.MINUTE);
	}

	/* ---------------- helpers ---------------- */

	/** The app sends MD5 hex; a stored or posted plain password is hashed the same way. */
	static String hashed(String password) {
		if (password == null)
			return "";
		if (password.matches("[0-9a-fA-F]{32}"))
			return password.toLowerCase();
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
