package im.xinda.youdu.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server's package download host: a plain HTTP listener on this machine (a free
 * port at the address the app's server setting names) that serves the upgrade packages the
 * StandInServer publishes, with their length so that a download can report its progress.
 */
final class StandInPackageHost {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer http;

    /** Serves body under name and returns its address; the listener starts with the first file. */
    synchronized String publish(String host, String name, byte[] body) throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(host, 0), 0);
            http.createContext("/packages/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(file);
                    }
                }
                exchange.close();
            });
            http.start();
        }
        files.put(name, body);
        return "http://" + host + ":" + http.getAddress().getPort() + "/packages/" + name;
    }

    /** The file is no longer served; its address answers 404. */
    void withdraw(String name) {
        files.remove(name);
    }
}
