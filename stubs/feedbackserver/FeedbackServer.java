/*
 * Stand-in for the app's feedback server (the maker's issue tracker, which cannot be had here). It
 * runs on this machine and takes what MyApp.uploadImagesThenSubmit sends: POST /upload stores a
 * picture and answers its stored path; POST /issue stores the JSON and answers its key.
 * Run it with `java feedbackserver.FeedbackServer PORT DIR` and point the setting
 * wifiplay.feedbackServer at http://127.0.0.1:PORT.
 */
package feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class FeedbackServer {
    private final HttpServer server;
    private final File dir;
    private final AtomicInteger count = new AtomicInteger();

    /** Listens on the loopback address; port 0 picks a free port. Received files go to dir. */
    public FeedbackServer(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", exchange -> answer(exchange, store(exchange, ".jpeg").getPath()));
        server.createContext("/issue", exchange -> answer(exchange, "YOPARTY-" + store(exchange, ".json").getName()));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored pictures and issues, in the order they came. */
    public File[] received() {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        return files;
    }

    public void stop() {
        server.stop(0);
    }

    private File store(HttpExchange exchange, String suffix) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new IOException("POST only");
        }
        File file = new File(dir, String.format("%04d%s", count.incrementAndGet(), suffix));
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedbackServer server = new FeedbackServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("feedback server at " + server.url() + ", storing in " + args[1]);
    }
}
