/*
 * Stand-in for the two call servers the app posts to, which can't be had here: the socket server's
 * POST <api_base>/fcm/v2/call/event {app, token, call_id, event} and the call-log API's
 * POST .../api/call-notification/log {bill_id, restaurant_id, call_id, event, platform, app_version, details}.
 * It listens on loopback, checks each JSON body, answers 200 (400 naming the fields that are wrong) and
 * prints every event it received. Start: java stubs/CallServers.java [port]   (default 8787)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class CallServers {
    public static final String EVENT_PATH = "/fcm/v2/call/event";
    public static final String LOG_PATH = "/api/call-notification/log";
    private static final String[] EVENT_TEXT = {"app", "token", "call_id", "event"};
    private static final String[] LOG_TEXT = {"call_id", "event", "platform", "app_version"};
    private static final String[] LOG_NUMBERS = {"bill_id", "restaurant_id"};

    /** Each accepted POST as "path body", in the order it came. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public CallServers(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(EVENT_PATH, exchange -> answer(exchange, EVENT_TEXT, new String[0]));
        server.createContext(LOG_PATH, exchange -> answer(exchange, LOG_TEXT, LOG_NUMBERS));
        server.start();
    }

    /** The app's api_base; the log_url is this plus LOG_PATH. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String[] text, String[] numbers) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> wrong = new ArrayList<>();
        if (!"POST".equals(exchange.getRequestMethod())) wrong.add("method " + exchange.getRequestMethod());
        for (String field : text) {
            if (!body.matches("(?s).*\"" + field + "\"\\s*:\\s*\"[^\"]*\".*")) wrong.add(field);
        }
        for (String field : numbers) {
            if (!body.matches("(?s).*\"" + field + "\"\\s*:\\s*-?\\d+.*")) wrong.add(field);
        }
        String line = exchange.getRequestURI().getPath() + " " + body;
        int status = wrong.isEmpty() ? 200 : 400;
        System.out.println("call servers: " + status + " " + line + (wrong.isEmpty() ? "" : " wrong: " + wrong));
        if (wrong.isEmpty()) received.add(line);
        byte[] reply = (wrong.isEmpty() ? "{\"ok\":true}" : "{\"wrong\":\"" + wrong + "\"}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        CallServers servers = new CallServers(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("call servers listening: api_base=" + servers.base()
            + " log_url=" + servers.base() + LOG_PATH);
    }
}
