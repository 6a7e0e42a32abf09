/*
 * Replacement of the app's servers, which can't be had here: one small server on 127.0.0.1 that
 * speaks the protocol the app's own code speaks, with its state in memory. HTTP on port 80 serves
 * static.example; HTTPS on 443 (its own certificate, target/replacement.p12) serves booking.example,
 * accounts.example, booking-api.example and tickets.example, told apart by the Host header; UDP 123
 * answers SNTP from this machine's clock. The payment gateway is a billing service: a stand-in that
 * answers unpaid unless the tests set it to paid.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {
    public static final String KEYSTORE = "target/replacement.p12";
    public static final char[] PASSWORD = "replacement".toCharArray();
    private static ReplacementServer running;

    /** How far the replacement's own clock is ahead of this machine's, in milliseconds. */
    public volatile long clockOffset;
    public final Rail rail = new Rail();
    public final Agents agents = new Agents(rail);
    /** Crash reports received, each the posted form. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final DatagramSocket ntp;

    /** The replacement's own time, in milliseconds. */
    static long now() {
        return System.currentTimeMillis() + (running == null ? 0 : running.clockOffset);
    }

    /** Starts the replacement once for this JVM and gives it. */
    public static synchronized ReplacementServer start() throws Exception {
        if (running == null) {
            running = new ReplacementServer();
        }
        return running;
    }

    private ReplacementServer() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
        ntp = new DatagramSocket(123, loopback);
        Thread sntp = new Thread(this::serveNtp, "replacement-sntp");
        sntp.setDaemon(true);
        sntp.start();
    }

    /**
     * The JDK's TLS server is set up with Conscrypt, which a test host may put first, taken out
     * of the providers for that moment.
     */
    private static SSLContext sslContext() throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        Provider[] providers = Security.getProviders();
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, Arrays.asList(providers).indexOf(conscrypt) + 1);
            }
        }
    }

    private void serveNtp() {
        byte[] buffer = new byte[48];
        while (!ntp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                ntp.receive(request);
                long received = now();
                // The reply fills only the first byte, stratum 1 and the three timestamps, and
                // always answers as version 3; root delay, root dispersion, reference identifier
                // and reference timestamp stay zero. A standard SNTP server instead copies the
                // version number (3 or 4) from the request, and at stratum 1 it sets a reference
                // identifier and the time its clock was last set. Receive and transmit times here
                // both come from now(), so they include clockOffset on top of this machine's
                // clock.
                byte[] reply = new byte[48];
                reply[0] = 0x1C; // no leap warning, version 3, server mode
                reply[1] = 1;
                System.arraycopy(buffer, 40, reply, 24, 8); // the client's transmit time as originate
                writeNtpTime(reply, 32, received);
                writeNtpTime(reply, 40, now());
                ntp.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
            } catch (IOException e) {
                // a bad packet is dropped
            }
        }
    }

    static void writeNtpTime(byte[] b, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (seconds >> (24 - 8 * i));
            b[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            Reply reply = route(host, path, params);
            if (reply.location != null) {
                exchange.getResponseHeaders().add("Location", reply.location);
            }
            exchange.getResponseHeaders().add("Content-Type", reply.type);
            exchange.getResponseHeaders().add("Connection", "close");
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Reply route(String host, String path, Map<String, String> p) throws IOException {
        switch (host) {
            case "static.example":
                return staticFile(path);
            case "accounts.example":
                return Reply.xml(rail.users.changePassword(p));
            case "booking-api.example":
                return Reply.json(rail.pdf(p));
            case "tickets.example":
                return agents.handle(path, p);
            case "booking.example":
                if (path.startsWith("/rail/")) {
                    return Reply.xml(rail.handle(path.substring(6), p));
                } else if (path.startsWith("/user/")) {
                    return Reply.xml(rail.users.handle(path.substring(6), p));
                } else if (path.equals("/payment/transactions")) {
                    return Reply.xml(rail.transactions(p));
                } else if (path.equals("/payment/pay")) {
                    return Reply.redirect(rail.pay(p));
                } else if (path.startsWith("/static/")) {
                    // The app's own pages where it bundles one (FAQ, about), else a page of its name.
                    Reply page = staticFile("/pages/" + path.substring(8));
                    return page.status == 200 ? page : new Reply(200, "text/html; charset=utf-8", ("<html><body><h1>"
                            + path.substring(8).replace(".html", "") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/crash_report")) {
                    synchronized (reports) {
                        reports.add(p);
                    }
                    return new Reply(200, "text/plain", new byte[0]);
                }
                break;
        }
        return new Reply(404, "text/plain", new byte[0]);
    }

    /** The static server's files are the app's own bundled ones; coach pictures sit beside the schemes. */
    private static Reply staticFile(String path) throws IOException {
        Path assets = Paths.get("src/main/assets");
        Path file = path.startsWith("/schemes/") && path.endsWith(".png")
                ? assets.resolve("cars").resolve(path.substring(9))
                : assets.resolve(path.substring(1));
        if (!file.normalize().startsWith(assets) || !Files.isRegularFile(file)) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/json";
        return new Reply(200, type, Files.readAllBytes(file));
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String body) {
            return new Reply(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply redirect(String location) {
            Reply reply = new Reply(302, "text/html", new byte[0]);
            reply.location = location;
            return reply;
        }
    }
}
