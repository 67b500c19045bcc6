// Stand-in for the band's SHOUTcast stream server and its file host, which cannot be had here.
// It serves, on this machine:
//   /song.wav  the file beside this source (the track to download),
//   /stream    a live stream that repeats that file until the listener leaves,
//   /7.html    the listener statistics of /stream in SHOUTcast's 7.html form:
//              current listeners, status, peak, max, unique listeners, bitrate, song title.
// Run: java stubs/StreamServer.java [port]   (port 8765 is what the placeholder tracks name)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;
    static final String SONG_TITLE = "Song";

    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        byte[] song = Files.readAllBytes(Path.of(System.getProperty("stubs.dir", "stubs"), "song.wav"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.wav", exchange -> send(exchange, "audio/wav", song));
        server.createContext("/7.html", exchange -> {
            // The status field is always 1 here, while a SHOUTcast server reports 0 when no source
            // feeds the stream.
            String body = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE_KBPS + "," + SONG_TITLE;
            send(exchange, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
        });
        server.createContext("/stream", StreamServer::stream);
        server.start();
        System.out.println("serving on http://127.0.0.1:" + port + "/");
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Counts the listener while it stays, then lets it go. */
    static void stream(HttpExchange exchange) throws IOException {
        // Every listener is served however many are connected, and MAX_LISTENERS is only reported,
        // while a SHOUTcast server turns listeners away past its maximum.
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        byte[] song = Files.readAllBytes(Path.of(System.getProperty("stubs.dir", "stubs"), "song.wav"));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Live Radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(song);
                out.flush();
                Thread.sleep(1000L * song.length / (BITRATE_KBPS * 125));
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
        }
    }
}
