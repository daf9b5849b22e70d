// Stand-in, not part of the app: a small local HTTP server for the two servers that can't be had
// here, the FlashAir card's command.cgi and the firmware download site. The app reaches it through
// the JVM's http.proxyHost/http.proxyPort (see useAsProxy), so the URLs in the code stay as they are.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpStandIn {
	/** Every DATA value that command.cgi took, in order. */
	public final List<Integer> received = new CopyOnWriteArrayList<>();
	/** The card's output bits as the last op=190 left them. */
	public volatile int outputs;
	private final HttpServer server;
	private final File folder;

	/** Serves command.cgi, and files by name from folder; port 0 picks a free one. */
	public HttpStandIn(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/command.cgi", this::command);
		server.createContext("/", this::file);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP proxy at this server. */
	public HttpStandIn useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void command(HttpExchange ex) throws IOException {
		String op = null, ctrl = null, data = null;
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? kv[1] : "";
			if (kv[0].equals("op")) op = value;
			else if (kv[0].equals("CTRL")) ctrl = value;
			else if (kv[0].equals("DATA")) data = value;
		}
		// Any op other than 190, and any request missing CTRL or DATA, gets NG here. The real
		// card's command.cgi also answers other operations, such as listing files.
		String answer = "NG";
		if ("190".equals(op) && ctrl != null && data != null) {
			try {
				int mask = Integer.decode(ctrl), bits = Integer.decode(data);
				outputs = (outputs & ~mask) | (bits & mask);
				received.add(bits);
				answer = "SUCCESS OK";
			} catch (NumberFormatException e) {
				// answered without OK
			}
		}
		send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		if (folder != null && f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
		else send(ex, 404, new byte[0]);
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
