// Stand-in for the maker's HTTPS services that the app calls (update site, upgrade server and its app
// packages, smart-home device list, feedback); those services cannot be reached from here. One loopback HTTPS server
// (127.0.0.1:443) answers from maker.json beside this file and from the request. Its key, made by the
// build with keytool for those host names, is also the runs' trust store (javax.net.ssl.trustStore and
// trustStorePassword, set in surefire's argLine). Runs reach it through the JVM hosts file.
package standin.maker;

import static standin.sources.SourcesServer.form;
import static standin.sources.SourcesServer.o;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public final class MakerServer {
    /**
     * The smart-home sessions that speakers issued at binding (token -> the session's JSON: uid,
     * did, token, session), kept in the system properties: each test sandbox loads this class
     * afresh, and the one server of the JVM must see the sessions of any of them.
     */
    public static final Map<String, String> SESSIONS = (Map<String, String>) System.getProperties().computeIfAbsent("standin.maker.sessions", k -> new ConcurrentHashMap<String, String>());
    private static final String[] FEEDBACK_FIELDS = {"version", "content", "contact", "app_version", "app_type", "mobile_device", "sound_device"};
    private static HttpsServer server;
    private static JSONObject data;

    /** Starts the server once per JVM; a BindException means one serves already. The data path may be set by the property maker.data. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            key.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", MakerServer::handle);
        s.start();
        server = s;
    }

    private static synchronized JSONObject data() {
        if (data == null) {
            try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("maker.data", "stubs/standin/maker/maker.json")), StandardCharsets.UTF_8)) {
                data = (JSONObject) JSONValue.parse(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }

    private static void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), type = "application/json; charset=utf-8";
        Object answer = null;
        int status = 200;
        switch (host + x.getRequestURI().getPath().replaceFirst("^/upgrade/apk/.*", "/upgrade/apk")) {
            case "updates.example/upgrade/cp_config.json":
                answer = data().get("cp_config");
                break;
            case "updates.example/upgrade/upgrade_rules":
                answer = data().get("upgrade_rules");
                break;
            case "updates.example/upgrade/tutorial.html":
                JSONObject page = (JSONObject) data().get("tutorial");
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.get("title") + "</title></head><body><h1>" + page.get("title") + "</h1>");
                for (Object step : (JSONArray) page.get("steps")) html.append("<p>").append(step).append("</p>");
                answer = html.append("</body></html>").toString();
                type = "text/html; charset=utf-8";
                break;
            case "upgrade-server.example/upgrade/wifiapp":
                answer = wifiapp(q.get("pt"));
                break;
            case "upgrade-server.example/upgrade/apk":
                answer = apk(x.getRequestURI().getPath());
                type = "application/vnd.android.package-archive";
                break;
            case "miot-provider.example/devicelist":
                answer = devices(q);
                status = answer == null ? 401 : 200;
                break;
            case "feedback.example/upgrade/feedback":
                answer = "POST".equals(x.getRequestMethod()) ? feedback(body) : null;
                break;
            default:
        }
        if (answer == null) {
            status = status == 200 ? 404 : status;
            answer = o("code", (long) -status, "message", status == 401 ? "invalid session" : "not found");
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : (answer instanceof String ? (String) answer : JSONValue.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The newest app version of this version type (release, test, ...), with the md5 of its package, or null for a type the server doesn't know. */
    public static JSONObject wifiapp(String pt) {
        JSONObject version = (JSONObject) ((JSONObject) data().get("apps")).get(pt);
        if (version == null) return null;
        version = new JSONObject(version);
        try {
            version.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk((String) version.get("apkUrl"))))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return o("type", pt, "version", version);
    }

    /** The app package at this address (its path, or the whole apkUrl): plain bytes of the size the version announces; null for none. */
    private static byte[] apk(String url) {
        for (Object version : ((JSONObject) data().get("apps")).values())
            if (String.valueOf(((JSONObject) version).get("apkUrl")).endsWith(url)) return new byte[((Long) ((JSONObject) version).get("apkSize")).intValue()];
        return null;
    }

    /** The firmware version that the upgrade server offers speakers of this update type (release, test, ...), or null for a type it doesn't know. */
    public static String firmware(String type) {
        return (String) ((JSONObject) data().get("firmware")).get(type);
    }

    /** The smart-home devices, for the uid, token and session of a session that a speaker issued; null for any other. */
    private static JSONObject devices(Map<String, String> q) {
        String issued = SESSIONS.get(String.valueOf(q.get("token")));
        JSONObject s = issued == null ? null : (JSONObject) JSONValue.parse(issued);
        if (s == null || !s.get("session").equals(q.get("session_id")) || !s.get("uid").equals(q.get("uid"))) return null;
        JSONArray answer = new JSONArray();
        answer.add(o("content", data().get("smart_home")));
        return o("answer", answer);
    }

    /** Accepted when the report has every field the feedback page sends and some content. */
    private static JSONObject feedback(String body) {
        Object parsed = JSONValue.parse(body);
        JSONObject report = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        for (String field : FEEDBACK_FIELDS)
            if (!report.containsKey(field)) return o("success", false, "msg", "missing " + field);
        if (String.valueOf(report.get("content")).trim().isEmpty()) return o("success", false, "msg", "empty content");
        return o("success", true);
    }
}
