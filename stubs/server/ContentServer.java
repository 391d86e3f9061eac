/*
 * Stand-in for the app's content servers (content.example, app-server.example, stories.example
 * and app-host.example), which can't be had here. One HTTP server answers every path the app
 * calls, by path whatever the host, and computes each reply from content.txt beside this file.
 *
 * Run from the project's root: java stubs/server/ContentServer.java [port]   (80 by default;
 * stubs/hosts maps the four names to this machine).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentServer {
	static final Path DIR = Path.of("stubs", "server");
	static final int PAGE = 40;

	/** The clicks that appconversion_a.php recorded, one line each, as printed. */
	public static final List<String> conversions = Collections.synchronizedList(new ArrayList<>());

	record Category(String id, String name) {}
	record Story(String id, String category, long age, String title, String text) {
		long time() {
			return System.currentTimeMillis() / 1000 - age;
		}
	}
	record App(String id, String title, String thumbnail, String url) {}

	final List<Category> categories = new ArrayList<>();
	final List<Story> stories = new ArrayList<>();
	final List<App> apps = new ArrayList<>();

	ContentServer() throws IOException {
		for (String line : Files.readAllLines(DIR.resolve("content.txt"))) {
			String[] f = line.split("\t");
			switch (f[0]) {
				case "category" -> categories.add(new Category(f[1], f[2]));
				case "story" -> stories.add(new Story(f[1], f[2], Long.parseLong(f[3]), f[4], f[5].replace("\\n", "\n")));
				case "app" -> apps.add(new App(f[1], f[2], f[3], f[4]));
				default -> { }
			}
		}
		// Newest first.
		stories.sort(Comparator.comparingLong(Story::age));
	}

	public static HttpServer start(int port) throws IOException {
		ContentServer content = new ContentServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", content::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("content server stand-in on port " + port);
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		switch (path) {
			case "/funnystory/category.php" -> json(exchange, categories());
			case "/funnystory/list2.php" -> json(exchange, list(q));
			case "/funnystory/page.php" -> json(exchange, page(q));
			case "/funnystory/apps_a.php" -> json(exchange, apps(exchange.getRequestHeaders().getFirst("Host")));
			case "/appconversion_a.php" -> {
				String line = "conversion id=" + q.get("id") + " d=" + q.get("d") + " l=" + q.get("l")
						+ " appname=" + q.get("appname");
				System.out.println(line);
				conversions.add(line);
				reply(exchange, 200, "text/plain", new byte[0]);
			}
			default -> {
				Path file = DIR.resolve("thumbs").resolve(Path.of(path).getFileName().toString());
				if (path.startsWith("/thumbs/") && Files.isRegularFile(file)) {
					reply(exchange, 200, "image/png", Files.readAllBytes(file));
				} else {
					reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** The all-stories category 0 first, then each category; t is the newest story in it. */
	List<String> categories() {
		List<String> rows = new ArrayList<>();
		rows.add(object("id", "0", "c", "全て", "t", newest(stories)));
		for (Category c : categories) {
			List<Story> in = stories.stream().filter(s -> s.category().equals(c.id())).toList();
			rows.add(object("id", c.id(), "c", c.name(), "t", newest(in)));
		}
		return rows;
	}

	static String newest(List<Story> sorted) {
		return sorted.isEmpty() ? "0" : String.valueOf(sorted.get(0).time());
	}

	/**
	 * A header row with the total, then PAGE stories from offset. ca 0 is every category;
	 * kidoku=1 keeps the ids in read, kidoku=0 drops them.
	 */
	List<String> list(Map<String, String> q) {
		String ca = q.getOrDefault("ca", "0");
		String kidoku = q.get("kidoku");
		Set<String> read = Set.of(q.getOrDefault("read", "").split(","));
		List<Story> found = stories.stream()
				.filter(s -> ca.equals("0") || s.category().equals(ca))
				.filter(s -> kidoku == null || read.contains(s.id()) == kidoku.equals("1"))
				.toList();
		int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), found.size());
		List<String> rows = new ArrayList<>();
		rows.add(object("id", String.valueOf(found.size())));
		for (Story s : found.subList(offset, Math.min(offset + PAGE, found.size()))) {
			rows.add(object("id", s.id(), "c", s.title(), "t", String.valueOf(s.time())));
		}
		return rows;
	}

	/** The story with that id, or no row for an unknown id. */
	List<String> page(Map<String, String> q) {
		return stories.stream().filter(s -> s.id().equals(q.get("id")))
				.map(s -> object("id", s.id(), "c", s.title(), "t", String.valueOf(s.time()), "content", s.text()))
				.toList();
	}

	/** The apps, each thumbnail a URL on this server under the name the request used. */
	List<String> apps(String host) {
		return apps.stream()
				.map(a -> object("id", a.id(), "title", a.title(), "thumbnail", "http://" + host + "/thumbs/" + a.thumbnail(), "url", a.url()))
				.toList();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	/** A JSON object of string values, from key, value pairs. */
	static String object(String... kv) {
		List<String> members = new ArrayList<>();
		for (int i = 0; i < kv.length; i += 2) {
			members.add(quote(kv[i]) + ":" + quote(kv[i + 1]));
		}
		return "{" + String.join(",", members) + "}";
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			switch (ch) {
				case '"' -> sb.append("\\\"");
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				default -> {
					if (ch < 0x20) {
						sb.append(String.format("\\u%04x", (int) ch));
					} else {
						sb.append(ch);
					}
				}
			}
		}
		return sb.append('"').toString();
	}

	static void json(HttpExchange exchange, List<String> rows) throws IOException {
		String body = "{\"list\":[" + String.join(",", rows) + "]}";
		reply(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
