// Stand-in for the paywall SDK's API server: on localhost, it stores the devices, sessions and purchase events it is sent and serves config, campaign rules, paywalls, products and entitlements from data files.
package com.mirivan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves sdk/v3/platform/{appPlatformId}/... from a data folder, read anew on each request:
 * config.json (an object), and campaign_rules.json, paywalls.json, products.json and
 * entitlements.json (arrays, sent as one page {"results": [...], "next": null}). Devices and
 * sessions it is sent are kept in memory, each under the id it hands back; a device id it does
 * not know is answered 400 with device_platform, as for a device of another app platform. A
 * device's purchase events are kept too, and its active entitlements are entitlements.json's and
 * those that the products it bought grant (a product of products.json, by the event's sku).
 */
public final class NamiApiServer {
    private static final Pattern PATH = Pattern.compile(
            "/sdk/v3/platform/([^/]+)/(?:device/([^/]+)/)?([a-z_]+)?/?(?:([^/]+)/)?");

    private final File dataDir;
    private final HttpServer server;
    /** The devices registered, by id, as last sent (read by tests while the server thread writes). */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** The sessions started, by id, with their end once sent. */
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** The purchase events each device sent, by device id, as sent. */
    public final Map<String, JSONArray> purchases = new ConcurrentHashMap<>();

    public NamiApiServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the SDK as its namiAPIHost= launch option. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        try {
            if (!path.matches()) {
                reply(exchange, 404, new JSONObject().put("message", "Not found"));
                return;
            }
            String deviceId = path.group(2);
            String resource = path.group(3);
            JSONObject body = readBody(exchange);
            synchronized (this) {
                if (deviceId != null && !devices.containsKey(deviceId)) {
                    // The SDK takes a 400 naming device_platform as "register this device again".
                    reply(exchange, 400, new JSONObject().put("device_platform",
                            new JSONArray().put("Device " + deviceId + " is not registered for this app platform")));
                } else if ("device".equals(resource) && "POST".equals(method)) {
                    String id = UUID.randomUUID().toString();
                    devices.put(id, body);
                    reply(exchange, 201, new JSONObject().put("id", id));
                } else if (deviceId != null && resource == null && ("PUT".equals(method) || "PATCH".equals(method))) {
                    JSONObject device = devices.get(deviceId);
                    merge(device, body);
                    reply(exchange, 200, new JSONObject().put("id", deviceId));
                } else if ("session".equals(resource) && "POST".equals(method)) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, body.put("device", deviceId));
                    reply(exchange, 201, new JSONObject().put("id", id));
                } else if ("session".equals(resource) && "PATCH".equals(method) && sessions.containsKey(path.group(4))) {
                    JSONObject session = sessions.get(path.group(4));
                    merge(session, body);
                    reply(exchange, 200, new JSONObject().put("id", path.group(4)));
                } else if ("config".equals(resource)) {
                    reply(exchange, 200, new JSONObject(read("config.json", "{}")));
                } else if ("campaign_rules".equals(resource) || "paywalls".equals(resource) || "products".equals(resource)) {
                    reply(exchange, 200, page(read(resource + ".json", "[]")));
                } else if ("purchase_event".equals(resource) && "PUT".equals(method) && deviceId != null) {
                    purchases.computeIfAbsent(deviceId, d -> new JSONArray()).put(body);
                    reply(exchange, 200, body);
                } else if ("active_entitlements".equals(resource)) {
                    reply(exchange, 200, page(activeEntitlements(deviceId)));
                } else if ("profile".equals(resource)) {
                    reply(exchange, 200, new JSONObject().put("customer_journey_state", new JSONObject()));
                } else {
                    reply(exchange, 404, new JSONObject().put("message", "Not found"));
                }
            }
        } catch (JSONException e) {
            byte[] bytes = ("{\"message\": \"Malformed JSON\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    private String activeEntitlements(String deviceId) throws IOException, JSONException {
        JSONArray active = new JSONArray(read("entitlements.json", "[]"));
        JSONArray products = new JSONArray(read("products.json", "[]"));
        JSONArray bought = deviceId == null ? null : purchases.get(deviceId);
        for (int i = 0; bought != null && i < bought.length(); i++) {
            String sku = bought.getJSONObject(i).optString("sku");
            for (int j = 0; j < products.length(); j++) {
                JSONObject product = products.getJSONObject(j);
                JSONArray grants = product.optJSONArray("entitlements");
                if (grants == null || !(sku.equals(product.optString("sku_ref_id")) || sku.equals(product.optString("store_id")))) continue;
                for (int k = 0; k < grants.length(); k++) {
                    active.put(new JSONObject().put("reference_id", grants.getJSONObject(k).getString("reference_id")));
                }
            }
        }
        return active.toString();
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private static JSONObject page(String items) throws JSONException {
        return new JSONObject().put("results", new JSONArray(items)).put("next", JSONObject.NULL);
    }

    private String read(String name, String empty) throws IOException {
        File file = new File(dataDir, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : empty;
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
