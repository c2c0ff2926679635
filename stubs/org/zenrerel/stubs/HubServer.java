/*
 * Stand-in for the vendor's hub server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the app's update check and records its registrations. The app keeps its own URLs
 * and reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Usage: HubServer PORT LATEST_VERSION
 *   GET /sema/update?version=V  302 with the Location of the latest build when V is older, else 200
 *   GET /sema/register?...      prints the decoded sema_* parameters as one line, 200
 *   anything else               404
 */
package org.zenrerel.stubs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HubServer {

    private final String latest;
    private final HttpServer server;

    public HubServer(int port, String latest) throws IOException {
        this.latest = latest;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 404;
        if (path.equals("/sema/update")) {
            status = 200;
            String version = parameter(query, "version");
            if (version != null && compareVersions(version, latest) < 0) {
                exchange.getResponseHeaders().set("Location", "http://hub.vendor.example/sema/download/" + latest);
                status = 302;
            }
        } else if (path.equals("/sema/register")) {
            StringBuilder line = new StringBuilder("register");
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("sema_")) {
                    int eq = pair.indexOf('=');
                    line.append('\t').append(pair, 0, eq < 0 ? pair.length() : eq).append('=')
                        .append(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            System.out.println(line);
            System.out.flush();
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String parameter(String query, String name) throws UnsupportedEncodingException {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return decode(pair.substring(name.length() + 1));
            }
        }
        return null;
    }

    /** Form decoding, as a web server does it: '+' is a space, %XX a UTF-8 byte. */
    private static String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    /** Dotted numbers compared as numbers, a missing part as 0: 1.10 is above 1.9, 1.0 equals 1. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0;
            long q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        HubServer hub = new HubServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("hub stand-in on 127.0.0.1:" + hub.port() + ", latest version " + args[1]);
    }
}
