/*
 * Stand-in for the hotspot router's web interface (a device, not rebuilt here): a small HTTP server
 * on 127.0.0.1 that serves the pages the app reads and takes the forms it posts, written from what
 * the app sends and parses. The app reaches it unchanged through the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT, so each request carries the absolute URL
 * http://jiofi.local.html/...; its path picks the page.
 *
 * State is a properties file, read on every request and written back when the app changes it:
 * model (JMR540, M2S or JMR1140), admin.user, admin.password, batterylevel, batterystatus,
 * signalstrength, ulCurrentDataRate, dlCurrentDataRate, ConnectionTime, ssid, key,
 * client.N=name,mac,ip,leaseTime (N = 1, 2, ...) and blocked.N=name,mac (N = 1..16, the MAC filter).
 * A blocked MAC counts as not connected.
 *
 * Run alone: java stubs/router/Router.java STATE_FILE PORT
 */
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class Router implements HttpHandler {
    private static final String EN_JIO = "/cgi-bin/en-jio/";
    private static final String LOGIN_PAGE = "<html><head><title>Login</title></head><body>"
            + "<form action=\"/cgi-bin/en-jio/login_check.html\" method=\"post\">"
            + "<input type=\"text\" name=\"act\"><input type=\"password\" name=\"pwd\"></form></body></html>";
    private static final int MAX_BLOCKED = 16;

    private final Path stateFile;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Sessions by cookie value, each opened by a GET of the home page; the oldest are dropped. */
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Session> eldest) {
            return size() > 200;
        }
    };

    private static final class Session {
        final String token;
        boolean loggedIn;

        Session(String token) {
            this.token = token;
        }
    }

    public Router(Path stateFile, int port) throws IOException {
        this.stateFile = stateFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Router router = new Router(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Router stand-in on 127.0.0.1:" + router.port() + ", state in " + args[0]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Properties state = load();
        String model = state.getProperty("model", "JMR540");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(exchange);
        Session session = sessions.get(cookie(exchange));
        String type = "text/html";
        String page;
        if (path.equals("/")) {
            session = open(exchange);
            page = home(state, model, session);
        } else if (model.equals("JMR540") && path.startsWith(EN_JIO)) {
            page = jioPage(path.substring(EN_JIO.length()), state, session, form);
        } else if (model.equals("M2S") && path.equals("/st_lan.w.xml")) {
            type = "text/xml";
            page = lanXml(state);
        } else if (model.equals("JMR1140") && path.equals("/cgi-bin/qcmap_web_cgi")
                && "GetLANInfo".equals(form.get("Page"))) {
            page = lanJson(state);
        } else {
            page = null;
        }
        byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String jioPage(String page, Properties state, Session session, Map<String, String> form)
            throws IOException {
        if (page.equals("login_check.html")) {
            if (session != null && session.token.equals(form.get("RequestVerifyToken"))
                    && state.getProperty("admin.user", "").equals(form.get("act"))
                    && state.getProperty("admin.password", "").equals(form.get("pwd"))) {
                session.loggedIn = true;
                return "<html><body>Logged in</body></html>";
            }
            return LOGIN_PAGE;
        }
        if (session == null || !session.loggedIn) {
            return LOGIN_PAGE;
        }
        boolean tokenOk = session.token.equals(form.get("RequestVerifyToken"));
        switch (page) {
            case "mConnected_Devices.html":
                StringBuilder devices = new StringBuilder();
                for (String[] client : connected(state)) {
                    devices.append(devices.length() == 0 ? "" : ",").append(String.format(
                            "{\"Host_name\":\"%s\",\"MAC\":\"%s\",\"IP_address\":\"%s\",\"Lease_Time\":\"%s\"}",
                            (Object[]) client));
                }
                return "<html><head><title>Connected Devices</title></head><body><table id=\"devices\"></table>"
                        + "<script>var connectedDevices = new Array(" + devices + ");</script></body></html>";
            case "mWMAC.html":
                StringBuilder rules = new StringBuilder();
                for (int n = 1; n <= MAX_BLOCKED; n++) {
                    String[] rule = rule(state, n);
                    rules.append(String.format("wlan_paed_acl_address_%d = \"%s\"; wlan_paed_acl_name_%d = \"%s\";\n",
                            n, rule[1], n, rule[0]));
                }
                return "<html><head><title>MAC Filter</title></head><body>" + tokenInput(session)
                        + "<script>\n" + rules + "</script></body></html>";
            case "mWMAC_Apply.html":
                if (tokenOk) {
                    state.stringPropertyNames().stream().filter(k -> k.startsWith("blocked."))
                            .forEach(state::remove);
                    int n = 0;
                    for (String rule : form.getOrDefault("MF_RULES_TABLES", "").split(";")) {
                        if (rule.contains(",") && n < MAX_BLOCKED) {
                            state.setProperty("blocked." + ++n, rule);
                        }
                    }
                    save(state);
                }
                return "<html><body>" + (tokenOk ? "Applied" : "Refused") + "</body></html>";
            case "mWiFi_Config.html":
                return "<html><head><title>Wi-Fi</title></head><body>" + tokenInput(session)
                        + "<input type=\"text\" id=\"AP_SSID\" name=\"AP_SSID\" value=\""
                        + state.getProperty("ssid", "") + "\"><script>var key = \""
                        + state.getProperty("key", "") + "\";</script></body></html>";
            case "mWiFi_Config_Apply.html":
                if (tokenOk) {
                    state.setProperty("ssid", form.getOrDefault("AP_SSID", ""));
                    state.setProperty("key", form.getOrDefault("WPA_PSK_KEY", ""));
                    save(state);
                }
                return "<html><body>" + (tokenOk ? "Applied" : "Refused") + "</body></html>";
            default:
                return null;
        }
    }

    private String home(Properties state, String model, Session session) {
        StringBuilder inputs = new StringBuilder(input("devicemodel", model))
                .append(input("RequestVerifyToken", session.token));
        for (String key : new String[] {"batterystatus", "batterylevel", "signalstrength",
                "ulCurrentDataRate", "dlCurrentDataRate", "ConnectionTime"}) {
            inputs.append(input(key, state.getProperty(key, "")));
        }
        inputs.append(input("noOfClient", String.valueOf(connected(state).size())));
        return "<html><head><title>Status</title></head><body><form>" + inputs + "</form></body></html>";
    }

    private String lanXml(Properties state) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><lan>");
        for (String[] c : connected(state)) {
            xml.append(String.format("<user><name>%s</name><ip>%s</ip><mac>%s</mac>"
                    + "<leased_time>%s</leased_time><status>connected</status></user>", c[0], c[2], c[1], c[3]));
        }
        return xml.append("</lan>").toString();
    }

    private String lanJson(Properties state) {
        List<String[]> clients = connected(state);
        StringBuilder entries = new StringBuilder();
        for (String[] c : clients) {
            entries.append(entries.length() == 0 ? "" : ",").append(String.format(
                    "{\"name\":\"%s\",\"ipv4\":\"%s\",\"ipv6\":\"\",\"mac\":\"%s\",\"time\":\"%s\",\"status\":\"connected\"}",
                    c[0], c[2], c[1], c[3]));
        }
        return String.format("{\"client_count\":\"%d\",\"connected_client_count\":\"%d\",\"entries\":[%s]}",
                clients.size(), clients.size(), entries);
    }

    /** The MAC filter entry in slot n as {name, mac}; a free slot gives two empty strings. */
    private static String[] rule(Properties state, int n) {
        String rule = state.getProperty("blocked." + n, "");
        int comma = rule.indexOf(',');
        return new String[] {rule.substring(0, Math.max(0, comma)), rule.substring(comma + 1)};
    }

    /** The devices on the Wi-Fi whose MAC the filter does not block: name, mac, ip, lease time. */
    private static List<String[]> connected(Properties state) {
        List<String> blocked = new ArrayList<>();
        for (int n = 1; n <= MAX_BLOCKED; n++) {
            blocked.add(rule(state, n)[1].trim().toUpperCase());
        }
        List<String[]> clients = new ArrayList<>();
        for (int n = 1; state.containsKey("client." + n); n++) {
            String[] client = state.getProperty("client." + n).split(",", 4);
            if (client.length == 4 && !blocked.contains(client[1].trim().toUpperCase())) {
                clients.add(client);
            }
        }
        return clients;
    }

    private Session open(HttpExchange exchange) {
        StringBuilder id = new StringBuilder(), token = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 16; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        for (int i = 0; i < 10; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        Session session = new Session(token.toString());
        sessions.put(id.toString(), session);
        exchange.getResponseHeaders().add("Set-Cookie", "SessionID=" + id + "; Path=/");
        return session;
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SessionID")) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String input(String id, String value) {
        return "<input type=\"hidden\" id=\"" + id + "\" name=\"" + id + "\" value=\"" + value + "\">";
    }

    private static String tokenInput(Session session) {
        return "<input type=\"hidden\" name=\"RequestVerifyToken\" value=\"" + session.token + "\">";
    }

    private Properties load() throws IOException {
        Properties state = new Properties();
        try (Reader in = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
            state.load(in);
        }
        return state;
    }

    private void save(Properties state) throws IOException {
        try (Writer out = Files.newBufferedWriter(stateFile, StandardCharsets.UTF_8)) {
            out.write("# Router stand-in state, read on every request (see stubs/router/Router.java)\n");
            for (String key : new TreeSet<>(state.stringPropertyNames())) {
                out.write(key + "=" + state.getProperty(key) + "\n");
            }
        }
    }
}
