// A plain stand-in for the app store's search page, which cannot be had here (an app store). Over plain HTTP on
// 127.0.0.1 and an ephemeral port it serves /store/search?q=<query>: the apps it was given whose package or name
// contains the query, as cards in the markup that ThemeListAvailableFragment's selectors read, and each app's cover
// picture at the protocol-relative address that a card names.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class StoreServer implements HttpHandler {
	private final HttpServer mServer;
	private final Map<String, String> mNames = new LinkedHashMap<>();
	private final Map<String, byte[]> mCovers = new LinkedHashMap<>();

	public StoreServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** Offers an app with its package name, display name and cover picture. */
	public synchronized void addApp(String packageName, String name, byte[] cover) {
		mNames.put(packageName, name);
		mCovers.put(packageName, cover);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/store/search")) {
				send(ex, 200, "text/html; charset=utf-8", search(query(ex, "q")).getBytes("UTF-8"));
			} else if (path.startsWith("/cover/") && mCovers.get(path.substring(7)) != null) {
				send(ex, 200, "image/png", mCovers.get(path.substring(7)));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
			}
		} finally {
			ex.close();
		}
	}

	private String search(String q) {
		String needle = q == null ? "" : q.toLowerCase(Locale.ROOT);
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Search</title></head><body>"
				+ "<div class=\"id-card-list card-list\">");
		for (Map.Entry<String, String> app : mNames.entrySet()) {
			if (!app.getKey().toLowerCase(Locale.ROOT).contains(needle)
					&& !app.getValue().toLowerCase(Locale.ROOT).contains(needle)) continue;
			html.append("<div class=\"card no-rationale square-cover apps\" data-docid=\"").append(escape(app.getKey()))
					.append("\"><div class=\"cover-inner-align\"><img class=\"cover-image\" alt=\"")
					.append(escape(app.getValue())).append("\" data-cover-large=\"//127.0.0.1:").append(getPort())
					.append("/cover/").append(escape(app.getKey())).append("-rw\"></div></div>");
		}
		return html.append("</div></body></html>").toString();
	}

	private static String query(HttpExchange ex, String name) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : (query == null ? "" : query).split("&")) {
			if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
