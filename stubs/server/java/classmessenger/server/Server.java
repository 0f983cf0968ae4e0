/*
 * Stand-in for the app's backend server on this machine: the API (POST <server>api/<name>),
 * the S3 bucket the app uploads photos to (path-style PUT/GET <server>images.photos.example/<key>),
 * and the media host it shows them from (GET <server>media/<key>, including the two Scholastic
 * JSON files under media/production/assets/scholastic/). JDK only; binds 127.0.0.1.
 * Start: java -cp <classes> classmessenger.server.Server [port]   (default 8089)
 */
package classmessenger.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Server {
	private final HttpServer http;
	private final ScheduledExecutorService timer;
	final Store store = new Store();
	private final Map<String, Api> apis = new HashMap<>();

	private Server(int port) throws IOException {
		Accounts.register(apis, store);
		Classes.register(apis, store);
		Members.register(apis, store);
		Messages.register(apis, store);
		Actions.register(apis, store);
		Scholastic.register(apis, store);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.createContext("/api/", this::api);
		http.createContext("/" + Media.BUCKET + "/", ex -> Media.s3(ex, store));
		http.createContext("/media/", ex -> Media.media(ex, store));
		http.createContext("/", ex -> send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
		http.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in-scheduler");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(() -> {
			synchronized (store) {
				Scheduler.tick(store);
			}
		}, 2, 2, TimeUnit.SECONDS);
		http.start();
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port). */
	public static Server start(int port) throws IOException {
		return new Server(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The value for the classmessenger.server setting, ending with '/'. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** Stores an OnTrack item for a user, as the separate OnTrack app would; this API has no endpoint making them. */
	public void addOnTrack(String userid, String role, String studentName) {
		synchronized (store) {
			Accounts.addOnTrack(store, userid, role, studentName);
		}
	}

	/** The operator's side of getActiveSplashMessage: a new active announcement, or with null, none active. */
	public void announce(String message, String link) {
		synchronized (store) {
			for (Store.Rec s : store.splashes) s.put("_active", "0");
			if (message != null) {
				store.splashes.add(new Store.Rec().set("splashid", String.valueOf(store.nextId())).set("message", message)
						.set("link", link == null ? "" : link).set("_active", "1"));
			}
		}
	}

	/** The operator's side of the app settings the login reply carries (versions as "major.minor"). */
	public void appSettings(String androidVersionMin, String androidVersionCurrent, boolean promptForReview) {
		synchronized (store) {
			store.androidVersionMin = androidVersionMin;
			store.androidVersionCurrent = androidVersionCurrent;
			store.promptForReview = promptForReview;
		}
	}

	/** The operator's side of resendInvitationToClassMembers: the text last sent to a member, or null. */
	public String invitationSentTo(String classmemberid) {
		synchronized (store) {
			Store.Rec m = store.members.get(Store.id(classmemberid));
			return m == null || m.s("_invitedat").isEmpty() ? null : m.s("_invitenote");
		}
	}

	public void stop() {
		timer.shutdownNow();
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Server s = start(port);
		System.out.println("Class Messenger stand-in server running at " + s.url());
		System.out.println("Run the app with -Dclassmessenger.server=" + s.url());
	}

	private void api(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> params = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) form(query).forEach(params::putIfAbsent);
		Object reply;
		Api a = apis.get(name);
		if (a == null) {
			System.out.println("stand-in server: unknown API " + name);
			reply = new Store.Rec().set("error", "Unknown API");
		} else {
			synchronized (store) {
				try {
					Scheduler.tick(store);
					reply = a.call(new Api.P(params));
				} catch (Store.ApiError e) {
					Store.Rec r = new Store.Rec().set("error", e.getMessage());
					r.putAll(e.extra);
					reply = r;
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = new Store.Rec().set("error", "Server error: " + e);
				}
			}
		}
		String body = reply instanceof String ? (String) reply : Json.write(reply);
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		if (body == null || body.isEmpty()) return m;
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
		if (!head && body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}
}
