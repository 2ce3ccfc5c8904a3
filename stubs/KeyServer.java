/*
 * Stand-in for the key server that the app logs in to and fetches its keys from
 * (https://www.keyservice.example), which can't be had here. It serves the same two calls on
 * the JDK's own HTTP server, computing every reply from a data file of users and keys:
 *
 *   java stubs/KeyServer.java [port] [data file]     (defaults: 8080, stubs/keys.txt; port 0 picks one)
 *
 * Data file lines ('#' starts a comment):
 *   user,<phone>,<password>,<user id>
 *   key,<user id>,<room>,<lock key, 64 hex>,<start>,<end>,<common doors, 8 hex>,<lift access, 28 hex>,<lift access key, 64 hex>,<hotel>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyServer {
    private final List<String[]> users = new ArrayList<>();
    private final List<String[]> keys = new ArrayList<>();

    KeyServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(",", -1);
            if (f[0].equals("user") && f.length == 4) {
                users.add(f);
            } else if (f[0].equals("key") && f.length == 10) {
                keys.add(f);
            }
        }
    }

    /** POST /http/Login.ashx: the user's id when phone and MD5 of the password match, else 0. */
    String login(Map<String, String> form) throws Exception {
        for (String[] u : users) {
            if (u[1].equals(form.get("username")) && md5(u[2]).equalsIgnoreCase(String.valueOf(form.get("password")))) {
                return u[3];
            }
        }
        return "0";
    }

    /** POST /http/GetKeys.ashx: the key count, then eight fields a key; "0" for a user with none. */
    String getKeys(Map<String, String> form) {
        if (!"getKeys4".equals(form.get("function"))) {
            return "0";
        }
        StringBuilder reply = new StringBuilder();
        int count = 0;
        for (String[] k : keys) {
            if (k[1].equals(form.get("userid"))) {
                for (int i = 2; i < k.length; i++) {
                    reply.append(',').append(k[i]);
                }
                count++;
            }
        }
        return count + reply.toString();
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        KeyServer keyServer = new KeyServer(args.length > 1 ? args[1] : "stubs/keys.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/http/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!exchange.getRequestMethod().equals("POST")) {
                    reply(exchange, 405, "POST only");
                } else if (path.equals("/http/Login.ashx")) {
                    reply(exchange, 200, keyServer.login(form(exchange)));
                } else if (path.equals("/http/GetKeys.ashx")) {
                    reply(exchange, 200, keyServer.getKeys(form(exchange)));
                } else {
                    reply(exchange, 404, "not found");
                }
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
        System.out.println("KeyServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
