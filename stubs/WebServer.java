/*
 * Stand-in for the app's web server (user.server.example, user.fitwatch.example, user.stepsync.example,
 * user.tracker-app.example, api.sample-app.example: one server of the app's maker, not to be had here)
 * and for the weather service api.openweathermap.org. Own code, written from the app's callers.
 * It listens on 127.0.0.1 and is reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so
 * every GET arrives with its full URL. The app's own hosts answer only over HTTPS: the HTTPS proxy
 * (https.proxyHost/https.proxyPort) answers CONNECT and passes the encrypted bytes on to an HTTPS server
 * whose self-signed certificate, made once with the JDK's keytool, names those hosts and is the only one
 * the JVM trusts while the stand-in is in use. Accounts, profiles and minutes live in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {

	/** The app's own hosts, named by the certificate. */
	static final String[] HOSTS = {"user.server.example", "user.fitwatch.example", "user.stepsync.example",
			"user.tracker-app.example", "api.sample-app.example"};

	/** The profile a new account starts with: 70 kg, 170 cm, born 1990-01-01, metric, male. */
	static final String[][] STARTING_PROFILE = {
			{"weight", "70"}, {"height", "170"}, {"borndate", "631152000"}, {"metricsystem", "1"}, {"female", "0"}};

	/** Named places for the weather, nearest one wins. */
	static final Object[][] PLACES = {
			{"Madrid", 40.42, -3.70}, {"Zürich", 47.37, 8.54}, {"London", 51.51, -0.13}, {"São Paulo", -23.55, -46.63}};

	public static class Account {
		public String email, md5, token, version = "";
		boolean paid;
		public final Map<String, String> profile = new HashMap<>();
		public final TreeMap<Long, Integer> minutes = new TreeMap<>();
	}

	private static SSLContext tls;

	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket tunnel;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> tokens = new HashMap<>();

	public WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secure.createContext("/", this::handle);
		secure.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::tunnel);
	}

	/** Points the JVM's HTTP and HTTPS proxies at this server and trusts its certificate alone. */
	public WebServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + tunnel.getLocalPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return this;
	}

	public void stop() {
		server.stop(0);
		secure.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** A key and self-signed certificate for HOSTS, made with keytool once per JVM. */
	private static synchronized SSLContext tls() throws IOException {
		if (tls != null) return tls;
		char[] password = "stand-in".toCharArray();
		File store = new File(System.getProperty("java.io.tmpdir"), "webserver-" + ProcessHandle.current().pid() + ".p12");
		StringBuilder names = new StringBuilder("SAN=dns:localhost");
		for (String host : HOSTS) names.append(",dns:").append(host);
		try {
			store.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
					"-keyalg", "RSA", "-dname", "CN=stand-in", "-ext", names.toString()).inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return tls;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			store.delete();
		}
	}

	/** The HTTPS proxy: answers CONNECT, then passes the bytes both ways between the app and the HTTPS server. */
	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket app = tunnel.accept();
				InputStream in = app.getInputStream();
				for (int last = 0, c = 0; last != 0x0D0A0D0A; last = last << 8 | c) {
					if ((c = in.read()) < 0) throw new IOException("closed before CONNECT");
				}
				app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket https = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort());
				InputStream back = https.getInputStream();
				daemon(() -> pipe(in, https));
				daemon(() -> pipe(back, app));
			} catch (IOException e) {
				// closed by stop(), or a client that went away
			}
		}
	}

	private static void pipe(InputStream in, Socket to) {
		try (Socket out = to) {
			in.transferTo(out.getOutputStream());
		} catch (IOException e) {
			// the other side closed
		}
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	/** Only a test marks an account paid. */
	public synchronized void markPaid(String email) {
		accounts.get(email).paid = true;
	}

	public synchronized Account account(String email) {
		return accounts.get(email);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		String body;
		try {
			synchronized (this) {
				// the app's own hosts answer only over HTTPS
				body = exchange instanceof HttpsExchange || "api.openweathermap.org".equals(host) ? answer(host, uri.getPath(), q) : null;
			}
		} catch (JSONException e) {
			body = null;
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String host, String path, Map<String, String> q) throws JSONException {
		if ("api.openweathermap.org".equals(host)) {
			return weather(path, q);
		}
		if (path.equals("/server/login.php")) {
			Account account = accounts.get(q.get("username"));
			if (account == null) return result(2).toString();
			if (!account.md5.equals(q.get("password"))) return result(0).toString();
			return signedIn(account).toString();
		}
		if (path.equals("/server/register.php")) {
			String email = q.get("username");
			if (email == null || accounts.containsKey(email)) return result(0).toString();
			Account account = new Account();
			account.email = email;
			account.md5 = q.get("password");
			account.token = UUID.randomUUID().toString().replace("-", "");
			for (String[] field : STARTING_PROFILE) account.profile.put(field[0], field[1]);
			accounts.put(email, account);
			tokens.put(account.token, account);
			return signedIn(account).toString();
		}
		if (!path.equals("/server/")) return null;
		Account account = tokens.get(q.get("usertoken"));
		if (account == null) return result(0).toString();
		if (q.containsKey("data")) return upload(account, q.get("data")).toString();
		String cmd = String.valueOf(q.get("cmd"));
		switch (cmd) {
			case "getdata":
				return ("true".equals(q.get("pebble")) ? forWatch(account) : data(account)).toString();
			case "putdata":
				for (String[] field : STARTING_PROFILE) {
					if (q.containsKey(field[0])) account.profile.put(field[0], q.get(field[0]));
				}
				return result(1).toString();
			case "finished":
				account.version = q.get("version");
				JSONObject totals = data(account);
				JSONObject send = new JSONObject().put("65402", totals.get("kcal")).put("65403", totals.get("muvs"));
				return result(1).put("send", send).toString();
			default:
				JSONObject all = data(account);
				return all.has(cmd) ? new JSONObject().put("answer", all.get(cmd)).toString() : result(0).toString();
		}
	}

	private static JSONObject result(int result) throws JSONException {
		return new JSONObject().put("result", result);
	}

	private static JSONObject signedIn(Account account) throws JSONException {
		JSONObject json = result(1).put("usertoken", account.token);
		return profile(account, json);
	}

	private static JSONObject profile(Account account, JSONObject json) throws JSONException {
		json.put("username", account.email).put("email", account.email);
		for (Map.Entry<String, String> field : account.profile.entrySet()) json.put(field.getKey(), field.getValue());
		return json;
	}

	/** The profile and the totals of the account's stored minutes, as strings. */
	private static JSONObject data(Account account) throws JSONException {
		long steps = 0;
		for (int value : account.minutes.values()) {
			// the markers 65536 and 131072 carry no activity; a minute's activity is its low byte
			if (value != 65536 && value != 131072) steps += value & 0xFF;
		}
		int weight = Integer.parseInt(account.profile.get("weight"));
		// muvs = 100 x steps; kcal = steps x weight (kg) x 0.0005
		JSONObject json = profile(account, new JSONObject())
				.put("muvs", "" + steps * 100)
				.put("steps", "" + steps)
				.put("kcal", String.format(java.util.Locale.US, "%.1f", steps * weight * 0.0005));
		if (!account.paid) json.put("expire", "yes");
		return json;
	}

	/** getdata for the watch: only the numeric keys it takes. */
	private static JSONObject forWatch(Account account) throws JSONException {
		JSONObject all = data(account);
		long age = (System.currentTimeMillis() / 1000 - Long.parseLong(all.getString("borndate"))) / 31536000L;
		return new JSONObject()
				.put("65400", all.get("weight")).put("65401", all.get("height"))
				.put("65402", all.get("kcal")).put("65403", all.get("muvs"))
				.put("65404", "" + age).put("65405", all.get("female"));
	}

	private static JSONObject upload(Account account, String base64) throws JSONException {
		JSONObject minutes;
		try {
			minutes = new JSONObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | JSONException e) {
			return result(0);
		}
		for (Iterator<String> keys = minutes.keys(); keys.hasNext(); ) {
			String key = keys.next();
			account.minutes.put(Long.parseLong(key), minutes.getInt(key));
		}
		return result(1);
	}

	private static String weather(String path, Map<String, String> q) throws JSONException {
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		// warmer towards the equator; rain where it is cool
		double temp = Math.round((300 - Math.abs(lat) * 0.5 + lon * 0.05) * 100) / 100.0;
		if (path.equals("/data/2.5/weather")) {
			Object[] nearest = PLACES[0];
			for (Object[] place : PLACES) {
				if (distance(place, lat, lon) < distance(nearest, lat, lon)) nearest = place;
			}
			// A real current-weather answer carries many more fields, such as coordinates, wind
			// and humidity. This one has only name, main.temp and one weather id, and the name is
			// the nearest of the four PLACES by squared degree distance rather than the real
			// nearest town.
			return new JSONObject().put("name", nearest[0])
					.put("main", new JSONObject().put("temp", temp))
					.put("weather", new JSONArray().put(new JSONObject().put("id", weatherId(temp)))).toString();
		}
		if (path.equals("/data/2.5/forecast/daily")) {
			JSONArray list = new JSONArray();
			// Each day is only a weather id and temp.day, one degree warmer per day starting from
			// temp - 1. Real daily entries also carry a date and minimum and maximum temperatures.
			for (int day = 1; day <= Integer.parseInt(q.get("cnt")); day++) {
				double dayTemp = temp + day - 2;
				list.put(new JSONObject().put("weather", new JSONArray().put(new JSONObject().put("id", weatherId(dayTemp))))
						.put("temp", new JSONObject().put("day", dayTemp)));
			}
			return new JSONObject().put("list", list).toString();
		}
		return null;
	}

	private static int weatherId(double kelvin) {
		// Only two of OpenWeatherMap's condition codes ever come back: 800 (clear sky) above 290
		// K, and 500 (light rain) at or below it.
		return kelvin > 290 ? 800 : 500;
	}

	private static double distance(Object[] place, double lat, double lon) {
		double dLat = (Double) place[1] - lat, dLon = (Double) place[2] - lon;
		return dLat * dLat + dLon * dLon;
	}
}
