/* Stand-in for the older version's tune server: lists a folder's MP3 files and serves each one. */
package tuneserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * GET /tunes answers {"data":[{"name":..,"tune_id":..,"source":..}]} for the folder's .mp3 files;
 * GET /files/NAME serves one of them.
 */
public class TuneServer {

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/tunes", exchange -> {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
            Arrays.sort(files);
            StringBuilder json = new StringBuilder("{\"data\":[");
            for (int i = 0; i < files.length; i++) {
                String file = files[i].getName();
                String source = "http://localhost:" + port + "/files/"
                        + URLEncoder.encode(file, "UTF-8").replace("+", "%20");
                json.append(i == 0 ? "" : ",").append("{\"name\":").append(quote(file.substring(0, file.length() - 4)))
                        .append(",\"tune_id\":\"").append(i + 1).append("\",\"source\":").append(quote(source)).append('}');
            }
            send(exchange, json.append("]}").toString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, Files.readAllBytes(file.toPath()), "audio/mpeg");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(new File(args[0]), port);
        System.out.println("Tune server on http://localhost:" + port + "/tunes");
    }
}
