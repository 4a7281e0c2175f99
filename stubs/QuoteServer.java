/*
 * Stand-in for the Yahoo Finance historical quote download service
 * (https://query1.finance.yahoo.com/v7/finance/download/<ticker>?period1=<s>&period2=<s>&interval=1d&events=history),
 * which portfolio.VW_Model asks for the last trading day and for closing prices.
 *
 * It answers the same request path from quote data it holds: one file <datadir>/<ticker>.csv per
 * ticker, with the header "Date,Open,High,Low,Close,Adj Close,Volume" and a line per trading day
 * (Date as yyyy-MM-dd). It returns the header and the lines whose day (midnight UTC, in seconds
 * since 1970) lies from period1 up to, not including, period2; an unknown ticker gives 404.
 *
 * Start:  java stubs/QuoteServer.java <port> <datadir>
 * Use:    java -Dschtutz.quotes.url=http://localhost:<port>/v7/finance/download/ -jar target/schtutz.jar
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteServer {

	static final String PATH = "/v7/finance/download/";

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs/QuoteServer.java <port> <datadir>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Path dir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> answer(exchange, dir));
		server.start();
		System.out.println("Quote stand-in at http://localhost:" + port + PATH + " serving " + dir.toAbsolutePath());
	}

	static void answer(HttpExchange exchange, Path dir) throws IOException {
		String ticker = exchange.getRequestURI().getPath().substring(PATH.length());
		Path file = dir.resolve(ticker + ".csv");
		if (ticker.isEmpty() || ticker.contains("/") || ticker.contains("\\") || ticker.startsWith(".")
				|| !Files.isRegularFile(file)) {
			send(exchange, 404, "404 Not Found: No data found, symbol may be delisted\n");
			return;
		}
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		long period1, period2;
		try {
			period1 = Long.parseLong(query.getOrDefault("period1", "0"));
			period2 = Long.parseLong(query.getOrDefault("period2", String.valueOf(Long.MAX_VALUE)));
		} catch (NumberFormatException e) {
			send(exchange, 400, "400 Bad Request: period1 and period2 must be seconds since 1970\n");
			return;
		}
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder("Date,Open,High,Low,Close,Adj Close,Volume\n");
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			String day = line.split(",", 2)[0].trim();
			long t;
			try {
				t = LocalDate.parse(day).toEpochDay() * 86400;
			} catch (RuntimeException e) {
				continue;
			}
			if (t >= period1 && t < period2)
				sb.append(line.trim()).append('\n');
		}
		send(exchange, 200, sb.toString());
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/csv" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
