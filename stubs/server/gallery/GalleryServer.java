// Stand-in for the app's web gallery server (no such server can be had here): a small HTTPS server
// that stores uploaded panoramas with their captions and serves them back, written from the app's
// calls to admin/uploader_new.php, pano_list.php and thumb_pano.php.
//
// Run: java stubs/server/gallery/GalleryServer.java PORT KEYSTORE.p12 PASSWORD DATA_DIR
package gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a gallery of JPEGs over HTTPS from numbered files in one folder: start loads the PKCS12
 * keystore, binds the port (false if already bound) and routes three paths to one shared instance.
 * upload takes the multipart field "uploadedfile", writes the first free N.jpg counting from 1,
 * with caption, location and app fields in N.properties, and replies with the id as JSON. list
 * counts ids up from 1 until the first missing file and returns pos/rows pages of [id, caption],
 * newest first. thumbnail scales a gallery/N.jpg to height h, keeping its aspect ratio.
 */
public class GalleryServer {
	private final File mGallery;

	GalleryServer(File dataDir) {
		mGallery = new File(dataDir, "gallery");
		mGallery.mkdirs();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], new File(args[3]));
	}

	/** Starts the server; false when the port is taken already, by a server started before. */
	public static boolean start(int port, File keystore, String password, File dataDir) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress(port), 0);
		} catch (BindException e) {
			return false;
		}
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		GalleryServer gallery = new GalleryServer(dataDir);
		server.createContext("/admin/uploader_new.php", gallery::upload);
		server.createContext("/pano_list.php", gallery::list);
		server.createContext("/thumb_pano.php", gallery::thumbnail);
		server.start();
		return true;
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The parts of a multipart/form-data body by field name. */
	static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] boundary = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headers = start + boundary.length + 2;
			int content = indexOf(body, headerEnd, headers);
			int next = indexOf(body, boundary, headers);
			if (content < 0 || next < 0) {
				break;
			}
			String head = new String(body, headers, content - headers, StandardCharsets.ISO_8859_1);
			int name = head.indexOf("name=\"");
			if (name >= 0) {
				String field = head.substring(name + 6, head.indexOf('"', name + 6));
				byte[] value = new byte[Math.max(0, next - 2 - (content + 4))];
				System.arraycopy(body, content + 4, value, 0, value.length);
				parts.put(field, value);
			}
			start = next;
		}
		return parts;
	}

	synchronized void upload(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = parts(exchange);
		byte[] image = parts.get("uploadedfile");
		if (image == null || image.length == 0) {
			reply(exchange, 200, "application/json", "{\"id\": -1, \"error_msg\": \"no file\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int id = 1;
		while (new File(mGallery, id + ".jpg").exists()) {
			id++;
		}
		Properties info = new Properties();
		for (String field : new String[] { "caption", "latitude", "longitude", "packageName", "versionCode" }) {
			if (parts.containsKey(field)) {
				info.setProperty(field, new String(parts.get(field), StandardCharsets.UTF_8));
			}
		}
		try (OutputStream out = Files.newOutputStream(new File(mGallery, id + ".properties").toPath())) {
			info.store(out, null);
		}
		Files.write(new File(mGallery, id + ".jpg").toPath(), image);
		reply(exchange, 200, "application/json", ("{\"id\": " + id + ", \"error_msg\": \"\"}").getBytes(StandardCharsets.UTF_8));
	}

	synchronized void list(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		int pos = Integer.parseInt(query.getOrDefault("pos", "0"));
		int rows = Integer.parseInt(query.getOrDefault("rows", "10"));
		List<Integer> ids = new ArrayList<>();
		for (int id = 1; new File(mGallery, id + ".jpg").exists(); id++) {
			ids.add(0, id);
		}
		StringBuilder out = new StringBuilder("[");
		for (int i = pos; i < Math.min(ids.size(), pos + rows); i++) {
			Properties info = new Properties();
			try (InputStream in = Files.newInputStream(new File(mGallery, ids.get(i) + ".properties").toPath())) {
				info.load(in);
			}
			out.append(i > pos ? "," : "").append("[").append(json(ids.get(i).toString())).append(",")
					.append(json(info.getProperty("caption", ""))).append("]");
		}
		reply(exchange, 200, "application/json", out.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	void thumbnail(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String url = query.getOrDefault("url", "");
		File file = new File(mGallery, url.substring(url.lastIndexOf('/') + 1));
		if (!url.matches("gallery/[0-9]+\\.jpg") || !file.exists()) {
			reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage image = ImageIO.read(file);
		int height = Integer.parseInt(query.getOrDefault("h", String.valueOf(image.getHeight())));
		int width = Math.max(1, image.getWidth() * height / image.getHeight());
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "jpg", out);
		reply(exchange, 200, "image/jpeg", out.toByteArray());
	}
}
