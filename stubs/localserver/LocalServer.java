// Stand-in for the servers the app talks to (the Welvilio config and upload server, the Ixnodor clock,
// data and user-info server, the Sensors Analytics receiver and the face-verification API), on
// 127.0.0.1. It keeps and prints every request it receives (gzip bodies unpacked) and answers from what
// it is sent and its own settings. Run it with `main [port]`, or start it in-process with start(0).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class LocalServer {

    /** One request as received: method, path with query, headers of note and the (unpacked) body. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String contentType;
        public final boolean gzip;
        public final byte[] body;

        Request(String method, String path, String query, String contentType, boolean gzip, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.gzip = gzip;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (gzip ? " (gzip)" : "") + " " + text();
        }
    }

    private final HttpServer server;
    private final List<Request> received = new ArrayList<>();
    private volatile boolean quiet;

    private LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static LocalServer start(int port) throws IOException {
        LocalServer s = new LocalServer(port);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("local server on " + s.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    /** The requests received so far whose path starts with the prefix. */
    public synchronized List<Request> received(String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : received) {
            if (r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Waits until a request whose path starts with the prefix and whose body holds the text arrives. */
    public Request await(String pathPrefix, String bodyContains, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Request r : received(pathPrefix)) {
                if (bodyContains == null || r.text().contains(bodyContains)) {
                    return r;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        boolean gzip = (encoding != null && encoding.contains("gzip"))
                || (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b);
        byte[] body = gzip ? readAll(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw;
        if (ex.getRequestURI().getPath().startsWith("/sa")) {
            body = sensorsEvents(body);
        }
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Content-Type"), gzip, body);
        synchronized (this) {
            received.add(r);
        }
        if (!quiet) {
            System.out.println("[local server] received " + r);
        }
        int status = 200;
        String answer;
        String path = r.path;
        if (path.startsWith("/faceid/")) {
            String[] reply = faceApi(r);
            status = Integer.parseInt(reply[0]);
            answer = reply[1];
        } else if (path.startsWith("/sa")) {
            answer = "";
        } else if (path.startsWith("/welvilio/") || path.equals("/config")) {
            answer = welvilio(r);
        } else if (path.startsWith("/ixnodor/") || path.startsWith("/server_clock")) {
            answer = ixnodor(r);
        } else {
            status = 404;
            answer = "{\"error\":\"not found\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- Welvilio: config and upload ----

    /**
     * The config: upload and tcping URLs back at this server, every switch of the agent's config
     * keys on (setting localserver.welvilioOff: comma-separated keys to turn off). Uploads are kept
     * and printed like every request, and answered {"code":0}.
     */
    private String welvilio(Request r) {
        if (r.path.equals("/config") || r.path.equals("/welvilio/config")) {
            StringBuilder config = new StringBuilder("{\"uploadUrl\":\"" + baseUrl() + "/welvilio/upload\",\"tcpingUrl\":\""
                    + baseUrl() + "/welvilio/tcping\"");
            String off = "," + System.getProperty("localserver.welvilioOff", "") + ",";
            for (String key : new String[]{"configResponseNet", "configResponseCrash", "configResponseWebView",
                    "configResponseAppStartUp", "configResponseANR", "configResponseLagMultipleInteract",
                    "configResponseActivity", "configResponseActionActivity", "configResponseSession",
                    "configResponseDefinedCrash"}) {
                config.append(",\"").append(key).append("\":").append(!off.contains("," + key + ","));
            }
            return config.append("}").toString();
        }
        return "{\"code\":0}";
    }

    // ---- Ixnodor: server clock, data upload, user info ----

    private String ixnodor(Request r) {
        if (r.path.startsWith("/server_clock") || r.path.endsWith("/server_clock")) {
            return String.valueOf(System.currentTimeMillis());
        }
        return "{\"code\":0}";
    }

    // ---- Face verification API: refuses any key it does not hold (setting localserver.faceApiKeys) ----

    private String[] faceApi(Request r) {
        String sign = multipartField(r, "sign");
        String key = null;
        if (sign != null) {
            try {
                byte[] decoded = Base64.getDecoder().decode(sign.trim());
                if (decoded.length > 20) {
                    String raw = new String(decoded, 20, decoded.length - 20, StandardCharsets.UTF_8);
                    for (String part : raw.split("&")) {
                        if (part.startsWith("a=")) {
                            key = part.substring(2);
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64: no key
            }
        }
        String keys = System.getProperty("localserver.faceApiKeys", "");
        boolean known = key != null && !key.isEmpty() && ("," + keys + ",").contains("," + key + ",");
        if (!known) {
            return new String[]{"401", "{\"request_id\":\"" + System.currentTimeMillis()
                    + "\",\"time_used\":0,\"error_message\":\"AUTHENTICATION_ERROR\"}"};
        }
        return new String[]{"400", "{\"request_id\":\"" + System.currentTimeMillis()
                + "\",\"time_used\":0,\"error_message\":\"MISSING_ARGUMENTS: meglive_data\"}"};
    }

    // ---- Sensors Analytics: the form field data_list holds the events as gzip in Base64 ----

    private static byte[] sensorsEvents(byte[] form) throws IOException {
        Request asForm = new Request("POST", "/sa", null, null, false, form);
        String dataList = multipartField(asForm, "data_list");
        if (dataList == null) {
            return form;
        }
        byte[] packed = Base64.getDecoder().decode(java.net.URLDecoder.decode(dataList, "UTF-8"));
        return "1".equals(multipartField(asForm, "gzip"))
                ? readAll(new GZIPInputStream(new ByteArrayInputStream(packed))) : packed;
    }

    /** The value of a form field in a multipart or urlencoded body, or null. */
    static String multipartField(Request r, String name) {
        String text = r.text();
        String marker = "name=\"" + name + "\"";
        int i = text.indexOf(marker);
        if (i >= 0) {
            int start = text.indexOf("\r\n\r\n", i);
            if (start < 0) {
                return null;
            }
            start += 4;
            int end = text.indexOf("\r\n--", start);
            return end < 0 ? text.substring(start) : text.substring(start, end);
        }
        for (String pair : text.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
