/*
 * Stand-in: a small static stand-in for the app's content server (R.string.url). It serves the
 * files under a root folder on 127.0.0.1, packs a folder whose name ends in ".zip" into a zip
 * when asked for it (same bytes every time), answers 404 for anything else, and honours
 * "Range: bytes=N-" because IssueDownloader resumes downloads with it.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentServer {
    public static final int PORT = 18765;
    private static ContentServer running;

    private final File root;
    private final int port;

    private ContentServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    /**
     * Starts the server once per class loader. If the port is already taken (by an instance from
     * another class loader, e.g. Robolectric's), the returned instance only reports the port.
     */
    public static synchronized ContentServer start(File root, int port) {
        if (running != null)
            return running;
        ContentServer cs = new ContentServer(root, port);
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", cs::handle);
            server.setExecutor(Executors.newCachedThreadPool()); // requests side by side
            server.start();
        } catch (BindException e) {
            // already served by an earlier instance
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = cs;
        return cs;
    }

    public int getPort() {
        return port;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = read(ex.getRequestURI().getPath());
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-"))
                from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from > 0 && from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (from > 0)
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            int length = body.length - from;
            ex.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, length);
            }
        } finally {
            ex.close();
        }
    }

    /** The bytes for a request path, or null for 404. */
    private byte[] read(String path) throws IOException {
        File base = root.getCanonicalFile();
        File f = new File(base, path).getCanonicalFile();
        if (!f.toPath().startsWith(base.toPath()))
            return null;
        if (f.isFile())
            return Files.readAllBytes(f.toPath());
        if (!f.isDirectory() || !f.getName().endsWith(".zip"))
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            pack(zip, f, "");
        }
        return bytes.toByteArray();
    }

    /** Adds a folder's contents sorted by name, each folder as an entry before its contents. */
    private static void pack(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + f.getName() + (f.isDirectory() ? "/" : "");
            ZipEntry entry = new ZipEntry(name);
            entry.setTimeLocal(LocalDateTime.of(2026, 1, 1, 0, 0)); // fixed: same bytes each time
            zip.putNextEntry(entry);
            if (f.isFile())
                zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
            if (f.isDirectory())
                pack(zip, f, name);
        }
    }
}
