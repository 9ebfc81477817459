// Stand-in for the servers the app talks to (REST, pictures, sign-in): starts and routes them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to: its own REST server (http://www.service.example/interface5/),
 * its picture host and the files its data points at, and, through SignIn, the Sina, QQ and Renren
 * sign-in services. Listens on 127.0.0.1:80 and, with TLS from stubs/standin.p12, on 127.0.0.1:443;
 * the names reach it through stubs/hosts. Run alone: java -cp target/classes standin.StandInServer
 */
public class StandInServer {

	/** Hosts whose requests go to the sign-in stand-in. */
	static final List<String> SIGN_IN_HOSTS = Arrays.asList("api.t.sina.com.cn", "open.t.qq.com",
			"graph.renren.com", "api.renren.com");

	static final String KEYSTORE_PASSWORD = "standin";

	private static boolean started;

	private static Api api;

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Starts both listeners once; returns at once. In a test sandbox it starts the system class loader's copy. */
	public static synchronized void start() {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (StandInServer.class.getClassLoader() != system) {
			try {
				system.loadClass(StandInServer.class.getName()).getMethod("start").invoke(null);
				return;
			} catch (ClassNotFoundException e) {
				// not on the system class path: run this copy
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		if (started) {
			return;
		}
		try {
			api = new Api(System.getProperty("standin.seed", "stubs/standin/seed.json"));
			HttpHandler handler = new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					dispatch(ex);
				}
			};
			ThreadFactory daemons = new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "standin");
					t.setDaemon(true);
					return t;
				}
			};
			char[] pass = KEYSTORE_PASSWORD.toCharArray();
			java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"));
			ks.load(in, pass);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, pass);
			// the first provider's TLS: in a Robolectric JVM that is Conscrypt, whose EC lookups the JDK's own TLS cannot take
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			for (int port : new int[] { 80, 443 }) {
				HttpServer server;
				try {
					server = port == 443 ? HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0)
							: HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				} catch (BindException e) {
					// another stand-in (run alone, or another test JVM) holds the port and answers
					System.out.println("standin: port " + port + " busy, the stand-in already there answers");
					continue;
				}
				if (server instanceof HttpsServer) {
					((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
				}
				server.createContext("/", handler);
				server.setExecutor(Executors.newCachedThreadPool(daemons));
				server.start();
				System.out.println("standin: listening on 127.0.0.1:" + port);
			}
			started = true;
		} catch (Exception e) {
			throw new RuntimeException("standin: cannot start", e);
		}
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		String line = ex.getRequestMethod() + " " + host + ex.getRequestURI();
		try {
			if (SIGN_IN_HOSTS.contains(host)) {
				System.out.println("standin: " + line + " -> sign-in");
				SignIn.handle(ex);
				return;
			}
			byte[] body = readAll(ex.getRequestBody());
			Api.Reply r = api.handle(ex.getRequestMethod(), ex.getRequestURI().getPath(),
					ex.getRequestURI().getRawQuery(), new String(body, "UTF-8"));
			System.out.println("standin: " + line + " -> " + r.status);
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(r.body);
			out.close();
		} catch (RuntimeException e) {
			System.out.println("standin: " + line + " -> 500 " + e);
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** A plain w x h PNG of one colour. */
	static byte[] png(int w, int h, int rgb) {
		try {
			byte[] raw = new byte[h * (1 + 3 * w)];
			for (int y = 0, k = 0; y < h; y++) {
				raw[k++] = 0; // filter: none
				for (int x = 0; x < w; x++) {
					raw[k++] = (byte) (rgb >> 16);
					raw[k++] = (byte) (rgb >> 8);
					raw[k++] = (byte) rgb;
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!d.finished()) {
				z.write(buf, 0, d.deflate(buf));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream ih = new DataOutputStream(ihdr);
			ih.writeInt(w);
			ih.writeInt(h);
			ih.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
			chunk(o, "IHDR", ihdr.toByteArray());
			chunk(o, "IDAT", z.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}
}
