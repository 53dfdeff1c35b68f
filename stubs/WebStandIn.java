// Stand-in for the outside web hosts szmail reaches over HTTP, for tests and examples only:
// the picons face database (SZFace: www.cs.indiana.edu/picons/db/..., homepage.mac.com/...)
// and the netgeo location service (SZLocation.Finder: netgeo.caida.org/perl/netgeo.cgi).
//
// Start from the project root:	java stubs/WebStandIn.java <port>
// It prints "WebStandIn listening on <port>" and runs until killed. Run the JVM under test with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -Djdk.net.hosts.file=stubs/hosts.
// As a proxy it gets absolute request URIs (GET http://host/path HTTP/1.1); it dispatches on
// the URI's host (else the Host header) and path:
//	netgeo.caida.org/perl/netgeo.cgi?method=getRecord&target=<ip>: looks <ip> up in the ranges
//		of stubs/netgeo.txt and answers "KEY: value<br>" lines, or a page with no record;
//	any other host/path: the file stubs/picons/<host>/<path>, as image/gif; else 404. Faces of
//		domains (.../domains/...) are sent chunked, with no Content-Length, as a server that
//		streams them does; the others with their length.
// The GIFs under stubs/picons/ are blank 1x1 placeholders, not real faces.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WebStandIn {

	private static final Path Picons = Paths.get("stubs", "picons").toAbsolutePath().normalize();
	private static final Path NetGeo = Paths.get("stubs", "netgeo.txt").toAbsolutePath();
	private static final String NetGeoHost = "netgeo.caida.org";
	private static final String NetGeoPath = "/perl/netgeo.cgi";

	public static void main(String[] args) throws IOException {
		if ((args.length != 1) || !Files.isDirectory(Picons) || !Files.isRegularFile(NetGeo)) {
			System.err.println("usage, from the project root: java stubs/WebStandIn.java <port>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", WebStandIn::handle);
		server.start();
		System.out.println("WebStandIn listening on " + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		host = (host == null) ? "" : host.replaceFirst(":[0-9]*$", "").toLowerCase();
		String path = (uri.getPath() == null) ? "/" : uri.getPath();
		String type = "text/html; charset=us-ascii";
		byte[] body = null;
		//
		if (host.equals(NetGeoHost) && path.equals(NetGeoPath)) {
			if ("getRecord".equals(parameter(uri.getRawQuery(), "method"))) {
				body = netgeo(parameter(uri.getRawQuery(), "target")).getBytes(StandardCharsets.US_ASCII);
			}
		} else if (host.length() > 0) {
			Path file = Picons.resolve(host + path).normalize();
			if (file.startsWith(Picons) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				type = "image/gif";
			}
		}
		int status = 200;
		if (body == null) {
			status = 404;
			body = "<HTML><BODY>404 Not Found</BODY></HTML>\n".getBytes(StandardCharsets.US_ASCII);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		boolean chunked = (status == 200) && type.equals("image/gif") && path.contains("/domains/");
		exchange.sendResponseHeaders(status, head ? -1 : (chunked ? 0 : body.length));
		try (OutputStream output = exchange.getResponseBody()) {
			if (!head) {
				output.write(body);
			}
		}
	}

	// The netgeo page for an address: the first range of stubs/netgeo.txt that holds it.
	private static String netgeo(String target) throws IOException {
		StringBuilder page = new StringBuilder("<HTML><HEAD><TITLE>NetGeo Results</TITLE></HEAD><BODY>\n");
		long ip = ip(target);
		for (String line : Files.readAllLines(NetGeo, StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+", 3);
			if (line.trim().startsWith("#") || (fields.length < 3)) {
				continue;
			}
			String[] place = fields[2].split("\\|", -1);
			if ((ip >= 0) && (place.length == 3) && (ip(fields[0]) <= ip) && (ip <= ip(fields[1]))) {
				page.append("TARGET: ").append(target).append("<br>\n");
				page.append("CITY: ").append(place[0].trim()).append("<br>\n");
				page.append("STATE: ").append(place[1].trim()).append("<br>\n");
				page.append("COUNTRY: ").append(place[2].trim()).append("<br>\n");
				return page.append("</BODY></HTML>\n").toString();
			}
		}
		// No "KEY: value<br>" line at all, so SZLocation finds no record.
		return page.append("No record found\n</BODY></HTML>\n").toString();
	}

	// A dotted quad as a number, or -1.
	private static long ip(String value) {
		String[] parts = (value == null) ? new String[0] : value.trim().split("\\.", -1);
		long result = 0;
		if (parts.length != 4) {
			return -1;
		}
		for (String part : parts) {
			if (!part.matches("[0-9]{1,3}") || (Integer.parseInt(part) > 255)) {
				return -1;
			}
			result = (result << 8) + Integer.parseInt(part);
		}
		return result;
	}

	private static String parameter(String query, String name) {
		for (String pair : (query == null) ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if ((equals > 0) && pair.substring(0, equals).equals(name)) {
				return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

}
