/*
 * Stand-in for the shop backend the app talks to (index.php?moudle=interface&control=app&method=…):
 * a small working server on the JDK's HTTP server, speaking the app's wire protocol (RSA-OAEP wrapped
 * DES key, DES/CBC fields, md5 sign, sessions, {"response":…} envelopes). State lives in memory,
 * loaded from stubs/server/data.json. There is no SMS service: each code is printed on System.out.
 *
 * Seeded accounts (login name = mobile):
 *   member   13800000001  password 123456  secondary password 654321  (member_id 1001)
 *   merchant 13800000002  password 123456  secondary password 654321  (member_id 1002, owns shop 1002)
 *   other shop owners 13800000003…13800000014, password 123456, secondary 654321 (1014's shop has no position)
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Server {
    public static final String DATA = "stubs/server/data.json";
    public static final String KEY = "stubs/server/private_key.pem";
    static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8};
    static final String SERVER_KEY = "";

    public final Data data;
    public final Map<String, Api> apis = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    private final PrivateKey key;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    private Server(int port, String dataPath) throws IOException {
        data = new Data(dataPath);
        try {
            String pem = new String(Files.readAllBytes(Paths.get(KEY)), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
            key = KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        } catch (Exception e) {
            throw new IOException("private key: " + e, e);
        }
        GoodsApi.images(data);
        UserApi.register(apis);
        GoodsApi.register(apis);
        OrderApi.register(apis);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static Server start(int port) throws IOException {
        return start(port, DATA);
    }

    public static Server start(int port, String dataPath) throws IOException {
        Server s = new Server(port, dataPath);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        start(port, args.length > 1 ? args[1] : DATA);
        System.out.println("shop server on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if ("interface".equals(q.get("moudle")) && "app".equals(q.get("control"))) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(ex, 200, "application/json; charset=utf-8", app(q.getOrDefault("method", ""), body).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("interface".equals(q.get("moudle")) && "avatar".equals(q.get("control"))) {
                Map<String, Object> m = data.find("members", "member_id", q.getOrDefault("member_id", ""));
                String p = Data.s(m, "avatar");
                byte[] b = data.file(p.isEmpty() ? data.image("avatar_default", 0xb0b8c0) : p);
                reply(ex, 200, type(b), b);
                return;
            }
            byte[] b = path.startsWith("/upload/") ? data.file(path.substring(1)) : null;
            if (b != null) {
                reply(ex, 200, type(b), b);
                return;
            }
            if (!WebPages.handle(this, ex)) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String type(byte[] b) {
        return b.length > 1 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
    }

    /** One `method=` call: decrypt, check sign and session, run the Api, wrap the envelope. */
    String app(String method, String body) {
        Map<String, String> f = query(body);
        try {
            String dk = f.remove("des_key");
            if (dk != null) {
                String k = rsaDecrypt(dk).substring(0, 8);
                for (Map.Entry<String, String> e : f.entrySet()) e.setValue(desDecrypt(e.getValue(), k));
            }
        } catch (Exception e) {
            return fail(0, "解密失败");
        }
        String sign = f.remove("sign");
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(f).entrySet()) {
            if (joined.length() > 0) joined.append('&');
            joined.append(e.getKey()).append('=').append(e.getValue());
        }
        if (!md5(joined + SERVER_KEY).equals(sign)) return fail(0, "签名错误");
        if (method.equals("get_session_id")) {
            Session s = new Session(new BigInteger(128, random).toString(16));
            sessions.put(s.id, s);
            return ok(s.id);
        }
        Session s = sessions.get(f.getOrDefault("session_id", ""));
        if (s == null) return "{\"response\":-2,\"message\":\"未初始化会话\"}";
        Api api = apis.get(method);
        if (api == null) return fail(0, "未知接口：" + method);
        try {
            return ok(api.call(new Req(this, method, f, s)));
        } catch (Fail e) {
            return fail(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail(0, "服务器错误");
        }
    }

    /** The body for a success envelope; every '-' is escaped so that no "-3" ever appears (API.md 1.4). */
    public static String ok(Object result) {
        return Json.write(Data.map("response", "1", "result", result)).replace("-", "\\u002d");
    }

    public static String fail(int code, String message) {
        return Json.write(Data.map("response", String.valueOf(code), "message", message)).replace("-", "\\u002d");
    }

    public Session session(String id) {
        return sessions.get(id);
    }

    /** RSA-OAEP(SHA-1, MGF1) decryption of a base64 value with the server's private key. */
    public String rsaDecrypt(String b64) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "SunJCE");
        c.init(Cipher.DECRYPT_MODE, key);
        return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    /** DES/CBC/PKCS5Padding decryption (IV 1…8) of a base64 value. */
    public static String desDecrypt(String b64, String k) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding", "SunJCE");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "DES"), new IvParameterSpec(IV));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    public static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5", "SUN").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, h));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses "k=v&k=v" (URL-decoded; keys such as search[status] stay literal names). */
    public static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            String k = e < 0 ? p : p.substring(0, e);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
