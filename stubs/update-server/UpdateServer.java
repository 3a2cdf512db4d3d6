// Stand-in for the game's update server, which cannot be had. It is not part of the game and is
// not compiled into it. It answers every GET (the game asks updatelink, http://localhost:8765/update,
// with req=news, ver=1.1, sid or gsid, ...) with the settings XML the game merges into its settings:
// the version given as argument and an operator table (bd) in /config.cfg's format, which replaces
// the game's table. Each request's query is printed.
// Start (JDK 17): java stubs/update-server/UpdateServer.java [port, default 8765] [version, default 1.67.5]
// The bundled version gives "up to date"; another version gives "a new version is available".

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String version = args.length > 1 ? args[1] : "1.67.5";
		String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><settings>"
				+ "<version>" + version + "</version>"
				+ "<bd>"
				+ "<country n=\"Germany\" curr=\"EUR\" k=\"BSHIP\">"
				+ "<operator n=\"Net One\" id=\"de1\" sc=\"12345\" pr=\"0.99\"><prefix>4917</prefix><prefix>49160</prefix></operator>"
				+ "<operator n=\"Net Two\" id=\"de2\" sc=\"12346\" pr=\"1.99\"><prefix>49176</prefix></operator>"
				+ "</country>"
				+ "<country n=\"Austria\" curr=\"EUR\" k=\"BSHIP\">"
				+ "<operator n=\"Net Three\" id=\"at1\" sc=\"0900123\" pr=\"1.50\"><prefix>43664</prefix></operator>"
				+ "</country>"
				+ "<country n=\"Switzerland\" curr=\"CHF\" k=\"BSHIP\">"
				+ "<operator n=\"Net Four\" id=\"ch1\" sc=\"456\" pr=\"2.00\"><prefix>4179</prefix></operator>"
				+ "</country>"
				+ "</bd></settings></update>";
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Update stand-in on http://localhost:" + port + "/update, version " + version);
	}
}
