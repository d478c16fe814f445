package com.obvetix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvetix.cbt.general.ResponseMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the TMS APIs that the service syncs between, on the JDK's http server: the source answers the shipping
 * loads of shipping-loads.json changed since a time, the target's import prints and keeps the rows posted to it.
 */
public class TmsStub {

    public static final String SOURCE_PATH = "/tms/shipping-loads";
    public static final String TARGET_PATH = "/erp/shipping-loads/import";

    private static final String ERROR_CODE = "500";

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final List<JsonNode> loads = new ArrayList<>();
    private final List<JsonNode> imported = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TmsStub(int port) throws IOException {
        try (InputStream in = TmsStub.class.getResourceAsStream("/shipping-loads.json")) {
            objectMapper.readTree(in).forEach(loads::add);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SOURCE_PATH, exchange -> answer(exchange, body -> source(form(body).get("data"))));
        server.createContext(TARGET_PATH, exchange -> answer(exchange, this::target));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the rows that the target imported, in order
     */
    public List<JsonNode> getImported() {
        return imported;
    }

    /**
     * The loads whose lastUpdated is at or after filter.lastUpdated.$gte and that equal the filter's other keys,
     * oldest first, at most rowsLimit
     */
    private ObjectNode source(String data) {
        JsonNode request = parse(data);
        if (request == null || !request.isObject()) {
            return error("data is not a JSON object: " + data);
        }
        JsonNode filter = request.path("filter");
        long fromTime = filter.path("lastUpdated").path("$gte").asLong();
        List<JsonNode> rows = loads.stream()
                .filter(load -> load.get("lastUpdated").asLong() >= fromTime && matches(load, filter))
                .sorted(Comparator.comparingLong(load -> load.get("lastUpdated").asLong()))
                .limit(request.path("rowsLimit").asInt(Integer.MAX_VALUE))
                .toList();
        ObjectNode answer = objectMapper.createObjectNode().put("code", ResponseMessage.SUCCESS_CODE);
        ObjectNode dataNode = answer.putObject("data");
        dataNode.put("toTime", rows.isEmpty() ? fromTime : rows.get(rows.size() - 1).get("lastUpdated").asLong() + 1);
        dataNode.putArray("result").addAll(rows);
        return answer;
    }

    private static boolean matches(JsonNode load, JsonNode filter) {
        for (Map.Entry<String, JsonNode> entry : filter.properties()) {
            if (!entry.getKey().equals("lastUpdated") && !entry.getValue().equals(load.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private ObjectNode target(String body) {
        JsonNode rows = parse(body);
        if (rows == null || !rows.isArray()) {
            return error("body is not a JSON array");
        }
        rows.forEach(row -> {
            System.out.println("imported " + row);
            imported.add(row);
        });
        return objectMapper.createObjectNode().put("code", ResponseMessage.SUCCESS_CODE)
                .put("msg", "imported " + rows.size() + " rows");
    }

    private static JsonNode parse(String text) {
        try {
            return objectMapper.readTree(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static ObjectNode error(String msg) {
        return objectMapper.createObjectNode().put("code", ERROR_CODE).put("msg", msg);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void answer(HttpExchange exchange, Function<String, ObjectNode> handler) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = objectMapper.writeValueAsBytes(handler.apply(body));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
