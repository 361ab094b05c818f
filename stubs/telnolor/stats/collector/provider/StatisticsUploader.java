/*
 * Stand-in for the statistics collector library's uploader: it signs the
 * report and posts it over HTTP to the statistics server whose address the
 * system property statistics-server-url holds, then tells the callback the
 * server's answer or the error.
 */
package telnolor.stats.collector.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.xml.Element;

public class StatisticsUploader {

	public static final String SERVER_URL_KEY = "statistics-server-url";
	public static final String SIGNATURE_HEADER = "Signature";
	private static final Logger log = Logger.getLogger("telnolor.stats.collector");

	private final ElementSigner signer;

	public StatisticsUploader(ElementSigner signer) {
		this.signer = signer;
	}

	/**
	 * Uploads the report in the calling thread.
	 */
	public void upload(StatisticsData data, ResultCallback callback) {
		Element answer;
		try {
			String url = System.getProperty(SERVER_URL_KEY);
			if (url == null) {
				throw new IOException("No statistics server set in " + SERVER_URL_KEY);
			}
			Element report = data.toElement();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty(SIGNATURE_HEADER, signer.sign(report));
			try (OutputStream out = conn.getOutputStream()) {
				out.write(report.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Statistics server refused the report: HTTP " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream()) {
				answer = toElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getDocumentElement());
			}
		} catch (Exception ex) {
			log.log(Level.WARNING, "Statistics upload failed", ex);
			callback.onFailure(ex);
			return;
		}
		callback.onSuccess(answer);
	}

	private static Element toElement(org.w3c.dom.Element dom) {
		StringBuilder text = new StringBuilder();
		for (Node node = dom.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				text.append(node.getNodeValue());
			}
		}
		Element element = new Element(dom.getTagName(), text.length() > 0 ? text.toString() : null);
		for (Node node = dom.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof org.w3c.dom.Element) {
				element.addChild(toElement((org.w3c.dom.Element) node));
			}
		}
		return element;
	}

	/**
	 * Told how an upload ended.
	 */
	public interface ResultCallback {

		void onFailure(Exception ex);

		void onSuccess(Element result);
	}
}
