package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the feed, image and ad servers: serves root/HOST/PATH as stored (query ignored) over
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, key from keystore.jks beside root. A missing
 * X.zip whose directory X/ exists is answered with a ZIP of that directory.
 */
public class FeedServer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static HttpServer http;
	private static HttpsServer https;
	private static boolean started;
	private static boolean verbose;

	/** Runs standalone: java stubs/server/stubserver/FeedServer.java stubs/feeds */
	public static void main(String[] args) throws Exception {
		verbose = true;
		start(new File(args.length > 0 ? args[0] : "stubs/feeds"));
		Thread.currentThread().join();
	}

	/**
	 * Idempotent. A port that is already taken (e.g. by a standalone instance) is skipped. The
	 * servers are started from a daemon thread, so their threads do not keep a JVM alive.
	 */
	public static synchronized void start(File root) {
		if (handOn("start", root) || started) return;
		started = true;
		final Path base = root.getAbsoluteFile().toPath().normalize();
		final Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> {
			try {
				http = HttpServer.create();
				if (bind(http, 80)) {
					setUp(http, base);
				} else {
					http = null;
				}
				https = HttpsServer.create();
				if (bind(https, 443)) {
					https.setHttpsConfigurator(new HttpsConfigurator(sslContext(base.resolveSibling("keystore.jks"))));
					setUp(https, base);
				} else {
					https = null;
				}
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			stop();
			throw new IllegalStateException("stub server failed to start", failure[0]);
		}
	}

	public static synchronized void stop() {
		if (handOn("stop")) return;
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		http = null;
		https = null;
		started = false;
	}

	/**
	 * Each Robolectric sandbox loads its own copy of this class. The copies hand on to the one of
	 * the system class loader, so that all of them start and stop the same servers. False when
	 * this is that copy, or when there is none (single-file launch).
	 */
	private static boolean handOn(String method, Object... args) {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (FeedServer.class.getClassLoader() == system) return false;
		try {
			Class<?> shared = Class.forName(FeedServer.class.getName(), true, system);
			for (Method m : shared.getMethods()) {
				if (m.getName().equals(method)) m.invoke(null, args);
			}
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean bind(HttpServer server, int port) throws IOException {
		try {
			server.bind(new InetSocketAddress("127.0.0.1", port), 50);
			return true;
		} catch (BindException e) {
			System.err.println("stubserver: port " + port + " in use, not started there");
			return false;
		}
	}

	private static void setUp(HttpServer server, Path base) {
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread th = new Thread(r, "stubserver");
			th.setDaemon(true);
			return th;
		}));
		server.createContext("/", ex -> {
			try {
				handle(ex, base);
			} catch (Exception e) {
				System.err.println("stubserver: " + e);
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	private static SSLContext sslContext(Path keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance(keystore.toFile(), PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void handle(HttpExchange ex, Path base) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		String path = ex.getRequestURI().getPath(); // decoded, without the query
		Path hostDir = base.resolve(host).normalize();
		Path file = hostDir.resolve(path.replaceFirst("^/+", "")).normalize();
		byte[] body = null;
		if (base.equals(hostDir.getParent()) && file.startsWith(hostDir)) {
			if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else if (path.endsWith(".zip")) {
				Path dir = file.resolveSibling(file.getFileName().toString().replaceFirst("\\.zip$", ""));
				if (Files.isDirectory(dir)) body = zip(dir);
			}
		}
		int status = body == null ? 404 : 200;
		if (verbose || status != 200) {
			System.err.println("stubserver: " + status + " " + ex.getRequestMethod() + " " + host + path);
		}
		if (body == null) body = ("Not found: " + host + path + "\n").getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", status == 200 ? contentType(path) : "text/plain");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	/** Entry names are relative to dir, e.g. pageinfo_android.xml, jpg/icon1.jpg, html/17. */
	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		List<Path> files;
		try (Stream<Path> s = Files.walk(dir)) {
			files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (Path f : files) {
				zos.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
				zos.write(Files.readAllBytes(f));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "xml": return "text/xml; charset=utf-8";
			case "json": return "application/json; charset=utf-8";
			case "html": return "text/html; charset=utf-8";
			case "jpg": return "image/jpeg";
			case "png": return "image/png";
			case "zip": return "application/zip";
			case "mp4": return "video/mp4";
			default: return "application/octet-stream";
		}
	}
}
