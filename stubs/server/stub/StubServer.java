/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on the JDK's own
 * com.sun.net.httpserver, on loopback at the port of the baseurl resource. It answers each path that
 * the app calls from the request and from data.json beside it. By hand:
 * mvn -q test-compile exec:java -Dexec.mainClass=stub.StubServer -Dexec.classpathScope=test
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** The port of baseurl in src/main/res/values/strings.xml. */
	public static final int PORT = 8765;

	private static StubServer instance;

	private final JSONObject data;
	public final List<String> mailingList = new ArrayList<>();
	private final Set<String> signedIn = new HashSet<>();
	private int devices = 0;

	private StubServer(final JSONObject data) {
		this.data = data;
	}

	public static void main(final String[] args) throws Exception {
		start();
		System.out.println("Server stand-in on http://127.0.0.1:" + PORT);
	}

	/** Starts the server once in this JVM and returns it. */
	public static synchronized StubServer start() throws IOException, JSONException {
		if (instance == null) {
			String json = new String(Files.readAllBytes(Paths.get("stubs/server/stub/data.json")), StandardCharsets.UTF_8);
			instance = new StubServer(new JSONObject(json));
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			server.createContext("/", instance::handle);
			server.start();
		}
		return instance;
	}

	private synchronized void handle(final HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (path[1].equals("image")) {
				body = image(path[2]);
				type = "image/png";
			} else {
				Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body = answer(path, form).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Reply reply) {
			status = reply.status;
			body = reply.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] image(final String name) throws JSONException, Reply {
		String image = data.getJSONObject("images").optString(name, null);
		if (image == null) {
			throw new Reply(404, "no image " + name);
		}
		return Base64.getDecoder().decode(image);
	}

	/** path: "", then "app", the app id and what is asked; or "mailing_list". */
	private JSONObject answer(final String[] path, final Map<String, String> form) throws JSONException, Reply {
		if (path[1].equals("mailing_list")) {
			String email = required(form, "email");
			mailingList.add(email);
			return new JSONObject().put("registered", email);
		}
		if (!path[1].equals("app") || !path[2].equals(data.getString("id"))) {
			throw new Reply(404, "no app at " + String.join("/", path));
		}
		switch (path.length > 3 ? path[3] : "") {
		case "":
			return data.getJSONObject("app");
		case "promo":
			return new JSONObject().put("message", data.optString("promo"));
		case "device":
			required(form, "model");
			return new JSONObject().put("id", path[2] + "-" + (++devices));
		case "login":
			JSONObject user = data.getJSONObject("user");
			if (!user.getString("email").equals(form.get("email")) || !user.getString("password").equals(form.get("password"))) {
				throw new Reply(401, "wrong email or password");
			}
			signedIn.add(user.getString("email"));
			return new JSONObject().put("user_profile", user.getJSONObject("profile"));
		case "logout":
			String email = new JSONObject(required(form, "profile")).getString("email");
			return new JSONObject().put("signed_out", email).put("was_signed_in", signedIn.remove(email));
		case "facebook":
			String token = required(form, "token");
			return new JSONObject().put("user_profile", new JSONObject().put("facebook_token", token).put("name", "Facebook user"));
		default:
			throw new Reply(404, "no " + path[3]);
		}
	}

	private static String required(final Map<String, String> form, final String name) throws Reply {
		String value = form.get(name);
		if (value == null || value.isEmpty()) {
			throw new Reply(400, "missing " + name);
		}
		return value;
	}

	private static Map<String, String> form(final String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** An error reply. */
	private static class Reply extends Exception {
		final int status;

		Reply(final int status, final String message) {
			super(message);
			this.status = status;
		}
	}
}
