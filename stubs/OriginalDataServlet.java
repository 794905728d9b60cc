/*
 * Stand-in for the data system's original-data servlet (GetOriginalDataServlet), which can't be
 * had here. It serves GET /servlet/GetOriginalDataServlet on 127.0.0.1 from a data file of one
 * packet a line, "deviceID,<second field>,<timestamp in ms>,<packet data as hex>", and answers the
 * query that GetADCP.buildQuery builds: the lines of deviceID, oldest first; with
 * lastNumberOfPackets=N the N newest of them; with startTimestampSeconds=S&numHoursOffset=H those
 * whose timestamp lies in [S, S+H hours). Only convertTo=hex is served; isi is ignored.
 *
 * Run with no build step: java stubs/OriginalDataServlet.java <port> <data file>
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OriginalDataServlet {

    public static void main(String[] args) throws IOException {
        Path dataFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/servlet/GetOriginalDataServlet", exchange -> {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
            if (!"hex".equals(params.get("convertTo"))) {
                reply(exchange, 400, "Only convertTo=hex is served\n");
            } else {
                reply(exchange, 200, answer(params, Files.readAllLines(dataFile)));
            }
        });
        server.start();
        System.out.println("Serving " + dataFile + " on http://127.0.0.1:" + args[0] + "/servlet/GetOriginalDataServlet");
    }

    /** The lines of the data file that the query asks for, oldest first. */
    static String answer(Map<String, String> params, List<String> lines) {
        long deviceID = Long.parseLong(params.get("deviceID"));
        List<String> found = new ArrayList<>();
        for (String line : lines) {
            String[] fields = line.split(",");
            if (fields.length == 4 && Long.parseLong(fields[0]) == deviceID) {
                found.add(line);
            }
        }
        found.sort(Comparator.comparingLong(OriginalDataServlet::timestamp));
        if (params.containsKey("lastNumberOfPackets")) {
            int count = Integer.parseInt(params.get("lastNumberOfPackets"));
            found = found.subList(Math.max(0, found.size() - count), found.size());
        } else if (params.containsKey("startTimestampSeconds")) {
            long start = Long.parseLong(params.get("startTimestampSeconds")) * 1000L;
            long end = start + Long.parseLong(params.get("numHoursOffset")) * 3600000L;
            found.removeIf(line -> timestamp(line) < start || timestamp(line) >= end);
        }
        StringBuilder body = new StringBuilder();
        for (String line : found) {
            body.append(line).append('\n');
        }
        return body.toString();
    }

    static long timestamp(String line) {
        return Long.parseLong(line.split(",")[2]);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
