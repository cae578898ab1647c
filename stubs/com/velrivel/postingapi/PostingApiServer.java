package com.velrivel.postingapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ATM posting REST API that SendPost calls: an HTTP server on 127.0.0.1. It
 * answers 401 to other Basic credentials than its own; otherwise it records the JSON body
 * (printed, kept, and appended to the file, if one is named) and answers 200 with the count.
 * Run: PostingApiServer PORT USER PASSWORD [FILE]
 */
public class PostingApiServer {
	private final HttpServer server;
	private final String expected;
	private final String file;
	private final List<String> bodies = new CopyOnWriteArrayList<>();

	public PostingApiServer(int port, String user, String password, String file) throws IOException {
		this.expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.file = file;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::Handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The bodies received so far with the right credentials. */
	public List<String> getBodies() {
		return bodies;
	}

	public void stop() {
		server.stop(0);
	}

	private void Handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 401;
		String reply = "{\"error\":\"unauthorized\"}";
		if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			bodies.add(body);
			System.out.println("POSTING API received " + body);
			if (file != null) {
				try (Writer out = new FileWriter(file, true)) {
					out.write(body + System.lineSeparator());
				}
			}
			status = 200;
			reply = "{\"received\":" + bodies.size() + "}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: PostingApiServer PORT USER PASSWORD [FILE]");
			System.exit(2);
		}
		PostingApiServer api = new PostingApiServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null);
		System.out.println("POSTING API listening on http://127.0.0.1:" + api.getPort() + "/");
	}
}
