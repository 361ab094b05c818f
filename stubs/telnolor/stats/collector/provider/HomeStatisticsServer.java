/*
 * Stand-in for the home statistics server, on loopback: it checks each
 * report's signature, keeps the reports it accepts, answers with how many it
 * holds, and refuses a report whose signature does not match.
 */
package telnolor.stats.collector.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import telnolor.stats.collector.DefaultElementSigner;
import telnolor.xml.Element;

public class HomeStatisticsServer {

	private static final Logger log = Logger.getLogger(HomeStatisticsServer.class.getName());

	private final DefaultElementSigner signer;
	private final List<String> received = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	public HomeStatisticsServer(DefaultElementSigner signer) {
		this.signer = signer;
	}

	/**
	 * Starts on a free loopback port.
	 *
	 * @return the address to upload to.
	 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/stats", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * @return the accepted reports, oldest first.
	 */
	public List<String> getReceived() {
		return received;
	}

	private void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
		}
		byte[] report = body.toByteArray();
		byte[] answer = new byte[0];
		int status = 403;
		try {
			if (signer.sign(report).equals(exchange.getRequestHeaders().getFirst(
					StatisticsUploader.SIGNATURE_HEADER))) {
				received.add(new String(report, StandardCharsets.UTF_8));
				answer = new Element("received", String.valueOf(received.size())).toString()
						.getBytes(StandardCharsets.UTF_8);
				status = 200;
			}
		} catch (GeneralSecurityException ex) {
			status = 500;
		}
		log.log(Level.INFO, "Statistics report answered with HTTP {0}", status);
		exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
