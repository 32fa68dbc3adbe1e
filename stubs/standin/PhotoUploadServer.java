// Stand-in for the game's photo upload server (not the game's server): an HTTPS server on this
// machine that takes the multipart POST of a profile photo. It answers 200 and keeps the photo for a
// session it knows, 403 for any other session, and 400 when the post holds no photo.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PhotoUploadServer implements HttpHandler {
	/**
	 * Matches PSKEY at the start of the raw query or after an "&", up to the next "&", so
	 * "a=1&PSKEY=abc&b=2" gives "abc"; the raw query keeps percent-escapes undecoded.
	 */
	private static final Pattern SESSION = Pattern.compile("(?:^|&)PSKEY=([^&]*)");
	/**
	 * Takes the boundary up to the first whitespace, so "multipart/form-data; boundary=XyZ" gives
	 * "XyZ".
	 */
	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\\S+)");

	private final HttpsServer mServer;
	private final Set<String> mSessions;
	/**
	 * Filled by handle on the server's thread and read by photo from the caller's thread, hence
	 * the concurrent map.
	 */
	private final Map<String, byte[]> mPhotos = new ConcurrentHashMap<String, byte[]>();

	/**
	 * The keystore and its key share one password, and the server listens on loopback only,
	 * already started when this returns.
	 */
	public PhotoUploadServer(int port, String keystore, String password, String... sessions) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		mSessions = new HashSet<String>(Arrays.asList(sessions));
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/personalpage/upload_pic.php", this);
		mServer.start();
	}

	/** The photo last uploaded with this session, or null. */
	public byte[] photo(String session) {
		return mPhotos.get(session);
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The body is read in full before any status is chosen, even for requests that end in 403.
		byte[] body = readAll(exchange.getRequestBody());
		// A missing query or Content-Type becomes the string "null", which matches neither
		// pattern, so it ends in 403 or 400.
		Matcher session = SESSION.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
		Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		int status;
		if (!"POST".equals(exchange.getRequestMethod()) || !session.find() || !mSessions.contains(session.group(1))) {
			status = 403;
		} else {
			byte[] photo = boundary.find() ? photoPart(body, boundary.group(1)) : null;
			if (photo == null) {
				status = 400;
			} else {
				mPhotos.put(session.group(1), photo);
				status = 200;
			}
		}
		// A length of -1 sends the status with no body.
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** The content of the form part named "photo", or null. */
	private static byte[] photoPart(byte[] body, String boundary) throws IOException {
		// Each delimiter found opens a part: its headers end at the next blank line, and its
		// content ends just before the next delimiter, so the CRLF ahead of that delimiter stays
		// out of the photo.
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		int part = indexOf(body, delimiter, 0);
		while (part >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), part + delimiter.length);
			int next = indexOf(body, delimiter, part + delimiter.length);
			// A body with no further delimiter or blank line stops the search, as after the
			// closing "--boundary--".
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(body, part, headersEnd - part, "ISO-8859-1");
			// headersEnd < next keeps a blank line that belongs to a later part from being read as
			// this part's.
			if (headersEnd < next && headers.contains("name=\"photo\"")) {
				return Arrays.copyOfRange(body, headersEnd + 4, next);
			}
			part = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops when read gives -1 at the end of the stream, or 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
