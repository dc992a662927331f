// Stand-in of the network speaker (a device, served by no registry), built on the UPnP stack replacement.
package standin.speaker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * The speaker's resource requests under /udn/Upnp/resource/: its network diagnosis
 * (diagnosis?cmd=list names the checks; diagnosis?cmd=test&name=N runs one now and scores it info,
 * warning or error) and sys?command=nslookup&host=H&dns_server=D, which resolves H through this
 * JVM's resolver (so a run stays on loopback) and prints it as nslookup does.
 */
@SuppressWarnings("unchecked")
final class Resources {
    private static final String UPGRADE_HOST = "upgrade-server.example";
    private static final String[] CHECKS = {"phone", "Phone", "Reaches the media server the phone published",
        "dns", "DNS", "Resolves the upgrade server's name", "upgrade", "Upgrade server", "Reaches the upgrade server"};
    private final SpeakerStandIn iSpeaker;

    Resources(SpeakerStandIn aSpeaker) { iSpeaker = aSpeaker; }

    void handle(HttpExchange x) throws IOException {
        Map<String, String> q = SpeakerStandIn.query("?" + x.getRequestURI().getRawQuery());
        String path = x.getRequestURI().getPath(), name = String.valueOf(q.get("name"));
        JSONObject r = null;
        if (path.endsWith("/diagnosis") && "list".equals(q.get("cmd"))) {
            JSONArray modules = new JSONArray();
            for (int i = 0; i < CHECKS.length; i += 3) {
                JSONObject m = new JSONObject();
                m.put("name", CHECKS[i]);
                m.put("title", CHECKS[i + 1]);
                m.put("desc", CHECKS[i + 2]);
                modules.add(m);
            }
            r = new JSONObject();
            r.put("modules", modules);
        } else if (path.endsWith("/diagnosis") && "test".equals(q.get("cmd")) && name.matches("phone|dns|upgrade")) {
            String[] s = "phone".equals(name) ? phone() : "dns".equals(name) ? dns() : upgrade();
            r = new JSONObject();
            r.put("name", name);
            r.put("score", s[0]);
            r.put("result", s[1]);
        } else if (path.endsWith("/sys") && "nslookup".equals(q.get("command")) && q.get("host") != null) {
            r = new JSONObject();
            r.put("result", nslookup(q.get("host"), q.getOrDefault("dns_server", "")));
        }
        byte[] body = r == null ? null : r.toJSONString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream o = x.getResponseBody()) { o.write(body); }
        x.close();
    }

    /** Connects to the address the phone published in mdns_connection (host.local:ip:port). */
    private String[] phone() {
        String[] c = iSpeaker.property("mdns_connection").split(":");
        if (c.length != 3) return new String[] {"warning", "no phone has published its media server"};
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(c[1], Integer.parseInt(c[2])), 3000);
            return new String[] {"info", c[0] + " at " + c[1] + ":" + c[2] + " answers"};
        } catch (IOException | RuntimeException e) {
            return new String[] {"error", c[0] + " at " + c[1] + ":" + c[2] + ": " + e.getMessage()};
        }
    }
    private String[] dns() {
        String server = iSpeaker.property("dns_server");
        String[] r = nslookup(UPGRADE_HOST, server.isEmpty() ? "default" : server).split("\n");
        return new String[] {r[r.length - 1].startsWith("Address") ? "info" : "error", String.join("\n", r)};
    }
    private static String[] upgrade() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + UPGRADE_HOST + "/").openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            int code = c.getResponseCode();
            c.disconnect();
            return new String[] {code < 500 ? "info" : "warning", UPGRADE_HOST + " answers HTTP " + code};
        } catch (IOException e) {
            return new String[] {"error", UPGRADE_HOST + ": " + e};
        }
    }
    /** The host's addresses as the resolver gives them, in nslookup's output. */
    private static String nslookup(String aHost, String aServer) {
        StringBuilder b = new StringBuilder("Server:    " + aServer + "\nAddress 1: " + aServer + "\n\n");
        try {
            // aServer only fills the two header lines and never reaches the lookup, unlike
            // nslookup, which sends its query to the server it is given.
            InetAddress[] a = InetAddress.getAllByName(aHost);
            b.append("Name:      ").append(aHost);
            for (int i = 0; i < a.length; i++) b.append("\nAddress ").append(i + 1).append(": ").append(a[i].getHostAddress());
        } catch (UnknownHostException e) {
            b.append("nslookup: can't resolve '").append(aHost).append("'");
        }
        return b.toString();
    }
}
