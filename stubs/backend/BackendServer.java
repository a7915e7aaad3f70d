/*
 * Stand-in for the pharmacy's backend, which can't be had here: a small HTTP server on this
 * machine that answers the app's three API calls from a JSON data file (see backend-data.json).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private final JSONObject pharmacies;
    private final JSONArray devices;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Reads the data file and listens on 127.0.0.1 at port (0 picks a free one). */
    public BackendServer(File dataFile, int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        pharmacies = data.getJSONObject("pharmacies");
        devices = data.getJSONArray("devices");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v3/checkin", exchange -> handle(exchange, false, this::checkIn));
        server.createContext("/api/v3/get_reminder_datetimes",
                exchange -> handle(exchange, false, (device, body) -> new JSONObject().put("records", device.optJSONArray("records"))));
        server.createContext("/api/v3/upload_image", exchange -> handle(exchange, true, this::upload));
    }

    public String start() {
        server.start();
        return getBaseUrl();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What an upload kept under the id it answered, or null. */
    public byte[] getUpload(String id) {
        return uploads.get(id);
    }

    /** The device record, holding the push token of its last check-in. */
    public JSONObject getDevice(String deviceId) {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device.optString("device_id").equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    private interface Handler {
        Object answer(JSONObject device, JSONObject body) throws Exception;
    }

    private JSONObject checkIn(JSONObject device, JSONObject body) throws JSONException {
        JSONObject pharmacy = pharmacies.optJSONObject(body.optString("pharmacy_code"));
        if (pharmacy == null) {
            return null;
        }
        device.put("push_token", body.optString("push_token", null));
        JSONObject reply = new JSONObject().put("pharmacy", new JSONObject(pharmacy.toString())
                .put("code", body.getString("pharmacy_code")));
        return device.has("block") ? reply.put("block", device.getString("block")) : reply;
    }

    private JSONObject upload(JSONObject device, JSONObject body) throws JSONException {
        String id = "receipt-" + (uploads.size() + 1);
        uploads.put(id, Base64.getMimeDecoder().decode(body.getString("file_content")));
        return new JSONObject().put("result", id);
    }

    /** Checks Basic auth (weak key, or the access key when strong), then answers from handler. */
    private void handle(HttpExchange exchange, boolean strong, Handler handler) throws IOException {
        try {
            String[] credentials = readBasicAuth(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject device = getDevice(credentials[0]);
            if (device == null) {
                exchange.getResponseHeaders().add("X-Bad-Device-Id", "1");
                reply(exchange, 400, "{}");
                return;
            }
            if (!device.getString(strong ? "access_key" : "weak_access_key").equals(credentials[1])) {
                reply(exchange, 401, "{}");
                return;
            }
            Object answer = handler.answer(device, new JSONObject(readBody(exchange.getRequestBody())));
            reply(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
        } catch (Exception e) {
            reply(exchange, 500, "{}");
        }
    }

    private static String[] readBasicAuth(String header) {
        if (header == null || !header.regionMatches(true, 0, "basic ", 0, 6)) {
            return new String[] { "", "" };
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? new String[] { pair, "" } : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
