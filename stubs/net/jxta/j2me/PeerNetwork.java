// Stand-in for the JXTA for J2ME client library's PeerNetwork: only what DDJFinder calls, each
// call one GET request to the proxy at the URL given to connect (stubs/JxtaProxy.java).
package net.jxta.j2me;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;

public class PeerNetwork {
    private final String peerName;
    private String proxyURL;

    private PeerNetwork(String peerName) {
        this.peerName = peerName;
    }

    public static PeerNetwork createInstance(String peerName) {
        return new PeerNetwork(peerName);
    }

    public void connect(String url, byte[] state) throws IOException {
        proxyURL = url;
        request("connect", "");
    }

    public void listen(String pipeName, String pipeId, String pipeType) throws IOException {
        request("listen", "&pipe=" + URLEncoder.encode(pipeId, UTF_8));
    }

    /**
     * The timeout is ignored here: this stub asks the proxy once and returns at once. The
     * library's poll instead waits up to the given milliseconds for a message.
     */
    public Message poll(int timeout) throws IOException {
        String body = request("poll", "");
        if (body.isEmpty()) {
            return null;
        }
        String[] lines = body.split("\n");
        Element[] elements = new Element[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] pair = lines[i].split("=", 2);
            elements[i] = new Element(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8).getBytes(), null, null);
        }
        return new Message(elements);
    }

    public void send(String pipeName, String pipeId, String pipeType, Message message) throws IOException {
        String query = "&pipe=" + URLEncoder.encode(pipeId, UTF_8);
        for (int i = 0; i < message.getElementCount(); i++) {
            Element e = message.getElement(i);
            query += "&" + URLEncoder.encode(e.getName(), UTF_8) + "=" + URLEncoder.encode(new String(e.getData()), UTF_8);
        }
        request("send", query);
    }

    private String request(String action, String query) throws IOException {
        URL url = new URL(proxyURL + "/" + action + "?peer=" + URLEncoder.encode(peerName, UTF_8) + query);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes());
        }
    }
}
