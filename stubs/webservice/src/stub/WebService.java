/*
 * Answers the SDK's HTTP calls from an in-memory Properties table. start() loads the table and
 * opens the port, url() gives the base address that the SDK is pointed at, and stop() closes the
 * server. Each request passes through the synchronized handle(): it routes by path, and it checks
 * the token against a device.<token>.secret entry on every route except /images/. A successful
 * /ws/purchase rewrites the child's coins and channel permission in the same table. Later config,
 * score and video answers therefore reflect that purchase.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the maker's web service, which cannot be had: a small working replacement on a
 * free loopback port. Its state comes from a properties file that the caller gives it (see
 * sample/data.properties) and every answer is computed from that state. Requests must carry a
 * known OAuth access token (oauth_token); the signature itself is not checked. Images are served
 * from the files beside the data file; events and uploads are recorded. JDK only.
 */
public class WebService {

	private final Properties mData = new Properties();
	private final File mDataDir;
	private final HttpServer mServer;
	private final List<Map<String, String>> mEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, byte[]>> mUploads = Collections.synchronizedList(new ArrayList<Map<String, byte[]>>());

	private WebService(File dataFile) throws IOException {
		try (InputStream in = new FileInputStream(dataFile)) {
			mData.load(in);
		}
		mDataDir = dataFile.getAbsoluteFile().getParentFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
	}

	public static WebService start(File dataFile) throws IOException {
		WebService service = new WebService(dataFile);
		service.mServer.start();
		return service;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The base URL, for the SDK's valnotro.serverUrl setting. */
	public String url() {
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	public List<Map<String, String>> events() {
		return mEvents;
	}

	public List<Map<String, byte[]>> uploads() {
		return mUploads;
	}

	public synchronized int coins(String childId) {
		return Integer.parseInt(mData.getProperty("child." + childId + ".coins", "0"));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path.startsWith("/images/")) {
			File image = new File(mDataDir, path.substring("/images/".length()));
			if (!image.isFile()) {
				respond(exchange, 404, "no image");
			} else {
				respond(exchange, 200, Files.readAllBytes(image.toPath()));
			}
			return;
		}
		String token = params.get("oauth_token");
		if (token == null || mData.getProperty("device." + token + ".secret") == null) {
			respond(exchange, 401, "unknown access token");
			return;
		}
		List<String> children = list("device." + token + ".children");
		switch (path) {
		case "/ws/config":
			respond(exchange, 200, "{\"children\":[" + childrenJson(children) + "]}");
			break;
		case "/ws/videoconfig":
			respond(exchange, 200, videoConfigJson(children));
			break;
		case "/ws/scores":
			StringBuilder scores = new StringBuilder();
			for (String child : children) {
				scores.append(scores.length() == 0 ? "" : ",").append(quote(child)).append(':').append(coins(child));
			}
			respond(exchange, 200, "{\"scores\":{" + scores + "}}");
			break;
		case "/ws/purchase":
			purchase(exchange, params, children);
			break;
		case "/ws/event":
			mEvents.add(params);
			respond(exchange, 200, "{\"ok\":true}");
			break;
		case "/developer_access/file_upload.php":
			mUploads.add(parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
			respond(exchange, 200, "{\"ok\":true}");
			break;
		default:
			respond(exchange, 404, "not found");
		}
	}

	/** Only the next locked video of a channel, and only with enough coins. */
	private void purchase(HttpExchange exchange, Map<String, String> params, List<String> children) throws IOException {
		String child = params.get("childId");
		String channel = params.get("channel");
		int index = Integer.parseInt(params.get("index"));
		List<String> videos = list("channel." + channel + ".videos");
		int permitted = Integer.parseInt(mData.getProperty("permission." + child + "." + channel, "0"));
		if (!children.contains(child) || index != permitted + 1 || index > videos.size()
				|| !videos.get(index - 1).equals(params.get("videoId"))) {
			respond(exchange, 400, "not the next video of the channel");
			return;
		}
		int balance = coins(child) - Integer.parseInt(mData.getProperty("price"));
		if (balance >= 0) {
			mData.setProperty("child." + child + ".coins", String.valueOf(balance));
			mData.setProperty("permission." + child + "." + channel, String.valueOf(index));
		}
		respond(exchange, 200, "{\"balance\":" + balance + "}");
	}

	private String childrenJson(List<String> children) {
		StringBuilder json = new StringBuilder();
		for (String child : children) {
			json.append(json.length() == 0 ? "" : ",").append("{\"id\":").append(child).append(",\"name\":")
					.append(quote(mData.getProperty("child." + child + ".name"))).append(",\"coins\":").append(coins(child))
					.append('}');
		}
		return json.toString();
	}

	private String videoConfigJson(List<String> children) {
		StringBuilder channels = new StringBuilder();
		for (String channel : list("channels")) {
			StringBuilder videos = new StringBuilder();
			for (String video : list("channel." + channel + ".videos")) {
				String thumbnail = mData.getProperty("video." + video + ".thumbnail");
				videos.append(videos.length() == 0 ? "" : ",").append("{\"id\":").append(quote(video))
						.append(",\"stream\":").append(quote(url() + "/videos/" + video + ".mp4"));
				if (thumbnail != null) {
					videos.append(",\"thumbLow\":").append(quote(url() + "/images/" + thumbnail))
							.append(",\"thumbNormal\":").append(quote(url() + "/images/" + thumbnail));
				}
				videos.append('}');
			}
			channels.append(channels.length() == 0 ? "" : ",").append("{\"name\":").append(quote(channel))
					.append(",\"thumbnail\":").append(quote(url() + "/images/" + mData.getProperty("channel." + channel + ".thumbnail")))
					.append(",\"videos\":[").append(videos).append("]}");
		}
		StringBuilder permissions = new StringBuilder();
		for (String child : children) {
			StringBuilder perms = new StringBuilder();
			for (String channel : list("channels")) {
				String permitted = mData.getProperty("permission." + child + "." + channel);
				if (permitted != null) {
					perms.append(perms.length() == 0 ? "" : ",").append(quote(channel)).append(':').append(permitted);
				}
			}
			permissions.append(permissions.length() == 0 ? "" : ",").append(quote(child)).append(":{").append(perms).append('}');
		}
		return "{\"channels\":[" + channels + "],\"permissions\":{" + permissions + "}}";
	}

	private List<String> list(String key) {
		List<String> items = new ArrayList<String>();
		for (String item : mData.getProperty(key, "").split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** @return the parts of a multipart/form-data body by name */
	private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String content = part.substring(headersEnd + 4, part.length() - 2);
			parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static void respond(HttpExchange exchange, int status, String text) throws IOException {
		respond(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void respond(HttpExchange exchange, int status, byte[] content) throws IOException {
		exchange.sendResponseHeaders(status, content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}
}
