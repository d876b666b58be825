package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the parcel services the app calls (service.php, push.php, query.php, the SOAP
 * tracking service, the news pages and icons), answering from data.json. A number under a key
 * ending in "date" is a count of days ago, written at answer time in the format that key needs.
 */
public class StubServer {

	/** The data; tests may change it, answers follow. */
	public volatile JSONObject data;
	/** parcelIds subscribed to push, in order. */
	public final List<String> subscriptions = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer http;

	private StubServer(JSONObject data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		http.start();
	}

	public static StubServer start() throws IOException, JSONException {
		String f = System.getProperty("stubserver.data", "stubs/server/data.json");
		return new StubServer(new JSONObject(new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8)));
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("StubServer on 127.0.0.1:80");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws Exception {
		URI uri = ex.getRequestURI();
		String path = uri.getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject d = data;
		if (path.equals("/service.php") || path.equals("/push.php")) {
			JSONArray reqs = new JSONArray(param(body, "jsonStream")), res = new JSONArray();
			for (int i = 0; i < reqs.length(); i++)
				res.put(answer(d, reqs.getJSONObject(i)));
			json(ex, res.toString());
		} else if (path.equals("/query.php")) {
			String n = param(uri.getRawQuery(), "consignment");
			JSONArray all = d.getJSONArray("international"), found = new JSONArray();
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getString("ConsignmentNumber").equals(n))
					found.put(live("", all.get(i)));
			json(ex, new JSONObject().put("Consignments", found).toString());
		} else if (path.equals("/service/tracking")) {
			soap(ex, d, body);
		} else {
			JSONArray news = d.getJSONArray("news");
			for (int i = 0; i < news.length(); i++) {
				JSONObject n = news.getJSONObject(i);
				if (path.equals(URI.create(n.getString("content")).getPath())) {
					String html = "<html><body><h1>" + esc(n.getString("title")) + "</h1><p>" + live("date", n.get("date"))
							+ "</p><p>" + esc(n.optString("text")) + "</p></body></html>";
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
					return;
				}
				if (path.equals(URI.create(n.getString("icon")).getPath())) {
					BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
					for (int p = 0; p < 32 * 32; p++)
						img.setRGB(p % 32, p / 32, 0xff6600);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(img, "png", png);
					send(ex, 200, "image/png", png.toByteArray());
					return;
				}
			}
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private JSONObject answer(JSONObject d, JSONObject req) throws JSONException {
		JSONObject a = new JSONObject(req.toString());
		JSONArray dops = d.getJSONArray("dropOffPoints");
		switch (req.getString("request")) {
		case "getDisruption":
			a.put("disruptionType", d.getInt("disruptionType"));
			break;
		case "getNews":
			a.put("newsList", live("", d.getJSONArray("news")));
			break;
		case "getLocation":
			a.putOpt("DropOffPointInfo", dop(d, req.getString("xettCode")));
			break;
		case "getLocations":
			double lat = req.getDouble("latitude"), lon = req.getDouble("longitude");
			List<Object[]> near = new ArrayList<>();
			for (int i = 0; i < dops.length(); i++) {
				JSONObject p = dops.getJSONObject(i);
				double km = km(lat, lon, p.getDouble("Latitude"), p.getDouble("Longitude"));
				if (km <= req.getDouble("distance"))
					near.add(new Object[] { km, p });
			}
			near.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
			JSONArray list = new JSONArray();
			for (Object[] o : near)
				list.put(new JSONObject().put("DropOffPointInfo", o[1]));
			a.put("CenterPoint", new JSONObject().put("Latitude", lat).put("Longitude", lon));
			a.put("DropOffPoints", list);
			break;
		case "subscribePush":
			// A subscription only records the parcelId once in subscriptions; this stub never
			// sends any push for it.
			if (!subscriptions.contains(req.getString("parcelId")))
				subscriptions.add(req.getString("parcelId"));
			break;
		case "unsubscribePush":
			subscriptions.remove(req.getString("parcelId"));
			break;
		}
		return a;
	}

	private static JSONObject dop(JSONObject d, String xett) throws JSONException {
		JSONArray dops = d.getJSONArray("dropOffPoints");
		for (int i = 0; i < dops.length(); i++)
			if (dops.getJSONObject(i).getString("XETTCode").equals(xett))
				return dops.getJSONObject(i);
		return null;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private void soap(HttpExchange ex, JSONObject d, String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		NodeList nl = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagNameNS("*", "parcelNumber");
		String n = nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : "";
		JSONObject p = d.getJSONObject("national").optJSONObject(n);
		String env = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
		if (p == null) {
			env += "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown parcel " + esc(n)
					+ "</faultstring></soap:Fault>";
		} else {
			StringBuilder sb = new StringBuilder("<consignmentNumber>" + esc(n) + "</consignmentNumber>");
			JSONObject l = (JSONObject) live("", p);
			if (l.has("dropOffPoint")) {
				JSONObject o = dop(d, l.getString("dropOffPoint"));
				l.put("dropOffPoint", new JSONObject().put("name", o.get("Name")).put("address", o.get("Adress"))
						.put("zipCode", o.get("ZipCode")).put("city", o.get("City")).put("xETTCode", o.get("XETTCode")));
			}
			xml(sb, l);
			env += "<ns2:trackingByConsignmentResponse xmlns:ns2=\"http://cxf.ws.app.tnt.fr/\"><return>" + sb
					+ "</return></ns2:trackingByConsignmentResponse>";
		}
		send(ex, p == null ? 500 : 200, "text/xml; charset=utf-8",
				(env + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	/** Each key an element; an array gives repeated elements, an object nested ones. */
	private static void xml(StringBuilder sb, JSONObject o) throws JSONException {
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			Object v = o.get(k);
			JSONArray vs = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v);
			for (int i = 0; i < vs.length(); i++) {
				sb.append('<').append(k).append('>');
				if (vs.get(i) instanceof JSONObject)
					xml(sb, vs.getJSONObject(i));
				else
					sb.append(esc(String.valueOf(vs.get(i))));
				sb.append("</").append(k).append('>');
			}
		}
	}

	/** A copy of v with its day counts turned into dates. */
	private static Object live(String key, Object v) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v, r = new JSONObject();
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				r.put(k, live(k, o.get(k)));
			}
			return r;
		}
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v, r = new JSONArray();
			for (int i = 0; i < a.length(); i++)
				r.put(live(key, a.get(i)));
			return r;
		}
		if (!(v instanceof Number) || !key.toLowerCase().endsWith("date"))
			return v;
		Date t = new Date(System.currentTimeMillis() - (long) (((Number) v).doubleValue() * 86400000));
		if (key.endsWith("EventDate"))
			return t.getTime() / 1000;
		String fmt = key.equals("date") ? "dd/MM/yyyy" : Character.isUpperCase(key.charAt(0)) ? "d MMM yyyy" : "yyyy-MM-dd HH:mm:ss";
		return new SimpleDateFormat(fmt, Locale.ENGLISH).format(t);
	}

	private static String param(String s, String name) throws IOException {
		for (String kv : s == null ? new String[0] : s.split("&"))
			if (kv.startsWith(name + "="))
				return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
		return "";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void json(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
