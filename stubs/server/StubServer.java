/*
 * Stand-in for the app's two servers, which can't be had here: a small working replacement.
 * - GET /getLayer.php?action=load&layer=parking|trafic|velov|roadwork|event&mobile=1 and
 *   GET /getLayer.php?action=get&layer=roadwork&mobile=1&id=N answer a JSON array in the app's
 *   keys (GLdatabaseHelper's *_JSON_COLS), built from the records of stubs/server/data/*.tsv.
 * - GET /wms?...&LAYERS=...&BBOX=minLat,minLon,maxLat,maxLon&WIDTH=w&HEIGHT=h (WMS 1.3.0,
 *   EPSG:4326) draws the layer's lines or points of the data files into a transparent PNG.
 * Run by itself: java stubs/server/StubServer.java [port [dataDir]] (port 8765 by default);
 * from Java: StubServer.start(port) returns the running HttpServer, stopped by stop(0).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer {

	/** Folder of the data files, relative to the working directory (the project root). */
	static Path data = Paths.get(System.getProperty("stub.data", "stubs/server/data"));

	public static void main(String[] args) throws IOException {
		if (args.length > 1) data = Paths.get(args[1]);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("StubServer sur http://localhost:" + port + "/ (données : " + data.toAbsolutePath() + ")");
	}

	public static HttpServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/getLayer.php", ex -> answer(ex, "application/json; charset=utf-8", StubServer::layer));
		server.createContext("/wms", ex -> answer(ex, "image/png", StubServer::wms));
		server.start();
		return server;
	}

	interface Body {
		byte[] get(Map<String, String> query) throws Exception;
	}

	/** Answers 200 with the body, or 400 with the error's text. Parameter names are upper-cased. */
	static void answer(HttpExchange ex, String type, Body body) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8).toUpperCase(),
					URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		byte[] out;
		int code = 200;
		try {
			out = body.get(q);
		} catch (Exception e) {
			code = 400;
			type = "text/plain; charset=utf-8";
			out = ("Requête invalide : " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** A data file: a header line of column names, then one record a line, tab-separated. */
	static List<Map<String, String>> read(String name) throws IOException {
		List<String> lines = Files.readAllLines(data.resolve(name + ".tsv"), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) continue;
			String[] v = line.split("\t", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < head.length; i++) row.put(head[i], i < v.length ? v[i] : "");
			rows.add(row);
		}
		return rows;
	}

	// ---- getLayer.php ----

	static byte[] layer(Map<String, String> q) throws IOException {
		List<String> out = new ArrayList<>();
		switch (q.get("ACTION") + " " + q.get("LAYER")) {
			case "load parking" -> {
				for (Map<String, String> r : read("parking"))
					out.add(obj("ID", r.get("id"), "E", places(r.get("libres"))));
			}
			case "load velov" -> {
				for (Map<String, String> r : read("velov"))
					out.add(obj("nb", r.get("id"), "freebs", r.get("bornes_libres"), "freebk", r.get("velos_libres")));
			}
			case "load trafic" -> {
				for (Map<String, String> r : read("trafic"))
					out.add(obj("ID", r.get("id"), "E", etat(r.get("etat"))));
			}
			case "load roadwork" -> {
				for (Map<String, String> r : read("chantier"))
					out.add(obj("ID", r.get("id"), "C", r.get("commune"), "N", r.get("nom"), "T", r.get("titre"),
							"LAT", r.get("lat"), "LNG", r.get("lon"), "I", r.get("importance")));
			}
			case "get roadwork" -> {
				for (Map<String, String> r : read("chantier"))
					if (r.get("id").equals(q.get("ID")))
						out.add(obj("D", epoch(r.get("debut")), "F", epoch(r.get("fin")), "V", r.get("intervenant"),
								"TI", r.get("texte_importance"), "P", r.get("information"), "L", r.get("lieu")));
			}
			case "load event" -> {
				for (Map<String, String> r : read("evenement"))
					out.add(obj("T", r.get("type"), "D", epoch(r.get("debut")), "F", epoch(r.get("fin")),
							"ACT", "oui".equals(r.get("actif")) ? "1" : "0", "LAT", r.get("lat"), "LNG", r.get("lon"),
							"C", r.get("commune"), "N", r.get("nature"), "SSN", r.get("detail"), "I", r.get("icone"),
							"COM", r.get("commentaire")));
			}
			default -> throw new IllegalArgumentException("action ou couche inconnue");
		}
		return ("[" + String.join(",", out) + "]").getBytes(StandardCharsets.UTF_8);
	}

	/** Free places in the app's code: a count, 0 full, -1 free with no count, -2 not reported. */
	static String places(String libres) {
		return switch (libres) {
			case "complet" -> "0";
			case "libre" -> "-1";
			case "nc", "" -> "-2";
			default -> libres;
		};
	}

	/** Traffic state in the app's colour code: V fluid, O dense, R saturated. */
	static String etat(String etat) {
		return switch (etat) {
			case "fluide" -> "V";
			case "dense" -> "O";
			case "sature" -> "R";
			default -> "";
		};
	}

	/** A day as epoch seconds, at noon UTC so that every time zone reads the same date. */
	static String epoch(String day) {
		return "" + LocalDate.parse(day).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
	}

	/** A JSON object of string values from key, value pairs; non-ASCII characters are escaped. */
	static String obj(String... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0) s.append(',');
			s.append(str(kv[i])).append(':').append(str(kv[i + 1]));
		}
		return s.append('}').toString();
	}

	static String str(String v) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') s.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) s.append(String.format("\\u%04x", (int) c));
			else s.append(c);
		}
		return s.append('"').toString();
	}

	// ---- WMS GetMap ----

	static final Color CYCLABLE = new Color(0x1e64c8), ARCEAUX = new Color(0x8e24aa);

	static byte[] wms(Map<String, String> q) throws IOException {
		// BBOX is always read as minLat,minLon,maxLat,maxLon in degrees, the WMS 1.3.0 axis order
		// for EPSG:4326. CRS, VERSION, REQUEST, FORMAT, STYLES and TRANSPARENT are never read, so
		// the answer is always a transparent PNG in that order.
		String[] b = q.get("BBOX").split(",");
		double minLat = Double.parseDouble(b[0]), minLon = Double.parseDouble(b[1]);
		double maxLat = Double.parseDouble(b[2]), maxLon = Double.parseDouble(b[3]);
		int w = Integer.parseInt(q.get("WIDTH")), h = Integer.parseInt(q.get("HEIGHT"));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Pixels per degree; an empty box draws nothing.
		double sx = w / (maxLon - minLon), sy = h / (maxLat - minLat);
		boolean box = sx > 0 && sy > 0 && !Double.isInfinite(sx) && !Double.isInfinite(sy);
		String layer = q.get("LAYERS");
		switch (layer) {
			case "pvoamenagementcyclable", "pvotronconwebcriter" -> {
				boolean trafic = layer.equals("pvotronconwebcriter");
				for (Map<String, String> r : read(trafic ? "trafic" : "cyclable")) {
					Path2D.Double line = new Path2D.Double();
					for (String point : r.get("points").trim().split(" +")) {
						String[] ll = point.split(",");
						double x = (Double.parseDouble(ll[1]) - minLon) * sx, y = (maxLat - Double.parseDouble(ll[0])) * sy;
						if (line.getCurrentPoint() == null) line.moveTo(x, y);
						else line.lineTo(x, y);
					}
					g.setColor(trafic ? couleur(etat(r.get("etat"))) : CYCLABLE);
					if (box) g.draw(line);
				}
			}
			case "pvostationnementvelo_640" -> {
				g.setColor(ARCEAUX);
				for (Map<String, String> r : read("arceaux")) {
					double x = (Double.parseDouble(r.get("lon")) - minLon) * sx, y = (maxLat - Double.parseDouble(r.get("lat"))) * sy;
					if (box) g.fill(new Ellipse2D.Double(x - 4, y - 4, 8, 8));
				}
			}
			// An unknown layer reaches answer as an exception, which sends a 400 with plain text,
			// where a WMS server reports such errors as a service exception report.
			default -> throw new IllegalArgumentException("couche WMS inconnue : " + layer);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The colours the app draws the sections in (GLTraffic2Overlay): green, orange, red, else grey. */
	static Color couleur(String code) {
		return switch (code) {
			case "V" -> new Color(0x00df09);
			case "O" -> new Color(0xff8800);
			case "R" -> new Color(0xff0000);
			default -> new Color(0x777777);
		};
	}
}
