// Stand-in for the remote capture unit, which cannot be had: its HTTP API on 127.0.0.1, serving
// a folder of media package JSON files (one file a package, named by its id). Requests it has no
// data for are echoed back as JSON (method, path, raw query and parameters), so that every
// CaptureCastAPI call can be run against it.
// Start: CaptureUnitStandIn <port> <folder>
package com.obmevan.unit;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

public class CaptureUnitStandIn {

    private static final String MEDIA_PACKAGES = "/api/1/mediaPackages";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File _folder;
    private final HttpServer _server;

    public CaptureUnitStandIn(int port, File folder) throws IOException {
        _folder = folder;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public static void main(String[] arguments) throws IOException {
        final CaptureUnitStandIn unit = new CaptureUnitStandIn(Integer.parseInt(arguments[0]), new File(arguments[1]));
        System.out.println("Capture unit stand-in serving " + arguments[1] + " at http://127.0.0.1:" + unit.getPort());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
        parameters.putAll(parameters(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        final List<File> packages = Arrays.stream(_folder.listFiles((dir, name) -> name.endsWith(".json")))
                .sorted().collect(Collectors.toList());

        if (path.equals(MEDIA_PACKAGES)) {
            final int page = Integer.parseInt(parameters.getOrDefault("page", "0"));
            final int perPage = Math.max(1, Integer.parseInt(parameters.getOrDefault("perPage", "40")));
            final StringBuilder list = new StringBuilder();
            for (File file : packages.subList(Math.min(page * perPage, packages.size()), Math.min((page + 1) * perPage, packages.size()))) {
                list.append(list.length() == 0 ? "" : ",").append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            respond(exchange, 200, "{\"packages\": [" + list + "], \"page\": " + page + ", \"pages\": "
                    + (packages.size() + perPage - 1) / perPage + ", \"total\": " + packages.size() + "}");
        } else if (path.startsWith(MEDIA_PACKAGES + "/")) {
            final String fileName = path.substring(MEDIA_PACKAGES.length() + 1) + ".json";
            final File file = packages.stream().filter(candidate -> candidate.getName().equals(fileName)).findFirst().orElse(null);
            if (file == null) {
                respond(exchange, 404, "{\"error\": \"no media package " + fileName + "\"}");
            } else {
                respond(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } else {
            final Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", exchange.getRequestMethod());
            echo.put("path", path);
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("parameters", parameters);
            respond(exchange, 200, MAPPER.writeValueAsString(echo));
        }
    }

    /** The pairs of a query string or form body, such as "page=1&perPage=20&". */
    private static Map<String, String> parameters(String encoded) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    final String[] parts = pair.split("=", 2);
                    parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return parameters;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
