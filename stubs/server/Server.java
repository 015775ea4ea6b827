/*
 * Stand-in for the NightCat backend server, and for the outside services the app reaches by URL: the IM server
 * behind the Easemob stand-in (/chat/...), WeChat's and Weibo's sign-in lookups (/wechat/..., /weibo/...) and the
 * place search (/place/...). Data lives in memory (Store); pictures are served under /image/user|post|event/.
 * A small HTTP/1.1 server on a plain socket: the app sends query values unencoded (spaces, quotes, '<'), which
 * com.sun.net.httpserver refuses with 400, so the request line is read leniently here.
 *
 *   Server s = Server.start(8086); ... s.stop();      or     java -cp ... nightcat.server.Server [port]
 */
package nightcat.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static nightcat.server.Store.m;

public class Server {
	public final Store store = new Store();
	final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	final List<Map<String, Object>> places;
	private final ServerSocket socket;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "nightcat-server");
		t.setDaemon(true);
		return t;
	});

	/** One request: its path, the query and form (or multipart text) fields merged, lower-cased headers, file parts by index. */
	public static class Req {
		public String method, path, host;
		public final Map<String, String> p = new HashMap<>(), headers = new HashMap<>();
		public final TreeMap<Integer, byte[]> files = new TreeMap<>();

		/** The field's value; missing, empty and the text "null" (a Java null sent by the app) are null. */
		public String s(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		public int n(String k) { return num(s(k)); }

		public Double d(String k) {
			try { return Double.valueOf(s(k).trim()); } catch (RuntimeException e) { return null; }
		}
	}

	static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
	}

	private Server(ServerSocket socket) {
		this.socket = socket;
		places = loadPlaces();
		byte[] avatar = png(64, 64, 0x9E9E9E), banner = png(300, 100, 0x3F51B5);
		store.images.put("user/" + Store.DEFAULT_PHOTO, avatar);
		store.images.put("event/event" + Store.EVENT_ID + ".png", banner);
	}

	/** Starts listening on the port (8086 for the app) and returns. */
	public static Server start(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(port));
		Server s = new Server(ss);
		Thread t = new Thread(s::acceptLoop, "nightcat-accept");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public void stop() {
		try { socket.close(); } catch (IOException ignored) { }
		for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
		pool.shutdownNow();
	}

	public int port() { return socket.getLocalPort(); }

	public static void main(String[] args) throws Exception {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
		System.out.println("NightCat server listening on port " + s.port());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- hooks for tests
	public void setClock(Clock c) { store.clock = c; }

	public void setMaintenance(boolean on, String duration) {
		synchronized (store) { store.maintenance = on; store.maintenanceDuration = duration == null ? "" : duration; }
	}

	/** A non-null url makes checkAllOnStart ask for an update; null clears it. */
	public void setVersionScheme(String url, String version) {
		synchronized (store) { store.updateUrl = url; store.updateVersion = version; }
	}

	public void setDeviceBlocked(String deviceID, boolean blocked) {
		synchronized (store) { if (blocked) store.blockedDevices.add(deviceID); else store.blockedDevices.remove(deviceID); }
	}

	/** A blocked (deleted) user gets "blocked" at login, {isDeleted:true} at start, and Set-Cookie on key calls. */
	public void setUserBlocked(String userID, boolean blocked) {
		synchronized (store) { store.users.get(num(userID)).blocked = blocked; }
	}

	public void setMaxDailyRegister(int max) { synchronized (store) { store.maxDailyRegister = max; } }

	/** The last code "mailed" to the address (as printed to the log), or null. */
	public String lastVerifyCode(String email) {
		synchronized (store) { return store.verifyCodes.get(email.trim().toLowerCase()); }
	}

	public String systime() { return store.systime(); }

	// ---------------------------------------------------------------- HTTP
	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				open.add(s);
				// stop() closes the listening socket, then every open one: a connection accepted as it stops is closed too
				if (socket.isClosed()) s.close();
				else pool.execute(() -> serve(s));
			} catch (IOException | RuntimeException e) {
				if (socket.isClosed()) return;
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			s.setSoTimeout(120_000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			for (String line; (line = line(in)) != null; ) {
				if (line.isEmpty()) continue;
				int a = line.indexOf(' '), b = line.lastIndexOf(' ');
				if (a < 0) return;
				Req r = new Req();
				r.method = line.substring(0, a);
				String target = b > a && line.substring(b + 1).startsWith("HTTP/") ? line.substring(a + 1, b) : line.substring(a + 1);
				for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
					int c = h.indexOf(':');
					if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
				}
				byte[] body = body(in, r.headers);
				boolean close = "close".equalsIgnoreCase(r.headers.get("connection"));
				write(out, handle(r, target, body), close);
				if (close) return;
			}
		} catch (IOException ignored) {
		} finally {
			open.remove(s);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) return b.size() == 0 ? null : b.toString(UTF_8);
			if (c != '\r') b.write(c);
		}
		return b.toString(UTF_8);
	}

	private static byte[] body(InputStream in, Map<String, String> h) throws IOException {
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
			while (!line(in).isEmpty()) { }
			return b.toByteArray();
		}
		return in.readNBytes(Math.max(0, num(h.get("content-length"))));
	}

	/** A reply: status 200 unless the route is unknown; Set-Cookie only to refuse a bad userID/encryptedSecretKey pair. */
	record Res(int status, String type, byte[] body, boolean cookie) { }

	private static void write(OutputStream out, Res res, boolean close) throws IOException {
		out.write(("HTTP/1.1 " + res.status + (res.status == 200 ? " OK" : res.status == 404 ? " Not Found" : " Server Error")
				+ "\r\nContent-Type: " + res.type + "\r\nContent-Length: " + res.body.length + "\r\nCache-Control: no-cache\r\n"
				+ (res.cookie ? "Set-Cookie: invalidUser=1; Path=/\r\n" : "") + "Connection: " + (close ? "close" : "keep-alive")
				+ "\r\n\r\n").getBytes(ISO_8859_1));
		out.write(res.body);
		out.flush();
	}

	Res handle(Req r, String target, byte[] body) {
		int q = target.indexOf('?');
		r.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
		r.host = r.headers.getOrDefault("host", "127.0.0.1:" + port());
		if (q >= 0) form(target.substring(q + 1), r.p);
		String ct = r.headers.getOrDefault("content-type", "");
		if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8), r.p);
		else if (ct.startsWith("multipart/form-data")) multipart(body, ct, r);
		try {
			Object o;
			synchronized (store) { o = route(r); }
			if (o instanceof Res res) return res;
			if (o == Store.NO_ROUTE) return new Res(404, "text/plain; charset=UTF-8", new byte[0], false);
			boolean word = o == null || o instanceof String || o instanceof Boolean || o instanceof Number;
			return new Res(200, (word ? "text/plain" : "application/json") + "; charset=UTF-8",
					(word ? String.valueOf(o) : gson.toJson(o)).getBytes(UTF_8), false);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return new Res(500, "text/plain; charset=UTF-8", "error".getBytes(UTF_8), false);
		}
	}

	Object route(Req r) {
		String p = r.path;
		if (p.startsWith("/api/")) {
			if (!store.keyOk(r)) return new Res(200, "text/plain; charset=UTF-8", new byte[0], true);
			return store.api(p.substring(5), r);
		}
		if (p.startsWith("/image/")) {
			byte[] b = store.images.get(p.substring(7));
			return b == null ? Store.NO_ROUTE : new Res(200, p.endsWith(".png") ? "image/png" : "image/jpeg", b, false);
		}
		if (p.startsWith("/chat/")) return chat(p.substring(6), r);
		return switch (p) {
			case "/wechat/sns/oauth2/access_token" -> wechatToken(r);
			case "/wechat/sns/userinfo" -> wechatUser(r);
			case "/weibo/2/users/show.json" -> weiboUser(r);
			case "/place/v2/venues/search" -> placeSearch(r);
			default -> Store.NO_ROUTE;
		};
	}

	/** Splits "a=1&b=2" into map, decoding leniently: '+' is a space, %XX a byte, anything else stays as sent. */
	static void form(String s, Map<String, String> map) {
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) map.put(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
		}
	}

	static String decode(String s) {
		ByteBuffer b = ByteBuffer.allocate(s.length() * 4);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') b.put((byte) ' ');
			else if (c == '%' && hex(s, i + 1)) {
				b.put((byte) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
				b.put(s.substring(i, end).getBytes(UTF_8));
				i = end - 1;
			}
		}
		return new String(b.array(), 0, b.position(), UTF_8);
	}

	private static boolean hex(String s, int i) {
		return i + 1 < s.length() && Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
	}

	/** multipart/form-data: parts "fileN" with a filename are files; text parts are URL-decoded (the app encodes them). */
	static void multipart(byte[] body, String ct, Req r) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1);
		for (int pos = indexOf(body, delim, 0), next; pos >= 0; pos = next) {
			int start = pos + delim.length;
			next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) return;
			String heads = new String(body, start, headEnd - start, UTF_8);
			Matcher nm = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(heads);
			if (!nm.find()) continue;
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = nm.group(1);
			if (heads.contains("filename=") && name.startsWith("file")) r.files.put(num(name.substring(4)), content);
			else r.p.put(name, decode(new String(content, UTF_8)));
		}
	}

	private static int indexOf(byte[] a, byte[] x, int from) {
		outer:
		for (int i = from; i <= a.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- the IM server (Easemob stand-in's calls)
	Object chat(String a, Req r) {
		String u = r.s("username"), pw = r.s("password");
		switch (a) {
			case "register":
				if (u == null || pw == null) return false;
				if (store.imAccounts.containsKey(u)) return "exists";
				store.imAccounts.put(u, pw);
				return true;
			case "login":
				return pw != null && pw.equals(store.imAccounts.get(u));
			case "send":
				if (r.s("from") == null || r.s("to") == null) return false;
				Map<String, Object> msg = m("msgId", "" + (store.messages.size() + 1), "from", r.s("from"), "to", r.s("to"),
						"text", r.p.getOrDefault("text", ""), "time", store.now());
				store.messages.add(msg);
				return msg;
			case "messages":
				int after = Math.max(0, r.n("after"));
				return store.messages.stream().filter(x -> num((String) x.get("msgId")) > after
						&& (x.get("from").equals(u) || x.get("to").equals(u))).collect(Collectors.toList());
			default:
				return Store.NO_ROUTE;
		}
	}

	// ---------------------------------------------------------------- outside sign-in lookups and place search
	String placeholderUrl(Req r) { return "http://" + r.host + "/image/user/" + Store.DEFAULT_PHOTO; }

	/** Any non-empty code signs in; the same code always gives the same WeChat user. */
	Object wechatToken(Req r) {
		// WeChat's service also requires appid, secret and grant_type=authorization_code, and
		// takes each code only once; this lookup reads none of those fields and never marks a code
		// as used.
		String code = r.s("code");
		if (code == null) return m("errcode", 40029, "errmsg", "invalid code");
		String openid = "wx_" + code;
		return m("access_token", "at_" + openid, "expires_in", 7200, "refresh_token", "rt_" + openid, "openid", openid,
				"scope", "snsapi_userinfo", "unionid", "un_" + openid);
	}

	Object wechatUser(Req r) {
		String openid = r.s("openid");
		if (openid == null || !("at_" + openid).equals(r.s("access_token"))) return m("errcode", 40001, "errmsg", "invalid credential");
		// The headimgurl points at this server's grey placeholder picture, not at a picture on
		// WeChat's own hosts, and sex comes from the openid's hash.
		return m("openid", openid, "nickname", "微信用户" + tail(openid), "sex", (openid.hashCode() & 1) + 1, "province", "",
				"city", "", "country", "CN", "headimgurl", placeholderUrl(r), "privilege", List.of(), "unionid", "un_" + openid);
	}

	Object weiboUser(Req r) {
		String uid = r.s("uid");
		// Any non-empty access_token passes, whatever uid comes with it, whereas Weibo's service
		// answers error 21332 for a token it does not recognise.
		if (uid == null || r.s("access_token") == null) return m("error", "invalid_access_token", "error_code", 21332);
		return m("id", uid.matches("\\d{1,18}") ? Long.valueOf(uid) : uid, "idstr", uid, "screen_name", "微博用户" + tail(uid),
				"name", "微博用户" + tail(uid), "gender", (uid.hashCode() & 1) == 0 ? "m" : "f", "avatar_large", placeholderUrl(r),
				"avatar_hd", placeholderUrl(r), "profile_image_url", placeholderUrl(r));
	}

	static String tail(String s) { return s.substring(Math.max(0, s.length() - 4)); }

	/** ll=lat,lng[&query=]: the places of places.json, nearest first, those whose name holds the query. */
	Object placeSearch(Req r) {
		// The place-search service this imitates also requires client credentials and an API
		// version, and neither is read here; an ll that is missing or does not split into two
		// parts counts as 0,0, and a part that is not a number counts as 0, instead of the request
		// being refused.
		String[] ll = String.valueOf(r.s("ll")).split(",");
		double la = ll.length == 2 ? parse(ll[0]) : 0, lo = ll.length == 2 ? parse(ll[1]) : 0;
		String q = r.s("query") == null ? "" : r.s("query").trim().toLowerCase();
		List<Map<String, Object>> venues = new ArrayList<>();
		for (Map<String, Object> p : places) {
			String name = String.valueOf(p.get("name"));
			if (!name.toLowerCase().contains(q)) continue;
			double pla = ((Number) p.get("lat")).doubleValue(), plo = ((Number) p.get("lng")).doubleValue();
			venues.add(m("id", "v" + (places.indexOf(p) + 1), "name", name, "location", m("address", p.get("address"), "lat", pla,
					"lng", plo, "distance", Math.round(Store.km(la, lo, pla, plo) * 1000))));
		}
		venues.sort(Comparator.comparingLong(v -> (Long) ((Map<?, ?>) v.get("location")).get("distance")));
		return m("meta", m("code", 200), "response", m("venues", venues));
	}

	static double parse(String s) {
		try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
	}

	/** stubs/server/places.json, looked for from the working directory up (or the file named by -Dnightcat.places). */
	List<Map<String, Object>> loadPlaces() {
		Path f = System.getProperty("nightcat.places") == null ? null : Paths.get(System.getProperty("nightcat.places"));
		for (Path d = Paths.get("").toAbsolutePath(); f == null && d != null; d = d.getParent())
			if (Files.exists(d.resolve("stubs/server/places.json"))) f = d.resolve("stubs/server/places.json");
		if (f == null) {
			System.out.println("[places] stubs/server/places.json not found: no places");
			return new ArrayList<>();
		}
		try {
			return gson.fromJson(new String(Files.readAllBytes(f), UTF_8), new TypeToken<List<Map<String, Object>>>() { }.getType());
		} catch (IOException | RuntimeException e) {
			System.out.println("[places] cannot read stubs/server/places.json: " + e);
			return new ArrayList<>();
		}
	}

	/** A solid-colour PNG (placeholder pictures). */
	static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		byte[] z = Arrays.copyOf(buf, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", z);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(ISO_8859_1));
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(type.getBytes(ISO_8859_1));
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
