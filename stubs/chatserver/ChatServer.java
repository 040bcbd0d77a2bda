// Stand-in for Talking Emma's chat server, where a language model answers: HTTPS on 127.0.0.1 with the key pair
// in server.p12 beside this file. POST /decode/<text>, with the history as a JSON array body, is answered in plain
// text computed from both. On its own: mvn -q compile exec:java -Dexec.args=PORT
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {
    private static final char[] PASSWORD = "12345678".toCharArray();

    public static HttpsServer start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/chatserver/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/decode/", ChatServer::decode);
        server.start();
        return server;
    }

    private static void decode(HttpExchange exchange) throws IOException {
        String text = exchange.getRequestURI().getPath().substring("/decode/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        try {
            reply = reply(text, new JSONArray(body));
        } catch (JSONException e) {
            status = 400;
            reply = "the body is not a JSON array: " + e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // repeats what was said and names what was said in the exchange before it
    static String reply(String text, JSONArray history) throws JSONException {
        int n = history.length();
        return "You said " + text + (n >= 2 ? ". Before that you said " + history.getString(n - 2) : "");
    }

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(args[0])).getAddress().getPort();
        System.out.println("chat server on https://127.0.0.1:" + port + "/");
    }
}
