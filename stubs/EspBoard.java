// Stand-in for the ESP board, a device: on loopback, GET /?pin=<pin>ED switches that pin and the
// reply is its new state. Run: java stubs/EspBoard.java PORT (0 takes a free port).
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class EspBoard {
    public static void main(String[] args) throws Exception {
        Map<String, Boolean> pins = new HashMap<>();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String reply = "No pin in request";
            if (query.matches("pin=.+ED")) {
                String pin = query.substring(4, query.length() - 2);
                pins.put(pin, !pins.getOrDefault(pin, false));
                reply = "Pin " + pin + " is " + (pins.get(pin) ? "ON" : "OFF");
            }
            byte[] body = (reply + "\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("ESP board stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}
