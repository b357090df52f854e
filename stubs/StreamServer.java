// Stand-in for a Shoutcast-style live stream server, which can't be had here; not part of the app.
// Run: java stubs/StreamServer.java PORT DIR [BITRATE_KBPS [MAX_LISTENERS]]
// (defaults 128 and 32). Listens on loopback only.
//   GET /name    a file from DIR
//   GET /stream  the live stream: DIR's audio files in a loop, sent at about the bitrate
//   GET /7.html  status: current,status,peak,max,unique,bitrate,title
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
    static final Map<String, String> TYPES = Map.of("ogg", "audio/ogg", "mp3", "audio/mpeg",
            "wav", "audio/wav", "m3u", "audio/x-mpegurl", "pls", "audio/x-scpls", "html", "text/html");
    static File dir;
    static int bitrate, maxListeners, current, peak;
    static final Map<String, Integer> listeners = new HashMap<>(); // address -> open streams
    // The source: the chunk on air, its sequence number and the file it comes from.
    static byte[] chunk;
    static long seq;
    static String title = "", type = "audio/mpeg";

    public static void main(String[] args) throws IOException {
        dir = new File(args[1]);
        bitrate = args.length > 2 ? Integer.parseInt(args[2]) : 128;
        maxListeners = args.length > 3 ? Integer.parseInt(args[3]) : 32;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StreamServer::serveFile);
        server.createContext("/stream", StreamServer::serveStream);
        server.createContext("/7.html", StreamServer::serveStatus);
        Thread source = new Thread(StreamServer::broadcast, "source");
        source.setDaemon(true);
        source.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        server.start();
        System.out.println("StreamServer on http://localhost:" + args[0] + "/ serving " + dir);
    }

    static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    static File[] sources() {
        File[] files = dir.listFiles(f -> f.isFile() && Set.of("ogg", "mp3", "wav").contains(extension(f.getName())));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** Plays the audio files in a loop, one chunk a tenth of a second, whether anyone listens or not. */
    static void broadcast() {
        byte[] buffer = new byte[Math.max(1, bitrate * 1000 / 8 / 10)];
        try {
            while (true) {
                File[] files = sources();
                if (files.length == 0) {
                    synchronized (StreamServer.class) { title = ""; }
                    Thread.sleep(1000);
                }
                for (File f : files) {
                    synchronized (StreamServer.class) {
                        title = f.getName().substring(0, f.getName().lastIndexOf('.'));
                        type = TYPES.get(extension(f.getName()));
                    }
                    try (InputStream in = new FileInputStream(f)) {
                        // Chunks are sized from the configured bitrate rather than the file's own,
                        // so a file encoded at another bitrate plays faster or slower than real
                        // time, unlike a live source that is relayed as it arrives.
                        for (int n; (n = in.readNBytes(buffer, 0, buffer.length)) > 0; Thread.sleep(100)) {
                            synchronized (StreamServer.class) {
                                chunk = Arrays.copyOf(buffer, n);
                                seq++;
                                StreamServer.class.notifyAll();
                            }
                        }
                    } catch (IOException e) {
                        System.err.println("skipping " + f + ": " + e);
                    }
                }
            }
        } catch (InterruptedException e) {
            // the JVM is going down
        }
    }

    static void serveStream(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        long seen = -1;
        synchronized (StreamServer.class) {
            if (sources().length > 0 && current < maxListeners) {
                peak = Math.max(peak, ++current);
                listeners.merge(address, 1, Integer::sum);
                ex.getResponseHeaders().set("Content-Type", type);
                seen = seq;
            }
        }
        if (seen < 0) {
            send(ex, 503, "text/plain", "no source or server full");
            return;
        }
        try (OutputStream out = ex.getResponseBody()) {
            // This stub ignores an Icy-MetaData request header and never puts title metadata into
            // the audio, unlike Shoutcast, which answers such a request with an icy-metaint header
            // and inline titles at that interval; here the title is shown only by /7.html.
            ex.sendResponseHeaders(200, 0);
            while (true) {
                byte[] data;
                synchronized (StreamServer.class) {
                    while (seq == seen) StreamServer.class.wait();
                    data = chunk;
                    seen = seq;
                }
                out.write(data);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (StreamServer.class) {
                current--;
                listeners.computeIfPresent(address, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    static void serveStatus(HttpExchange ex) throws IOException {
        String line;
        synchronized (StreamServer.class) {
            line = current + "," + (sources().length > 0 ? 1 : 0) + "," + peak + "," + maxListeners + ","
                    + listeners.size() + "," + bitrate + "," + title;
        }
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    static void serveFile(HttpExchange ex) throws IOException {
        File f = new File(dir, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension(f.getName()), "application/octet-stream"));
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
