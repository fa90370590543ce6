/*
 * Stand-in for the Nominatim search service and the alternative search proxy, which can't be reached here.
 * It answers the search address that SearchActivity builds from the places in places.tsv beside this file,
 * the proxy address index.php?q=<search address> as the address it wraps, and /icon.png, one placeholder icon.
 * Start it by itself from the project's folder: java stubs/nominatim/NominatimStandIn.java [port]
 */
package nominatim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NominatimStandIn implements HttpHandler {
	protected static final String PLACES = "stubs/nominatim/places.tsv";
	protected static final String ICON = "stubs/nominatim/icon.png";

	protected final HttpServer server;
	// columns: lat, lon, class, type, whether it has an icon, display_name
	protected final List<String[]> places = new ArrayList<>();
	public final AtomicInteger requests = new AtomicInteger();

	public NominatimStandIn(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				places.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		URI uri = exchange.getRequestURI();
		Map<String, String> params = params(uri.getRawQuery());
		if (uri.getPath().equals("/index.php") && params.containsKey("q")) {
			uri = URI.create(params.get("q"));
			params = params(uri.getRawQuery());
		}
		byte[] body;
		if (uri.getRawPath().startsWith("/search/")) {
			String query = URLDecoder.decode(uri.getRawPath().substring("/search/".length()), "UTF-8");
			body = search(query, params).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		} else if (uri.getPath().equals("/icon.png")) {
			body = Files.readAllBytes(Paths.get(ICON));
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// the places whose display name holds every word of the query, or whose kind the query names
	protected String search(String query, Map<String, String> params) {
		String[] words = query.trim().toLowerCase().split("\\s+");
		double[] box = Arrays.stream(params.getOrDefault("viewboxlbrt", "-180,-90,180,90").split(",")).mapToDouble(Double::parseDouble).toArray();
		boolean bounded = "1".equals(params.get("bounded"));
		int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchresults querystring=\"" + escape(query) + "\">\n");
		int count = 0;
		// Matching is a plain substring test of every query word against display_name, or a query
		// equal to the type column, returned in file order up to limit. The public Nominatim
		// service instead matches the query against its address index and ranks results by
		// importance.
		for (String[] place : places) {
			double lat = Double.parseDouble(place[0]);
			double lon = Double.parseDouble(place[1]);
			boolean ofKind = query.trim().equalsIgnoreCase(place[3]);
			boolean named = true;
			for (String word : words) {
				named &= place[5].toLowerCase().contains(word);
			}
			boolean inside = lon >= box[0] && lat >= box[1] && lon <= box[2] && lat <= box[3];
			if ((ofKind || named) && (inside || !bounded) && count < limit) {
				count++;
				xml.append("<place lat=\"").append(place[0]).append("\" lon=\"").append(place[1])
						.append("\" display_name=\"").append(escape(place[5]))
						.append("\" class=\"").append(place[2]).append("\" type=\"").append(place[3]).append('"');
				if (place[4].equals("yes")) {
					xml.append(" icon=\"").append(url()).append("/icon.png\"");
				}
				xml.append("/>\n");
			}
		}
		return xml.append("</searchresults>\n").toString();
	}

	protected static Map<String, String> params(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return params;
	}

	protected static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		NominatimStandIn standIn = new NominatimStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Nominatim stand-in at " + standIn.url());
	}
}
