// Stand-in for the broker's servers, written from the app's callers (http/Get*, api/HttpAPIClient,
// fxapi/APITask, APIResult and the parsers they feed); it answers from its own state and the request.
// Test code only: HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, JDK only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    public static final String HOST = "https://app-server.example";
    static final String INFO = "/contents/smartphoneFX/system_info/";
    /** Path prefixes of the three API bases (LIVE_APIURL_USD, LIVE_APIURL_HKD, DEMO_APIURL_USD). */
    static final List<String> BOOKS = List.of("live-usd", "live-hkd", "demo");

    // ---- State a test may change (plain fields; the files are read on each request) ----
    /** [control] flag of the emergency notice: 0 normal, 1 emergency mode, 2 the boot stops. */
    public static volatile int emergencyFlag = 0;
    public static volatile String emergencyTitle = "System notice",
            emergencyMessage = "The service is temporarily unavailable.";
    /** A non-empty body means: information to show (SYSTEMINFO), maintenance (SYSTEMCONNECTFLAG). */
    public static volatile String systemInfo = "", maintenance = "";
    public static volatile String versionInfo = "2.23.3\n", review = "login=5,order=5,version=2.23.3",
            weekend = "0", siteCatalyst = "0", rat = "0", promotion = "login=3,interval=0";
    /** The server's clock: every header time and APIGetSystemData. */
    public static volatile Clock clock = Clock.systemDefaultZone();
    /** Ports (system properties stub.port443, stub.port80, stub.portWs override the defaults). */
    static final int PORT443 = Integer.getInteger("stub.port443", 443), PORT80 = Integer.getInteger("stub.port80", 80);
    /** WebSocket price feed base (SOCKET_APIURL_USD/HKD = base + "usd"/"hkd"); Market listens there. */
    public static volatile String socketBase = "ws://127.0.0.1:" + Integer.getInteger("stub.portWs", 8080) + "/socket/";

    // Codes the stub sends for the enums the code names but does not declare (assumed values).
    public static final String DISPLAY = "1", PTN_NONE = "0", PTN_MULTIPLE = "1", PTN_DIVIDE = "2";
    /** Currency pairs of APIGetSymbolList, 17 columns each, under the app's codes (ng/Symbols.setupDummy; 25, 26 and 36,
     *  which the default multi chart names beyond that table, are pairs of the stub's choosing); a USD book, so a pair
     *  quoted in another currency converts by that currency's pair against USD (JPY, CHF, CAD divide, AUD multiplies). */
    public static final List<String[]> symbols = new ArrayList<>(List.of(
            pair(1, "USD/JPY", 3, "1", 1, PTN_DIVIDE), pair(11, "EUR/USD", 5, "0", 0, PTN_NONE),
            pair(12, "GBP/USD", 5, "0", 0, PTN_NONE), pair(13, "AUD/USD", 5, "0", 0, PTN_NONE),
            pair(2, "EUR/JPY", 3, "1", 1, PTN_DIVIDE), pair(3, "GBP/JPY", 3, "1", 1, PTN_DIVIDE),
            pair(4, "AUD/JPY", 3, "1", 1, PTN_DIVIDE), pair(14, "NZD/USD", 5, "0", 0, PTN_NONE),
            pair(15, "USD/CHF", 5, "1", 15, PTN_DIVIDE), pair(25, "USD/CAD", 5, "1", 25, PTN_DIVIDE),
            pair(26, "EUR/AUD", 5, "1", 13, PTN_MULTIPLE), pair(36, "GBP/AUD", 5, "1", 13, PTN_MULTIPLE)));

    /** USD/HKD (a code the app's table leaves free): in the HKD book's symbol list only, which converts each pair above on from USD to HKD by it. */
    public static final String[] USD_HKD = pair(27, "USD/HKD", 5, "0", 0, PTN_NONE);
    /** The symbol list a book gets (APIGetSymbolList). */
    public static List<String[]> symbols(String book) {
        if (!book.equals("live-hkd")) return symbols;
        List<String[]> l = new ArrayList<>();
        for (String[] s : symbols) {
            String[] x = s.clone();
            if (x[13].equals("0")) { x[13] = "1"; x[14] = USD_HKD[0]; x[15] = PTN_MULTIPLE; } else { x[13] = "2"; x[16] = USD_HKD[0]; }
            l.add(x);
        }
        l.add(USD_HKD);
        return l;
    }

    static String[] pair(int code, String en, int digits, String level, int conv1, String ptn) {
        // code, name, nameShort, nameEn, maxSize, minSize, tradeUnit, decimalDigits, currencyOfPayment,
        // payEffectiveDigit (pip = 10^-(it+2)), orderable, convertingPair, display, convLevel, conv1, ptn, conv2
        return new String[] {"" + code, en, en.replace("/", ""), en, "5000000", "1000", "1000", "" + digits,
            "1", "" + (digits - 3), "1", "" + conv1, DISPLAY, level, "" + conv1, ptn, "0"};
    }

    // ---- Plain files: path -> body ----
    static final Map<String, Supplier<String>> FILES = new ConcurrentHashMap<>();
    static void file(String key, Supplier<String> body) { FILES.put("/files/" + key, body); }

    static {
        for (String l : new String[] {"En", "Zh-Hans", "Zh-Hant"}) FILES.put(INFO + "urls-" + l + ".txt", StubServer::urlList);
        for (String l : new String[] {"EN", "SC", "TC"}) FILES.put(INFO + "emergency_info_" + l + ".txt",
                () -> "[control]\n" + emergencyFlag + "\n" + emergencyTitle + "\n" + emergencyMessage);
        file("SYSTEMINFO", () -> systemInfo);
        file("SYSTEMCONNECTFLAG", () -> maintenance);
        file("VERSIONINFO_ANDROID", () -> versionInfo);
        file("REVIEWINFOURL_ANDROID", () -> review);
        file("WEEKENDFLAGURL", () -> weekend);
        file("CHECKSITECATALYST", () -> siteCatalyst);
        file("SITECATALYST_ANDROID", () -> "");
        file("CHECKRAT", () -> rat);
        file("PROMOTION_INFO_ANDROID", () -> promotion);
        // The boot uses the key's value as the download URL, GetDownloadURL reads it from the body: both agree.
        file("DOWNLOAD_ANDROID", () -> HOST + "/files/DOWNLOAD_ANDROID");
        file("2FA_IMPORTANT_NOTICE", () -> "Keep the device that receives your codes safe.");
        file("MEMBERXML_ANDROID", () -> menu(new String[][] {{"Services",
            "Account report", HOST + "/web/MENU_REPORT?menu=1", "ON", "menu_report",
            "Market news", HOST + "/web/MENU_NEWS", "OFF", "menu_news"}}));
        file("VISITORXML_ANDROID", () -> menu(new String[][] {{"Getting started",
            "Open an account", HOST + "/web/MENU_OPEN_ACCOUNT", "OFF", "menu_open"}}));
        // Files only NGPseudoURLAPI subclasses read (through Addresses.URLs).
        file("TrChartConfig", () -> "order_stop=0");
        file("PassKeyAppealSetting", () -> "reset_date=30");
        file("RBSettings", () -> "risk_based_send_flag=false,polling_interval=5000,polling_count=3");
        file("RBSettingForFX", () -> "0");
        file("CircleMeterChartFolio", Market::chartForm);
    }

    /** MenuXML: {category, then name, url, sso_flg, sitecatalyst_page_name per content}; no whitespace between tags. */
    static String menu(String[][] categories) {
        StringBuilder b = new StringBuilder("<menu>");
        for (String[] c : categories) {
            b.append("<category><category_name>").append(c[0]).append("</category_name>");
            for (int i = 1; i + 3 < c.length; i += 4)
                b.append("<content><name>").append(c[i]).append("</name><url>").append(c[i + 1].replace("&", "&amp;"))
                 .append("</url><sso_flg>").append(c[i + 2]).append("</sso_flg><sitecatalyst_page_name>")
                 .append(c[i + 3]).append("</sitecatalyst_page_name></content>");
            b.append("</category>");
        }
        return b.append("</menu>\n").toString();
    }

    /** The URL list ("KEY" = "value"; lines, read by http/GetURLList) naming the stub's own addresses. */
    static String urlList() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("LIVE_APIURL_USD", HOST + "/live-usd/");
        m.put("LIVE_APIURL_HKD", HOST + "/live-hkd/");
        m.put("DEMO_APIURL_USD", HOST + "/demo/");
        m.put("SOCKET_APIURL_USD", socketBase + "usd");
        m.put("SOCKET_APIURL_HKD", socketBase + "hkd");
        for (String path : FILES.keySet()) if (path.startsWith("/files/")) m.put(path.substring(7), HOST + path);
        // Pages opened through SSO (Logic.getAPIURLs): "%@" takes the SSO key.
        for (String k : ("MARGINHISTORY ASSTREAMINGSETTING SLIPPAGESETTING PASSWORDSETTING EDDA_FAST_DEPOSIT FUND_DEPOSIT"
                + " WITHDRAWAL_FUND_TRANSFER CHANGE_OF_CLIENT_INFO REPORT SESSIONTIMEOUTSETTINGS").split(" "))
            for (String s : new String[] {"_USD", "_HKD"}) m.put(k + s, HOST + "/web/" + k + s + "?logindigest=%@");
        for (String k : "MARGINHISTORY ASSTREAMINGSETTING SLIPPAGESETTING PASSWORDSETTING EMAILPHONESETTING".split(" "))
            m.put("DEMO_" + k + "_USD", HOST + "/web/DEMO_" + k + "_USD?logindigest=%@");
        for (String k : ("ACCOUNT_CLOSURE BANNERURL_DEMO BANNERURL_MEMBER BANNERURL_VISITOR CLOSE_ACCOUNT COMPANYOUTLINE"
                + " DEMOACCOUNT_ANDROID ECONOMIC_CALENDAR GOOGLE_PRIVACYPOLICY HOWTOUSE LOGINHELP NEWACCOUNT_ANDROID"
                + " PASSWORD_RESET PCSITE POLICY PRIVACYPOLICY PROMOTION RISK SMARTPHONEURL").split(" "))
            m.put(k, HOST + "/web/" + k);
        m.put("FCM_APP_ID", "1:000000000000:android:0000000000000000");
        m.put("FCM_PRO_ID", "stub-project");
        m.put("FCM_KEY_ID", "AIzaSyStandInServerKeyForTheStubOnly001");
        m.put("YOUTUBEAPIKEY", "stub-youtube-key");
        m.put("YOUTUBEPLAYLIST", "stub-playlist");
        // NGPseudoURLAPI keys (Addresses.URLs names).
        for (String a : ("SystemInfo=SYSTEMINFO SystemConnectFlag=SYSTEMCONNECTFLAG VersionInfoAndroid=VERSIONINFO_ANDROID"
                + " VersionInfoAmazon=VERSIONINFO_ANDROID ReviewInfoURLAndroid=REVIEWINFOURL_ANDROID"
                + " ReviewInfoURLAmazon=REVIEWINFOURL_ANDROID WeekendFlagURL=WEEKENDFLAGURL CheckSiteCatalyst=CHECKSITECATALYST"
                + " CheckSiteCatalystVillage=CHECKSITECATALYST SiteCatalystAndroid=SITECATALYST_ANDROID CheckRAT=CHECKRAT"
                + " CheckRATVillage=CHECKRAT MemberXML=MEMBERXML_ANDROID VisitorXML=VISITORXML_ANDROID"
                + " DemoPromotionFlagAndroid=PROMOTION_INFO_ANDROID DemoPromotionFlagAmazon=PROMOTION_INFO_ANDROID"
                + " DownloadAndroid=DOWNLOAD_ANDROID DownloadAmazon=DOWNLOAD_ANDROID").split(" "))
            m.put(a.substring(0, a.indexOf('=')), HOST + "/files/" + a.substring(a.indexOf('=') + 1));
        m.put("EmergencyInfo", HOST + INFO + "emergency_info_EN.txt");
        m.putAll(RiskBased.urls());
        StringBuilder b = new StringBuilder("/* URL list of the stand-in server */\n");
        m.forEach((k, v) -> b.append('"').append(k).append("\" = \"").append(v).append("\";\n"));
        return b.toString();
    }

    // ---- HTTPAPI: POST <base><API name>, form body -> tab-separated text ----
    /** One call: the book of the base it came to, the API name (last path segment, trimmed), the form. */
    public record Call(String book, String api, Map<String, String> p, HttpExchange ex) {}
    public interface Api { String answer(Call c) throws Exception; }
    public static final Map<String, Api> APIS = new ConcurrentHashMap<>();

    static {
        APIS.put("APIGetSystemData", c -> ok(ts()));
        APIS.put("APIGetSymbolList", StubServer::symbolList);
        APIS.put("APIGetMultibandSetting", StubServer::multiband);
        Sessions.install();
        Market.install();
        Info.install();
        Trading.install();
        Alerts.install();
        RiskBased.install();
        Economic.install();
    }

    static String symbolList(Call c) {
        String only = c.p().get("tka[1].tkt");
        return ok(symbols(c.book()).stream().filter(s -> only == null || s[0].equals(only)).map(s -> String.join("\t", s))
                .toArray(String[]::new));
    }

    /** Rows pair, bandID, maxQuantity, bidSpread, askSpread for each tka[n].tkt asked (all pairs if none). */
    static String multiband(Call c) {
        List<String> codes = c.p().entrySet().stream().filter(e -> e.getKey().endsWith(".tkt")).map(Map.Entry::getValue).toList();
        return ok(symbols(c.book()).stream().filter(s -> codes.isEmpty() || codes.contains(s[0]))
                .map(s -> row(s[0], 1, 5000000, 0, 0)).toArray(String[]::new));
    }

    /** 17-digit yyyyMMddHHmmssSSS time of the stub's clock (NGDate.dateFromString). */
    public static String ts() { return DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").format(LocalDateTime.now(clock)); }
    public static String row(Object... cols) {
        StringBuilder b = new StringBuilder();
        for (Object o : cols) b.append(b.length() == 0 ? "" : "\t").append(o);
        return b.toString();
    }
    /** Success: header "0 \t OK \t time", then one line per row. */
    public static String ok(String... rows) {
        StringBuilder b = new StringBuilder("0\tOK\t").append(ts()).append('\n');
        for (String r : rows) b.append(r).append('\n');
        return b.toString();
    }
    /** Failure: result code 1-6 (APIResultCode), status "<APIMessageCode> <text>". */
    public static String fail(int result, int messageCode, String text) {
        return result + "\t" + messageCode + " " + text + "\t" + ts() + "\n";
    }

    /** Form body: split on '&' and the first '='; %XX decoded leniently, '+' is a space only where the app URL-encodes. */
    static Map<String, String> form(String body, boolean plusIsSpace) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(dec(i < 0 ? kv : kv.substring(0, i), plusIsSpace), i < 0 ? "" : dec(kv.substring(i + 1), plusIsSpace));
        }
        return m;
    }
    static String dec(String s, boolean plusIsSpace) {
        try { return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---- Server ----
    private static StubServer instance;
    private final HttpServer http, https;

    /** Starts the stub once per JVM (idempotent) and returns it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try { instance = new StubServer(); } catch (Exception e) { throw new IllegalStateException("stub server: " + e, e); }
        }
        return instance;
    }
    public static synchronized void stop() {
        if (instance != null) { instance.http.stop(0); instance.https.stop(0); instance = null; }
    }
    public static void setEmergencyFlag(int flag) { emergencyFlag = flag; }

    private StubServer() throws Exception {
        char[] pw = "stubstub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT80), 0);
        https = s;
        for (HttpServer h : List.of(http, https)) {
            h.createContext("/", this::handle);
            h.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            h.start();
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8), out = null;
            Supplier<String> f = FILES.get(path);
            if (f != null) out = f.get();
            else if (path.startsWith("/web/")) out = Sessions.page(ex);
            else if (path.equals("/fraud/mobile")) out = RiskBased.report(body);
            else for (String book : BOOKS) {
                if (!path.startsWith("/" + book + "/")) continue;
                String name = path.substring(book.length() + 2).trim();
                Api api = APIS.get(name);
                if (api != null) out = api.answer(new Call(book, name, form(body, name.equals("APILogin")), ex));
            }
            if (out == null) System.err.println("StubServer 404: " + ex.getRequestMethod() + " "
                    + ex.getRequestHeaders().getFirst("Host") + path + (body.isEmpty() ? "" : " [" + body + "]"));
            send(ex, out == null ? 404 : 200, out == null ? "not found\n" : out, path.startsWith("/web/") ? "text/html" : "text/plain");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "stub error: " + e + "\n", "text/plain");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String text, String type) {
        try {
            byte[] b = text.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } catch (Exception e) {
            System.err.println("StubServer: " + e);
        }
    }

    /** Runs the stub on its own (README start command): java -cp <test classes> stubs.StubServer */
    public static void main(String[] args) {
        start();
        System.out.println("StubServer: https://127.0.0.1:" + PORT443 + ", http://127.0.0.1:" + PORT80 + ", " + socketBase);
    }
}
