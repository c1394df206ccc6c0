package appservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.util.StreamUtils;

/**
 * Stand-in for an application's REST service and notification receiver (the user's own servers,
 * which can't be had), on the JDK's HTTP server, keeping JSON records in memory.
 * <ul>
 * <li>/records: GET the records (an array, or inside an object under the data field when one is
 * given); POST adds a record; PUT /records/{id} replaces and DELETE /records/{id} removes the
 * record whose id field has that value; DELETE /records?field=value&amp;... removes the records
 * matching all the parameters.</li>
 * <li>/notify: POST keeps the body; GET returns the bodies received.</li>
 * </ul>
 * Start: {@code AppServiceStub port [idField] [dataField] [records.json]} ("-" leaves one unset).
 */
public class AppServiceStub {

    public static void main(String[] args) throws IOException {
        String records = arg(args, 3);
        HttpServer server = start(Integer.parseInt(args[0]), arg(args, 1), arg(args, 2),
                records == null ? new JSONArray() : JSON.parseArray(new String(Files.readAllBytes(Paths.get(records)), StandardCharsets.UTF_8)));
        System.out.println("App service stand-in on port " + server.getAddress().getPort());
    }

    private static String arg(String[] args, int index) {
        return args.length > index && !"-".equals(args[index]) ? args[index] : null;
    }

    /**
     * Starts the stand-in on the port (0 for a free one) with the given records.
     */
    public static HttpServer start(int port, String idField, String dataField, JSONArray records) throws IOException {
        JSONArray notifications = new JSONArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/records", exchange -> handle(exchange, () -> {
            String method = exchange.getRequestMethod();
            String id = exchange.getRequestURI().getPath().replaceFirst("^/records/?", "");
            if ("GET".equals(method)) {
                return dataField == null ? records : new JSONObject().fluentPut(dataField, records);
            } else if ("POST".equals(method)) {
                records.add(JSON.parseObject(body(exchange)));
            } else if ("PUT".equals(method)) {
                int index = indexOf(records, idField, id);
                if (index < 0) {
                    return null;
                }
                records.set(index, JSON.parseObject(body(exchange)));
            } else if ("DELETE".equals(method) && !id.isEmpty()) {
                int index = indexOf(records, idField, id);
                if (index < 0) {
                    return null;
                }
                records.remove(index);
            } else if ("DELETE".equals(method)) {
                JSONObject match = params(exchange.getRequestURI().getRawQuery());
                if (match.isEmpty()) {
                    return null;
                }
                records.removeIf(record -> match.entrySet().stream()
                        .allMatch(param -> param.getValue().equals(((JSONObject) record).getString(param.getKey()))));
            }
            return new JSONObject().fluentPut("success", true);
        }));
        server.createContext("/notify", exchange -> handle(exchange, () -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                notifications.add(JSON.parse(body(exchange)));
                return new JSONObject().fluentPut("success", true);
            }
            return notifications;
        }));
        server.start();
        return server;
    }

    private interface Handler {
        Object answer() throws IOException;
    }

    /**
     * Answers 200 with the handler's JSON, or 404 when it has none.
     */
    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        Object answer = handler.answer();
        byte[] bytes = (answer == null ? "{\"success\":false}" : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int indexOf(JSONArray records, String idField, String id) {
        for (int i = 0; i < records.size(); i++) {
            if (id.equals(records.getJSONObject(i).getString(idField))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject params(String query) throws UnsupportedEncodingException {
        JSONObject params = new JSONObject();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }
}
