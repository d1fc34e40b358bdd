/*
 * Stand-in for the question-bank web server that the app downloads from, which can't be had here.
 * It serves a bank kept as text files in one folder (stubs/bank unless another is named):
 *   GET /db_emq.xml      the EMQ index, as it is stored;
 *   GET /emqs/<id>.zip   a zip built on request from <id>.xml and, where there is one, <id>.jpg.
 * Whatever the folder lacks is answered with 404.
 * Start: java stubs/EMQBankServer.java [port] [folder]   (port 8765, as res/values/strings.xml has it)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EMQBankServer {

	public static final int PORT = 8765;

	public static HttpServer start(int port, File bank) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, bank));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File bank) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/db_emq.xml")) {
			File index = new File(bank, "db_emq.xml");
			body = index.isFile() ? Files.readAllBytes(index.toPath()) : null;
		} else if (path.startsWith("/emqs/") && path.endsWith(".zip")) {
			body = zipQuestion(bank, path.substring("/emqs/".length(), path.length() - ".zip".length()));
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static byte[] zipQuestion(File bank, String id) throws IOException {
		File xml = new File(bank, id + ".xml");
		if (!xml.isFile()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : new File[] { xml, new File(bank, id + ".jpg") }) {
				if (file.isFile()) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					zip.write(Files.readAllBytes(file.toPath()));
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File bank = new File(args.length > 1 ? args[1] : "stubs/bank");
		start(port, bank);
		System.out.println("Question bank served on http://localhost:" + port + "/ from " + bank);
	}
}
