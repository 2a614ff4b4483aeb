// Replacement server for the app's outside addresses, which can't be had here: the usage counter,
// Yilan's stop list, the e-invoice detail API and the Google Directions API, on 127.0.0.1.
package replacement;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.lin.voiplab.esystem.Main_Activity;
import com.lin.voiplab.esystem.MapsActivity;
import com.lin.voiplab.esystem.function;
import com.lin.voiplab.esystem.garbageCar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ReplacementServer {
    /** The GETs that reached the counter. */
    public final AtomicInteger counted = new AtomicInteger();
    /** When set, each reply waits for it to be counted down, or 5 s at most. */
    public volatile CountDownLatch hold;
    private final HttpServer server;

    /** Starts on a free port, serving the stops and invoices of the given JSON files. */
    public ReplacementServer(final Path stops, final Path invoices) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                CountDownLatch held = hold;
                try {
                    if (held != null) held.await(5, TimeUnit.SECONDS);
                    if (path.equals("/") && exchange.getRequestMethod().equals("GET"))
                        reply(exchange, 200, String.valueOf(counted.incrementAndGet()));
                    else if (path.equals("/api/ILEPB04004/format/json"))
                        reply(exchange, 200, Files.readString(stops));
                    else if (path.equals("/PB2CAPIVAN/invapp/InvApp"))
                        reply(exchange, 200, invoiceDetail(query(exchange), new JSONArray(Files.readString(invoices))));
                    else if (path.equals("/maps/api/directions/json"))
                        reply(exchange, 200, directions(query(exchange)));
                    else
                        reply(exchange, 404, "");
                } catch (JSONException | InterruptedException e) {
                    reply(exchange, 500, "");
                }
            }
        });
        server.start();
    }

    /** Points the app's outside addresses at this server. */
    public void pointApp() {
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        Main_Activity.CounterHost = address;
        garbageCar.DataHost = address;
        function.EInvoiceHost = address;
        MapsActivity.DirectionsHost = address;
    }

    public void stop() {
        server.stop(0);
    }

    private static String invoiceDetail(Map<String, String> query, JSONArray invoices) throws JSONException {
        for (int i = 0; i < invoices.length(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoice.getString("invNum").equals(query.get("invNum"))
                    && invoice.getString("invDate").equals(query.get("invDate"))
                    && invoice.getString("randomNumber").equals(query.get("randomNumber"))
                    && invoice.getString("sellerID").equals(query.get("sellerID"))) {
                return new JSONObject().put("code", "200").put("msg", "執行成功")
                        .put("invNum", invoice.getString("invNum"))
                        .put("invDate", invoice.getString("invDate").replace("/", ""))
                        .put("sellerName", invoice.getString("sellerName"))
                        .put("sellerBan", invoice.getString("sellerID"))
                        .put("sellerAddress", invoice.getString("sellerAddress"))
                        .put("invoiceTime", invoice.getString("invoiceTime"))
                        .put("details", invoice.getJSONArray("details")).toString();
            }
        }
        return new JSONObject().put("code", "903").put("msg", "查無此發票").toString();
    }

    /** One route along a street grid: north or south to the destination's latitude, then east or west. */
    private static String directions(Map<String, String> query) throws JSONException {
        LatLng origin = latLng(query.get("origin"));
        LatLng destination = latLng(query.get("destination"));
        String points = PolyUtil.encode(Arrays.asList(origin, new LatLng(destination.latitude, origin.longitude), destination));
        JSONObject step = new JSONObject().put("polyline", new JSONObject().put("points", points));
        JSONObject leg = new JSONObject().put("steps", new JSONArray().put(step));
        // The route carries only legs and steps, with none of the overview_polyline, distance or
        // duration the Directions API also sends.
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg));
        // The status is always OK, while the Directions API can answer NOT_FOUND or ZERO_RESULTS
        // for places it cannot route between.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).toString();
    }

    private static LatLng latLng(String text) {
        String[] parts = text.split(",");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
