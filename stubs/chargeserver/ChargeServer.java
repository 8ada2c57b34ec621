/*
 * Stand-in for the host's own charge server (a host program, not part of this library). It listens
 * on 127.0.0.1 at a port chosen when it starts, reads a posted charge request as JSON
 * ({"channel", "amount", "order_no", "custom_params"}) or as a form
 * (order_no=..&amount=..&channel=..&custom_params[k]=v), and answers a charge JSON made from it:
 * an id, "object": "charge", and the channel, amount, order_no and custom params it was given.
 * A request without channel, amount or order_no gets 400.
 */
package chargeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicInteger;

public class ChargeServer {
    private final HttpServer server;
    private final AtomicInteger charges = new AtomicInteger();

    private ChargeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ChargeServer start() throws IOException {
        return new ChargeServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/charge";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject request = type != null && type.startsWith("application/json")
                    ? new JSONObject(read(exchange.getRequestBody())) : form(read(exchange.getRequestBody()));
            JSONObject charge = new JSONObject();
            charge.put("id", "ch_" + charges.incrementAndGet());
            charge.put("object", "charge");
            charge.put("channel", request.getString("channel"));
            charge.put("amount", request.getInt("amount"));
            charge.put("order_no", request.getString("order_no"));
            charge.put("custom_params", request.has("custom_params") ? request.getJSONObject("custom_params") : new JSONObject());
            reply = charge.toString();
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            reply = "bad charge request: " + e.getMessage();
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject form(String body) throws JSONException, IOException {
        JSONObject request = new JSONObject();
        JSONObject customParams = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.startsWith("custom_params[") && key.endsWith("]")) {
                customParams.put(key.substring("custom_params[".length(), key.length() - 1), value);
            } else {
                request.put(key, value);
            }
        }
        if (customParams.length() > 0) request.put("custom_params", customParams);
        return request;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
