// Stand-in for the update server (resource server and log server) that server_config.json names.
// It serves a folder's files, honouring "Range: bytes=N-" as WebRequest resumes a download, and
// keeps each log upload (a multipart POST to <log_server_url>/<device id>) under that device id.
// Start: java stubs/host/UpdateServer.java <folder> <port>
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(.+)");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("UpdateServer: serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
                if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    exchange.sendResponseHeaders(403, -1);
                } else if (exchange.getRequestMethod().equals("POST")) {
                    upload(exchange, file);
                } else if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    download(exchange, file);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void download(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long offset = 0;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        boolean ranged = range.matches();
        if (ranged) {
            offset = Long.parseLong(range.group(1));
            if (offset > length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
        }
        long remaining = length - offset;
        exchange.sendResponseHeaders(ranged ? 206 : 200, remaining == 0 ? -1 : remaining);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    // The body's one file part is kept as <folder>/<path>/<its file name>.
    private static void upload(HttpExchange exchange, File directory) throws IOException {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        Matcher fileName = FILE_NAME.matcher(headerEnd < 0 ? "" : text.substring(0, headerEnd));
        if (!boundary.find() || !fileName.find()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        int end = text.indexOf("\r\n--" + boundary.group(1), headerEnd);
        if (end < 0) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        directory.mkdirs();
        File target = new File(directory, new File(fileName.group(1)).getName());
        Files.write(target.toPath(), text.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        exchange.sendResponseHeaders(200, -1);
    }
}
