// Stand-in for a JXTA proxy, the relay peer through which JXTA for J2ME peers reach the network:
// GET /connect, /listen?pipe=ID, /send?pipe=ID&ELEMENT=VALUE&... and /poll, each with peer=NAME.
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.util.*;

public class JxtaProxy {
    // the server's one dispatcher thread handles every request, so plain collections do
    private final Map<String, Queue<String>> queues = new HashMap<>();
    private final Set<String> listens = new HashSet<>(); // "pipe id peer name" pairs

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9700;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new JxtaProxy()::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String peer = "", pipe = "", message = "";
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8);
            if (pair.startsWith("peer=")) {
                peer = value;
            } else if (pair.startsWith("pipe=")) {
                pipe = value;
            } else {
                message += pair + "\n";
            }
        }
        String body = "";
        switch (exchange.getRequestURI().getPath()) {
            case "/connect":
                queues.put(peer, new ArrayDeque<>());
                break;
            case "/listen":
                listens.add(pipe + " " + peer);
                break;
            case "/send":
                for (String listener : queues.keySet()) {
                    if (!listener.equals(peer) && listens.contains(pipe + " " + listener)) {
                        queues.get(listener).add(message);
                    }
                }
                break;
            case "/poll":
                body = Objects.toString(queues.getOrDefault(peer, new ArrayDeque<>()).poll(), "");
                break;
        }
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }
}
