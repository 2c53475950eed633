// A stand-in for the user center, a sign-in service that can't be had here: it answers the
// library's RPC CommonAccount.checkMobileApp and takes its multipart upload, on 127.0.0.1 only.
// Start: java stubs/UserCenterStub.java PORT SIGNKEY PKG...  (the PKGs get status 1, others 0)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserCenterStub {

    public static void main(String[] args) throws Exception {
        String key = args[1];
        List<String> known = Arrays.asList(args).subList(2, args.length);
        MessageDigest md5 = MessageDigest.getInstance("MD5"); // the server's one thread uses it
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            Map<String, String> form = new TreeMap<>();
            for (String pair : body(ex).split("&")) {
                String[] nv = pair.split("=", 2);
                form.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
            }
            String sig = form.remove("sig");
            StringBuilder signed = new StringBuilder();
            form.forEach((n, v) -> signed.append(n).append('=').append(v));
            String pkgs = form.getOrDefault("authPkgs", "");
            byte[] digest = md5.digest((signed + key).getBytes(StandardCharsets.UTF_8));
            if (!String.format("%032x", new BigInteger(1, digest)).equals(sig)) {
                answer(ex, "{\"errno\":5001,\"errmsg\":\"wrong sig\"}");
            } else if (!"CommonAccount.checkMobileApp".equals(form.get("method"))) {
                answer(ex, "{\"errno\":5002,\"errmsg\":\"unknown method\"}");
            } else if (pkgs.isEmpty()) {
                answer(ex, "{\"errno\":5003,\"errmsg\":\"empty authPkgs\"}");
            } else {
                StringBuilder data = new StringBuilder();
                for (String pkg : pkgs.split(",")) {
                    data.append(data.length() == 0 ? "" : ",").append(q(pkg)).append(":{\"pkg\":").append(q(pkg))
                            .append(",\"status\":").append(known.contains(pkg) ? 1 : 0).append('}');
                }
                answer(ex, "{\"errno\":0,\"errmsg\":\"\",\"data\":{" + data + "}}");
            }
        });
        server.createContext("/upload", ex -> {
            // The body read as ISO-8859-1 keeps one char per byte.
            String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
            String part = body(ex).split(boundary)[1];
            int start = part.indexOf("\r\n\r\n") + 4;
            String head = part.substring(0, start);
            int size = part.length() - start - 2;
            String name = head.split("name=\"")[1].split("\"")[0];
            String file = head.split("filename=\"")[1].split("\"")[0];
            String query = ex.getRequestURI().getRawQuery();
            ex.getResponseHeaders().add("Set-Cookie", "upload=" + name + "." + size + "; Path=/");
            answer(ex, "{\"errno\":0,\"data\":{\"name\":" + q(name) + ",\"filename\":" + q(file)
                    + ",\"size\":" + size + ",\"query\":" + q(query == null ? "" : query) + "}}");
        });
        server.start();
        System.out.println("user-center stand-in on http://127.0.0.1:" + args[0]);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    static void answer(HttpExchange ex, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
