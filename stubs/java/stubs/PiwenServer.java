package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the piwen server, on 127.0.0.1 at a free port: it answers what the app calls.
 * POST /api/apk/check passes the app with a body holding "xiaowu"; GET /wxlogin/ is the login page,
 * whose script hands the app a fresh token through window.android.setToken and a user through
 * window.android.editUser.
 */
public class PiwenServer {
    private final HttpServer server;

    public PiwenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/apk/check", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "application/json", "{\"code\":0,\"app\":\"xiaowu\"}");
            } else {
                send(exchange, 405, "text/plain", "POST only");
            }
        });
        server.createContext("/wxlogin/", exchange -> {
            String token = UUID.randomUUID().toString();
            send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                    + "<button onclick=\"login()\">登录</button> <button onclick=\"edit()\">登记用户</button>"
                    + "<script>"
                    + "function login(){ alert(window.android.setToken('{\"token\":\"" + token + "\"}')); }"
                    + "function edit(){ window.android.editUser('{\"name\":\"张三\",\"sex\":\"男\","
                    + "\"pho\":\"13800000000\",\"bsd\":\"北京\"}'); }"
                    + "</script></body></html>");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
