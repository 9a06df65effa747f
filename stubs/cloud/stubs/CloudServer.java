package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the game's cloud API server, which can't be had here. It keeps its state in memory
 * and answers each form action that IvyCloud posts from what it was sent and from a data file of
 * what an operator enters (cloud.properties); sales pictures are served from that file's folder.
 * Run: java stubs/cloud/stubs/CloudServer.java 8085 stubs/cloud/cloud.properties
 */
public class CloudServer {
	private final Properties data = new Properties();
	private final File folder;
	private final HttpServer http;
	private final long startSeconds = System.currentTimeMillis() / 1000;
	private final Map<String, String> uids = new HashMap<>();
	private final Map<String, Map<String, Long>> scores = new TreeMap<>(); // week/tag -> uid -> best score
	private final Map<String, String> names = new HashMap<>();
	private final Map<String, String> userData = new HashMap<>();
	private final Set<String> claimed = new HashSet<>(); // uid/mail id and uid/code
	private final List<String> feedback = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		CloudServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Cloud stand-in on " + server.url());
	}

	public static CloudServer start(int port, String dataFile) throws Exception {
		return new CloudServer(port, new File(dataFile));
	}

	private CloudServer(int port, File dataFile) throws Exception {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		folder = dataFile.getAbsoluteFile().getParentFile();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/p/")) {
				File picture = new File(folder, new File(path).getName());
				reply(exchange, picture.isFile() ? 200 : 404, picture.isFile() ? Files.readAllBytes(picture.toPath()) : new byte[0]);
				return;
			}
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> f = parse(form.isEmpty() ? exchange.getRequestURI().getRawQuery() : form);
			if (data.getProperty("appid").equals(f.get("appid")) == false) {
				reply(exchange, 403, "unknown appid".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String answer = answer(f, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/p/");
			reply(exchange, answer == null ? 400 : 200, (answer == null ? "unknown action" : answer).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws Exception {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : (form == null ? "" : form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private synchronized String answer(Map<String, String> f, String pictureBase) {
		String uid = f.get("uid");
		String tag = f.get("tag");
		long week = Math.floorDiv(LocalDate.now().toEpochDay() + 3, 7); // weeks start on Monday
		switch (String.valueOf(f.get("a"))) {
			case "uid":
				return f.get("unicode") == null ? "" : uids.computeIfAbsent(f.get("unicode"), k -> String.valueOf(100001 + uids.size()));
			case "submit":
				scores.computeIfAbsent(week + "/" + tag, k -> new HashMap<>()).merge(uid, Long.parseLong(f.get("score")), Math::max);
				return "1";
			case "rank":
				return ranks(week, tag, f);
			case "prev_rank":
				return ranks(week - 1, tag, f);
			case "count":
				int count = 0;
				for (Map.Entry<String, Map<String, Long>> board : scores.entrySet()) {
					if (tag == null ? board.getKey().startsWith(week + "/") : board.getKey().equals(week + "/" + tag)) {
						count += board.getValue().size();
					}
				}
				return "" + count;
			case "title":
				if (tag != null) {
					return data.getProperty("title." + tag + "." + f.get("lang"), "");
				}
				String lang = "." + f.get("lang");
				StringBuilder titles = new StringBuilder();
				for (String key : new TreeSet<>(data.stringPropertyNames())) {
					if (key.startsWith("title.") && key.endsWith(lang)) {
						titles.append(titles.length() > 0 ? "," : "").append(quote(key.substring(6, key.length() - lang.length()))).append(':').append(quote(data.getProperty(key)));
					}
				}
				return "{" + titles + "}";
			case "feedback":
				feedback.add(uid + " " + f.get("type") + " " + f.get("contact") + " " + f.get("data"));
				return "1";
			case "mail_list":
				StringBuilder mails = new StringBuilder();
				for (int id = Math.max(1, Integer.parseInt(f.get("start"))); id <= Integer.parseInt(f.get("end")) && data.getProperty("mail." + id) != null; id++) {
					String[] mail = data.getProperty("mail." + id).split("\\|", 2);
					mails.append(mails.length() > 0 ? "," : "").append("{\"id\":").append(id).append(",\"title\":").append(quote(mail[0]))
						.append(",\"content\":").append(quote(mail[1])).append(",\"claimed\":").append(claimed.contains(uid + "/mail/" + id)).append('}');
				}
				return "{\"v\":" + data.getProperty("mail.version") + ",\"mails\":[" + mails + "]}";
			case "mail_check_sync":
				return Integer.parseInt(data.getProperty("mail.version")) > Integer.parseInt(f.get("version")) ? "1" : "0";
			case "mail_get":
				return data.getProperty("mail." + f.get("mid")) != null && claimed.add(uid + "/mail/" + f.get("mid")) ? "1" : "0";
			case "notice":
				return data.getProperty("notice", "");
			case "msectime":
				return "" + System.currentTimeMillis();
			case "sales":
				if (data.getProperty("sales." + f.get("idx")) == null) {
					return "{}";
				}
				String[] offer = data.getProperty("sales." + f.get("idx")).split(",", 5);
				return "{\"id\":" + offer[0] + ",\"type\":" + offer[1] + ",\"url\":" + quote(pictureBase + offer[2]) + ",\"end\":" + (startSeconds + Long.parseLong(offer[3]))
					+ ",\"tip\":" + quote(offer[4]) + "}";
			case "extra":
				int version = Integer.parseInt(data.getProperty("extra.version"));
				if (version <= Integer.parseInt(f.get("version"))) {
					return "{}";
				}
				StringBuilder extra = new StringBuilder();
				for (String key : new TreeSet<>(data.stringPropertyNames())) {
					if (key.startsWith("extra.") && key.equals("extra.version") == false && (f.get("key") == null || key.equals("extra." + f.get("key")))) {
						extra.append(extra.length() > 0 ? "," : "").append(quote(key.substring(6))).append(':').append(quote(data.getProperty(key)));
					}
				}
				return "{\"v\":" + version + ",\"data\":{" + extra + "}}";
			case "name":
				return store(names, uid, f.get("name"));
			case "userdata":
				return store(userData, uid, f.get("data"));
			case "verify":
				String code = f.get("code");
				return Arrays.asList(data.getProperty("codes", "").split(",")).contains(code) && claimed.add(uid + "/code/" + code) ? "1" : "0";
			default:
				return null;
		}
	}

	/**
	 * With a value, keeps it for the uid and answers "1"; without, answers the kept one.
	 */
	private static String store(Map<String, String> values, String uid, String value) {
		if (value == null) {
			return values.getOrDefault(uid, "");
		}
		values.put(uid, value);
		return "1";
	}

	/**
	 * The board of that week and tag, or all its boards by tag, ranked by score: positions start
	 * to end, counted from 1.
	 */
	private String ranks(long week, String tag, Map<String, String> f) {
		if (tag != null) {
			List<Map.Entry<String, Long>> board = new ArrayList<>(scores.getOrDefault(week + "/" + tag, new HashMap<>()).entrySet());
			board.sort(Map.Entry.<String, Long>comparingByValue().reversed());
			StringBuilder json = new StringBuilder();
			for (int rank = Math.max(1, Integer.parseInt(f.get("start"))); rank <= Math.min(board.size(), Integer.parseInt(f.get("end"))); rank++) {
				Map.Entry<String, Long> entry = board.get(rank - 1);
				json.append(json.length() > 0 ? "," : "").append("{\"rank\":").append(rank).append(",\"uid\":").append(quote(entry.getKey()))
					.append(",\"name\":").append(quote(names.getOrDefault(entry.getKey(), ""))).append(",\"score\":").append(entry.getValue()).append('}');
			}
			return "[" + json + "]";
		}
		StringBuilder all = new StringBuilder();
		for (String key : scores.keySet()) {
			if (key.startsWith(week + "/")) {
				String boardTag = key.substring(key.indexOf('/') + 1);
				all.append(all.length() > 0 ? "," : "").append(quote(boardTag)).append(':').append(ranks(week, boardTag, f));
			}
		}
		return "{" + all + "}";
	}

	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return json.append('"').toString();
	}
}
