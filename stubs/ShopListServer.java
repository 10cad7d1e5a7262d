// Stand-in for the ToMarket web service, which can't be had here. It answers only the two methods
// the app calls: getupcinfo at /ws/upcservice.ashx (from stubs/upc.txt) and adduser at
// /ws/itemhandler.ashx (remembers user names, logs each registration to standard output).
// Start it with: java stubs/ShopListServer.java <port>   (from the repository's root folder)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopListServer {
    private static final Map<String, String> UPCS = new HashMap<>();
    private static final Set<String> USERS = new HashSet<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "upc.txt"))) {
            String[] parts = line.split("\t", 2);
            if (parts.length == 2) {
                UPCS.put(parts[0], parts[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ws/upcservice.ashx", exchange -> {
            String upc = param(read(exchange), "upc");
            reply(exchange, UPCS.getOrDefault(upc, ""));
        });
        server.createContext("/ws/itemhandler.ashx", exchange -> {
            String request = read(exchange);
            String user = param(request, "u");
            String result;
            if (!request.contains("\"adduser\"")) {
                result = "unknown method";
            } else if (USERS.add(user)) {
                result = "added";
            } else {
                result = "exists";
            }
            System.out.println("adduser " + user + ": " + result);
            reply(exchange, result);
        });
        server.start();
        System.out.println("ShopListServer listening on 127.0.0.1:" + args[0]);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The string value of one of the request's params, from {"id":0,"method":..,"params":{..}}. */
    private static String param(String request, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
        return m.find() ? m.group(1) : "";
    }

    private static void reply(HttpExchange exchange, String result) throws IOException {
        String json = "{\"id\":0,\"result\":\"" + result.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
