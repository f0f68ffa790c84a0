/*
 * Stand-in for the used-car listings site that the app browses and scrapes, which can't be had
 * here. A small working server on the JDK's HTTP server, serving the cars of an inventory file in
 * the markup that the app's XPaths and link cuts read. The file is read again on every request,
 * so editing it between refreshes adds and removes cars.
 *
 * Start: java stubs/site/listings/ListingsSite.java PORT INVENTORY
 * INVENTORY: one car a line, fields split by '|': id|title|price|mileage|main description|
 * location|secondary description. Lines starting with # are skipped.
 *
 * Pages: /  the search form; /search?q=WORDS  the cars whose title holds every word (all cars for
 * none), with NEW SEARCH on the page; /car?id=ID  one car; /img/ID.jpg  a plain placeholder
 * picture; /mt/?src=URL  a redirect to URL, as the listing pictures are linked.
 */
package listings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class ListingsSite {

	static final String LISTING = "un_car_info un_margin_layout_left un_margin_layout_right un_margin_top un_margin_bottom";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Listings site on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Serves the inventory on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port, final String inventory) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, inventory);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange, String inventory) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (path.startsWith("/img/")) {
			send(exchange, 200, "image/jpeg", picture());
		} else if (query.containsKey("src")) {
			exchange.getResponseHeaders().set("Location", query.get("src"));
			send(exchange, 302, "text/plain", new byte[0]);
		} else if (query.containsKey("id")) {
			for (String[] car : cars(inventory)) {
				if (car[0].equals(query.get("id"))) {
					page(exchange, car[1], "<h1>" + esc(car[1]) + "</h1><p>" + esc(car[2]) + "</p>"
							+ "<p>" + esc(car[3]) + "<br>" + esc(car[4]) + "<br>" + esc(car[5]) + "<br>" + esc(car[6]) + "</p>"
							+ "<img src=\"/img/" + esc(car[0]) + ".jpg\"><p><a href=\"/\">NEW SEARCH</a></p>");
					return;
				}
			}
			send(exchange, 404, "text/plain", "No such car".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/search")) {
			String words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
			StringBuilder body = new StringBuilder("<p><a href=\"/\">NEW SEARCH</a></p>");
			for (String[] car : cars(inventory)) {
				if (matches(car[1].toLowerCase(Locale.ROOT), words)) {
					body.append(listing(car, host));
				}
			}
			page(exchange, "Search results", body.toString());
		} else {
			page(exchange, "Search", "<form action=\"/search\" method=\"get\"><input type=\"text\" name=\"q\">"
					+ "<input type=\"submit\" value=\"Search\"></form>");
		}
	}

	static boolean matches(String title, String words) {
		for (String word : words.split("\\s+")) {
			if (!title.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** One car in the results markup: its link and picture URL go through /mt/ as the app expects. */
	static String listing(String[] car, String host) {
		String id = esc(car[0]);
		return "<div class=\"" + LISTING + "\">\n"
				+ "<a name=\"" + id + "\"></a>\n"
				+ "<div class=\"un_car_info_left un_float_left un_margin_right un_align_left\">"
				+ "<a href=\"/mt/" + host + "/car?id=" + id + "&amp;from=search\">"
				+ "<img class=\"un_car_info_left \" src=\"/mt/?src=http://" + host + "/img/" + id + ".jpg&amp;w=80\"></a></div>\n"
				+ "<a class=\"un_car_title\" href=\"/car?id=" + id + "\">" + esc(car[1]) + "</a>\n"
				+ "<div class=\"un_price\"><span class=\" un_bold\">" + esc(car[2]) + "</span></div>\n"
				+ "<div class=\"un_normal\">" + esc(car[3]) + "</div>\n"
				+ "<div class=\"un_normal\">" + esc(car[4]) + "</div>\n"
				+ "<div class=\"un_normal\">" + esc(car[5]) + "</div>\n"
				+ "<div class=\"un_grey un_normal un_font_style_italic\">" + esc(car[6]) + "</div>\n"
				+ "</div>\n";
	}

	static List<String[]> cars(String inventory) throws IOException {
		List<String[]> cars = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(inventory), StandardCharsets.UTF_8)) {
			String[] car = line.split("\\|", -1);
			if (!line.startsWith("#") && car.length == 7) {
				cars.add(car);
			}
		}
		return cars;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void page(HttpExchange exchange, String title, String body) throws IOException {
		send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>" + esc(title) + "</title></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static byte[] picture() throws IOException {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 160, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
