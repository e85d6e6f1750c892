// Stand-in for the outside status web service, not the real one, on loopback port -Dservice.port
// (8080). Low ports, unresolved hosts and private, link-local, any-local or multicast addresses are
// refused unpinged; loopback is allowed so that servers on this machine can be checked.
package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public final class StatusService {
    public static void main(String[] args) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("service.port", 8080)), 0);
        http.createContext("/api/tools/minecraft-status", exchange -> {
            JsonObject json = check(exchange.getRequestURI().getQuery().replace("adresse=", ""));
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(json.toString().getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        http.start();
    }

    private static JsonObject check(String address) {
        JsonObject json = new JsonObject();
        String[] parts = (address + ":25565").split(":");
        InetAddress ip;
        try {
            ip = InetAddress.getByName(parts[0]);
        } catch (UnknownHostException e) {
            ip = null;
        }
        String reason = Integer.parseInt(parts[1]) < 1024 ? "port" : ip == null ? "dns"
                : ip.isSiteLocalAddress() || ip.isLinkLocalAddress() || ip.isAnyLocalAddress() || ip.isMulticastAddress()
                ? "blocked" : null;
        json.addProperty("ok", reason == null);
        json.addProperty("reason", reason);
        json.addProperty("online", false);
        if (reason == null) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, Integer.parseInt(parts[1])), 3000);
                socket.setSoTimeout(3000);
                socket.getOutputStream().write(new byte[] {(byte) 0xFE, 1});
                InputStream in = socket.getInputStream();
                in.skipNBytes(3);
                // Marker, protocol, version, MOTD, players, max.
                String[] fields = new String(in.readAllBytes(), StandardCharsets.UTF_16BE).split("\0");
                json.addProperty("version", fields[2]);
                json.addProperty("motdText", fields[3].replaceAll("\u00a7.", ""));
                json.addProperty("players", Integer.parseInt(fields[4]));
                json.addProperty("max", Integer.parseInt(fields[5]));
                json.addProperty("online", true);
            } catch (Exception notAServer) {
            }
        }
        return json;
    }
}
