/*
 * Stand-in for the app's photo storage: the S3 bucket images.photos.example as
 * aws-android-sdk-s3 addresses it path-style (PUT/GET/HEAD <server>images.photos.example/<key>,
 * auth headers and presign query accepted and ignored, aws-chunked bodies decoded, ETag = quoted
 * hex MD5 of the content as the client checks), and the media host that serves the same
 * objects at <server>media/<key>, plus the two Scholastic poster lists built from the store.
 */
package classmessenger.server;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

final class Media {
	static final String BUCKET = "images.photos.example";
	static final String SCHOLASTIC = "production/assets/scholastic/";

	private Media() {
	}

	static void s3(HttpExchange ex, Store store) throws IOException {
		String key = ex.getRequestURI().getPath().substring(BUCKET.length() + 2);
		String method = ex.getRequestMethod();
		if (("PUT".equals(method) || "DELETE".equals(method)) && !issuedKey(ex, store)) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
					+ "<Message>The AWS Access Key Id you provided does not exist in our records.</Message></Error>";
			Server.send(ex, 403, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if ("PUT".equals(method)) {
			byte[] body = Server.readAll(ex.getRequestBody());
			String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
			String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
			if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) {
				body = unchunk(body);
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			synchronized (store) {
				store.objects.put(key, body);
				store.objectTypes.put(key, type == null ? "application/octet-stream" : type);
			}
			ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			Server.send(ex, 200, null, new byte[0]);
			return;
		}
		if ("GET".equals(method) || "HEAD".equals(method)) {
			serveObject(ex, store, key);
			return;
		}
		if ("DELETE".equals(method)) {
			synchronized (store) {
				store.objects.remove(key);
				store.objectTypes.remove(key);
			}
			Server.send(ex, 204, null, new byte[0]);
			return;
		}
		Server.send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
	}

	/** Whether the request is signed with an access key a login issued (v4 "Credential=KEY/..." or v2 "AWS KEY:..."). */
	private static boolean issuedKey(HttpExchange ex, Store store) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null) return false;
		int at = auth.indexOf("Credential=");
		String key = at >= 0 ? auth.substring(at + 11).split("/")[0]
				: auth.startsWith("AWS ") ? auth.substring(4).split(":")[0] : "";
		synchronized (store) {
			return store.s3Keys.containsKey(key.trim());
		}
	}

	static void media(HttpExchange ex, Store store) throws IOException {
		String key = ex.getRequestURI().getPath().substring("/media/".length());
		if (key.equals(SCHOLASTIC + "redposters.json") || key.equals(SCHOLASTIC + "resources.json")) {
			String body;
			synchronized (store) {
				body = Json.write(key.endsWith("redposters.json") ? store.redPosters : store.resources);
			}
			// UTF-8 bytes without a charset parameter: the app re-decodes them itself.
			Server.send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
			return;
		}
		serveObject(ex, store, key);
	}

	/** Draws the image of a poster or resource from the store's lists (document .pdf -> .jpg). */
	private static void thumbnail(Store store, String key) throws IOException {
		String doc = key.substring(SCHOLASTIC.length(), key.length() - 4) + ".pdf";
		List<Store.Rec> all = new ArrayList<>(store.redPosters);
		all.addAll(store.resources);
		for (Store.Rec p : all) {
			if (!p.s("document").equalsIgnoreCase(doc)) continue;
			BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xC62828));
			g.fillRect(0, 0, 240, 320);
			g.setColor(Color.WHITE);
			g.drawString(p.s("title"), 12, 40);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			store.objects.put(key, out.toByteArray());
			store.objectTypes.put(key, "image/jpeg");
			return;
		}
	}

	private static void serveObject(HttpExchange ex, Store store, String key) throws IOException {
		byte[] data;
		String type;
		synchronized (store) {
			// the images of the Scholastic lists, from the bucket or the media host alike
			if (key.startsWith(SCHOLASTIC) && key.endsWith(".jpg") && !store.objects.containsKey(key)) thumbnail(store, key);
			data = store.objects.get(key);
			type = store.objectTypes.get(key);
		}
		if (data == null) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
					+ "<Message>The specified key does not exist.</Message><Key>" + key + "</Key></Error>";
			Server.send(ex, 404, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
		Server.send(ex, 200, type, data);
	}

	/** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...". */
	static byte[] unchunk(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < in.length) {
			int eol = i;
			while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
			String header = new String(in, i, eol - i, StandardCharsets.US_ASCII);
			int semi = header.indexOf(';');
			int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
			i = eol + 2;
			if (size == 0) break;
			out.write(in, i, size);
			i += size + 2;
		}
		return out.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
