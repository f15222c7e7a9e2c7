/*
 * Stand-in for the game's server, which can't be had here: a small HTTP server on this machine,
 * on the port of the app's base_url setting. It serves only the four paths the app calls and
 * works out each answer from what it is sent:
 *   GET  /kenteken_challenge/index.php?pk=..&w=..&v=..    a plain game page
 *   POST /kenteken_challenge/antwoord.php                 keeps the multipart field "foto" under a new key
 *   GET  /api/get_garage_photo.php?pk=..&k=KEY            the photo kept under KEY, or 404
 *   GET  /kenteken_challenge/register_for_push_notifications.php?u=..&t=..   keeps the push token
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {

    private final HttpServer server;
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final AtomicInteger lastKey = new AtomicInteger();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/kenteken_challenge/index.php", exchange -> {
            String player = query(exchange).getOrDefault("pk", "");
            answer(exchange, 200, "text/html", ("<html><body><p>Speler " + player + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/kenteken_challenge/antwoord.php", exchange -> {
            byte[] photo = multipartField(exchange, "foto");
            if (photo == null) {
                answer(exchange, 400, "text/html", "<html><body><p>Geen foto</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String key = keepPhoto(photo);
            String page = "<html><body><p>Foto " + key + " ontvangen: " + photo.length + " bytes</p>"
                    + "<a href=\"save://" + key + "\">Bewaar</a></body></html>";
            answer(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/get_garage_photo.php", exchange -> {
            byte[] photo = photos.get(query(exchange).getOrDefault("k", ""));
            if (photo == null) {
                answer(exchange, 404, "text/plain", "onbekende foto".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 200, "image/jpeg", photo);
            }
        });
        server.createContext("/kenteken_challenge/register_for_push_notifications.php", exchange -> {
            Map<String, String> query = query(exchange);
            String player = query.get("u");
            String token = query.get("t");
            if (player == null || player.isEmpty() || token == null || token.isEmpty()) {
                answer(exchange, 200, "text/plain", "fout: speler of token ontbreekt".getBytes(StandardCharsets.UTF_8));
                return;
            }
            pushTokens.put(player, token);
            answer(exchange, 200, "text/plain", "succes".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String keepPhoto(byte[] photo) {
        String key = String.valueOf(lastKey.incrementAndGet());
        photos.put(key, photo);
        return key;
    }

    public byte[] photo(String key) {
        return photos.get(key);
    }

    public String pushToken(String player) {
        return pushTokens.get(player);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int is = pair.indexOf('=');
                if (is > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, is), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(is + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    // the content of the multipart/form-data field with this name, or null
    private static byte[] multipartField(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + type.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int part = indexOf(body, delimiter, 0);
        while (part >= 0) {
            int headersStart = part + delimiter.length;
            int contentStart = indexOf(body, headerEnd, headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (contentStart < 0 || next < 0 || contentStart > next) {
                return null;
            }
            String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                // the content ends with the CRLF before the next delimiter
                return Arrays.copyOfRange(body, contentStart + headerEnd.length, next - 2);
            }
            part = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        outer:
        for (int i = from; i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (data[i + j] != wanted[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
