/*
 * Replacement, for the tests and the start command, of two servers that can't be reached from
 * here: the image search API at GoogleImgActivity's GI_URL and the crash report server at
 * IdolSelfieApp's formUri. One HTTPS server on 127.0.0.1:443; the JVM's hosts file points both
 * hosts here, and its trust store (javax.net.ssl.trustStore) holds this server's key.
 *
 * Search: a file of the images folder matches when its name holds every word of q; a page is rsz
 * results from the 1-based offset start. A result's url serves the file, its tbUrl a smaller copy.
 * Crash reports: a POST with the expected basic-auth login and password is kept as a file in the
 * reports folder; any other gets 401.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ReplacementServer implements Runnable {

	private static final int THUMBNAIL_WIDTH = 160;

	private static ReplacementServer running;

	private final SSLServerSocket socket;

	private final File images, reports;

	private final String authorization;

	private int reportCount;

	private ReplacementServer(SSLServerSocket socket, File images, File reports, String login, String password) {
		this.socket = socket;
		this.images = images;
		this.reports = reports;
		this.authorization = "Basic "
				+ Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the server once in this JVM; later calls leave the running one as it is. */
	public static synchronized void start(File images, File reports, String login, String password) throws Exception {
		if (running != null) {
			return;
		}
		char[] storePassword = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, storePassword);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, storePassword);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		SSLServerSocket socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(443, 50,
				InetAddress.getLoopbackAddress());
		running = new ReplacementServer(socket, images, reports, login, password);
		Thread thread = new Thread(running, "ReplacementServer");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (true) {
			// Each connection serves one request and is then closed, and every reply says
			// Connection: close, unlike the persistent connections an HTTP/1.1 server keeps by
			// default.
			try (Socket client = socket.accept()) {
				client.setSoTimeout(10000);
				serve(new BufferedInputStream(client.getInputStream()), client.getOutputStream());
			} catch (Exception e) {
				System.err.println("ReplacementServer: " + e);
			}
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		String[] request = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		for (String line; !(line = readLine(in)).isEmpty();) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		String[] target = request[1].split("\\?", 2);
		String path = target[0];
		if (request[0].equals("POST") && path.equals("/mobile/android/addmobilelog.php")) {
			if (!authorization.equals(headers.get("authorization"))) {
				respond(out, "401 Unauthorized", "text/plain", "WWW-Authenticate: Basic realm=\"reports\"\r\n",
						new byte[0]);
				return;
			}
			reports.mkdirs();
			Files.write(new File(reports, "report-" + ++reportCount + ".json").toPath(), body);
			respond(out, "200 OK", "text/plain", "", "OK".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/ajax/services/search/images")) {
			search(out, target.length > 1 ? target[1] : "", headers.get("host"));
		} else if (path.startsWith("/img/") || path.startsWith("/tb/")) {
			File file = new File(images, URLDecoder.decode(path.substring(path.indexOf('/', 1) + 1), "UTF-8"));
			if (!file.isFile()) {
				respond(out, "404 Not Found", "text/plain", "", new byte[0]);
			} else if (path.startsWith("/img/")) {
				respond(out, "200 OK", URLConnection.guessContentTypeFromName(file.getName()), "",
						Files.readAllBytes(file.toPath()));
			} else {
				respond(out, "200 OK", "image/jpeg", "", thumbnail(file));
			}
		} else {
			respond(out, "404 Not Found", "text/plain", "", new byte[0]);
		}
	}

	private void search(OutputStream out, String query, String host) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String param : query.split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		List<String> words = new ArrayList<String>();
		for (String word : params.getOrDefault("q", "").toLowerCase().split("\\W+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		List<String> matches = new ArrayList<String>();
		String[] names = images.list();
		Arrays.sort(names);
		for (String name : names) {
			if (!words.isEmpty() && words.stream().allMatch(name.toLowerCase()::contains)) {
				matches.add(name);
			}
		}
		int from = Integer.parseInt(params.getOrDefault("start", "1")) - 1;
		int to = Math.min(matches.size(), from + Integer.parseInt(params.getOrDefault("rsz", "4")));
		// The reply holds only responseData, and each result only url and tbUrl; the real search
		// API also sent responseStatus and responseDetails, and gave each result fields such as
		// title, width and height.
		StringBuilder json = new StringBuilder("{\"responseData\":{\"results\":[");
		for (int i = from; i < to; i++) {
			String name = URLEncoder.encode(matches.get(i), "UTF-8");
			json.append(i > from ? "," : "").append("{\"url\":\"https://").append(host).append("/img/").append(name)
					.append("\",\"tbUrl\":\"https://").append(host).append("/tb/").append(name).append("\"}");
		}
		json.append("]}}");
		respond(out, "200 OK", "application/json", "", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] thumbnail(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		int width = Math.min(THUMBNAIL_WIDTH, image.getWidth());
		int height = Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		small.createGraphics().drawImage(image, 0, 0, width, height, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new IOException("Connection closed");
			}
			line.append((char) c);
		}
		return line.toString().trim();
	}

	private static void respond(OutputStream out, String status, String type, String headers, byte[] body)
			throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
