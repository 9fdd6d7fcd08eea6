// Stand-in server: customers, sessions and master data. Written from fxapi/APILogin (its LoginRow),
// APIOneTimeLogin, APIProxyLogin, APIStaffLogin, APILogout, APITFA*, APIUpdTFASetting, APIGetTFASetting,
// APIGetSSOKey, WLAPIGetSSOKey, APIWLAuthenticateSSOKey, APIPassKeyLogin, APIGetProfileAnswer, APIGetSystemStatus,
// APIGetCustParameter, APIGetBaseDate, APIGetSubAccountInfo, APISetDevice, APIResetDemoAccount,
// and APITask/APIResult (a session error is result 3 with message code 1001, REQUIRE_LOGIN).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import static stubs.StubServer.*;

public final class Sessions {
    /** A customer the stub holds. Trading and Alerts keep its per-customer state (orders, positions, ...) in data. */
    public static final class Customer {
        public final String loginId, code, no, name, book;
        public volatile String password;
        public final Map<String, Object> data = new ConcurrentHashMap<>();
        /** Two-factor: tfa on; autoAuth = biometric answer on the linked device, else a passcode "by SMS". */
        public volatile boolean tfa, autoAuth, passwordChangePrompt, importantNotice;
        public volatile int premium;
        /** Linked TFA device (did, public key, name), push device of APISetDevice, previous login time. */
        public volatile String tfaDevice = "", publicKey = "", deviceName = "", pushDevice = "", platform = "", lastLogin = "";
        /** Passcode of a pending two-factor login (the "SMS": read it here), null when none is pending. */
        public volatile String otp;
        volatile long otpUntil;
        /** A pending biometric login: waiting while pending and approval == null. */
        public volatile boolean pending;
        public volatile Boolean approval;
        public volatile int tfaResult;
        /** Order defaults per pair (APIGetCustParameter columns), made from the symbol list when first asked. */
        public final Map<Integer, String[]> custParameter = new ConcurrentHashMap<>();
        /** mt4Flag, mt4Date, boFlag, boDate, secCfdFlag, secCfdDate, comCfdFlag, comCfdDate, boTestPassed. */
        public volatile String[] subAccount = {"0", "", "0", "", "0", "", "0", "", "0"};

        public Customer(String loginId, String password, String code, String no, String name, String book) {
            this.loginId = loginId; this.password = password; this.code = code; this.no = no; this.name = name; this.book = book;
        }
        public boolean demo() { return book.equals("demo"); }
        /** CorporationCode: RAKUTEN_HK_HKD for the HKD book, RAKUTEN_HK_USD otherwise. */
        String corp() { return book.equals("live-hkd") ? "104" : "103"; }
    }

    /** Customers by login ID. A live ID starting "HH" logs in to the HKD book (LoginFragment.getBookType). */
    public static final Map<String, Customer> CUSTOMERS = new ConcurrentHashMap<>();
    /** Operators for APIStaffLogin / APIProxyLogin: ID -> password. */
    public static final Map<String, String> STAFF = new ConcurrentHashMap<>(Map.of("staff01", "pass01"));
    /** [control] idle time after which a session answers "log in again"; measured on StubServer.clock. */
    public static volatile long sessionTimeoutMillis = 30 * 60_000L;
    /** [control] seconds a two-factor passcode stays valid (the countdown the app shows). */
    public static volatile int otpSeconds = 300;
    /** [control] APIGetSystemStatus channels (seccnl 10 WEB, 20 MOBILE) that answer "maintenance". */
    public static final Set<String> systemDown = ConcurrentHashMap.newKeySet();

    record Session(Customer c, String book, long[] last) {}
    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    static final Map<String, Customer> SSO_KEYS = new ConcurrentHashMap<>();
    static final SecureRandom RND = new SecureRandom();

    public static Customer add(Customer c) { CUSTOMERS.put(c.loginId, c); return c; }
    /** [control] ends every session of the customer (or all with null): the next call answers "log in again". */
    public static void expire(String loginId) { SESSIONS.values().removeIf(s -> loginId == null || s.c().loginId.equals(loginId)); }
    /** [control] the device's answer to a pending biometric login (APITFAResultPolling reports it). */
    public static void answerTFA(String loginId, boolean approve) { CUSTOMERS.get(loginId).approval = approve; }

    /** The logged-in customer of the request's JSESSIONID cookie (same book, not idle too long), or null. */
    public static Customer customer(Call c) {
        String cookies = c.ex().getRequestHeaders().getFirst("Cookie"), id = null;
        if (cookies != null) for (String kv : cookies.split(";\\s*")) if (kv.startsWith("JSESSIONID=")) id = kv.substring(11);
        Session s = id == null ? null : SESSIONS.get(id);
        long now = clock.millis();
        if (s == null || !s.book().equals(c.book())) return null;
        if (now - s.last()[0] > sessionTimeoutMillis) { SESSIONS.remove(id); return null; }
        s.last()[0] = now;
        return s.c();
    }
    /** The answer to a call without a valid session: the app stops its APIs and shows the session-expired dialog. */
    public static String relogin() { return fail(3, 1001, "Your session has expired. Please log in again."); }
    /** Registers an API that needs a session; f gets the call and its customer. */
    public static void on(String api, BiFunction<Call, Customer, String> f) {
        APIS.put(api, c -> { Customer u = customer(c); return u == null ? relogin() : f.apply(c, u); });
    }
    /** The customer of a one-time SSO key (APIGetSSOKey), which is used up; null if unknown. */
    public static Customer takeSsoKey(String key) { return key == null ? null : SSO_KEYS.remove(key); }
    /** The live customer of a WebSocket login on the given book, or null. */
    public static Customer check(String loginId, String password, String book) {
        Customer u = loginId == null ? null : CUSTOMERS.get(loginId);
        return u != null && u.book.equals(book) && u.password.equals(password) ? u : null;
    }

    static Customer find(String book, String id) {
        Customer u = id == null ? null : CUSTOMERS.get(id);
        if (u == null) u = CUSTOMERS.values().stream().filter(x -> x.code.equals(id)).findFirst().orElse(null);
        return u != null && u.book.equals(book) ? u : null;
    }
    static String hex(int bytes) { StringBuilder b = new StringBuilder(); for (int i = 0; i < bytes; i++) b.append(String.format("%02x", RND.nextInt(256))); return b.toString(); }

    /** Opens a session: the JSESSIONID cookie for the whole host (EmojiAuthHelper reads it back). */
    static void open(Call c, Customer u) {
        String id = hex(16);
        SESSIONS.put(id, new Session(u, c.book(), new long[] {clock.millis()}));
        c.ex().getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; HttpOnly");
    }
    /** LoginRow columns 0-18 (APILogin.parseLines). */
    static String loginRow(Customer u, boolean tfa, boolean auto) {
        String r = row(u.code, u.name, u.no, u.corp(), u.book.equals("live-hkd") ? "Broker HK (HKD)" : "Broker HK (USD)",
                Info.unread(u) > 0 ? 1 : 0, u.importantNotice ? 1 : 0, u.lastLogin, 1, 1, tfa ? 1 : 0,
                tfa ? Math.max(0, (u.otpUntil - clock.millis()) / 1000) : 0, "", u.loginId, u.passwordChangePrompt ? 1 : 0, 1,
                auto ? 1 : 0, tfa && auto ? pushSendData(u) : "", u.premium);
        if (!tfa) u.lastLogin = ts();
        return r;
    }
    /** A biometric login for a device that linked its public key (APIUpdTFASetting): {customerno, sessionid}
     *  encrypted with that key (RSA OAEP SHA-1, hex), which the app decrypts with its private key (RSAKeyPair). */
    static String pushSendData(Customer u) {
        if (u.publicKey.isEmpty()) return "";
        try {
            String k = u.publicKey.contains("%") ? java.net.URLDecoder.decode(u.publicKey, "UTF-8") : u.publicKey;
            java.security.PublicKey key = java.security.KeyFactory.getInstance("RSA").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(k)));
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPwithSHA-1andMGF1Padding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
            byte[] b = c.doFinal(("{\"customerno\":\"" + u.no + "\",\"sessionid\":\"" + hex(16) + "\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder h = new StringBuilder();
            for (byte x : b) h.append(String.format("%02x", x));
            return h.toString();
        } catch (Exception e) { return ""; }
    }
    static void sendOtp(Customer u) { u.otp = String.format("%06d", RND.nextInt(1_000_000)); u.otpUntil = clock.millis() + otpSeconds * 1000L; }
    static String login(Call c, Customer u) {
        if (!u.tfa) { open(c, u); return ok(loginRow(u, false, false)); }
        u.pending = true; u.approval = null; u.otp = null;
        if (!u.autoAuth) sendOtp(u);
        return ok(loginRow(u, true, u.autoAuth));
    }
    static String badLogin() { return fail(1, 1100, "The login ID or password is incorrect."); }
    static String mine(Call c, Customer u) {
        String no = c.p().get("customerno");
        return no != null && !no.equals(u.no) ? fail(1, 1010, "The customer number does not match the login.") : null;
    }

    public static void install() {
        add(new Customer("live01", "pass01", "1000001", "5000001", "Live One", "live-usd"));
        add(new Customer("live02", "pass01", "1000002", "5000002", "Live Two", "live-usd")).tfa = true;
        add(new Customer("HH0001", "pass01", "2000001", "6000001", "HKD One", "live-hkd"));
        add(new Customer("demo01", "pass01", "D0000001", "9000001", "Demo One", "demo"));
        add(new Customer("demo02", "pass01", "D0000002", "9000002", "Demo Two", "demo"));

        APIS.put("APILogin", c -> {
            Customer u = find(c.book(), c.p().get("j_username"));
            if (u == null || !u.password.equals(c.p().get("j_password"))) return badLogin();
            String old = c.p().get("oldsessionid");
            if (old != null) SESSIONS.remove(old);
            return login(c, u);
        });
        APIS.put("APIOneTimeLogin", c -> {
            Customer u = find(c.book(), c.p().get("j_username"));
            if (u == null || u.otp == null || !u.otp.equals(c.p().get("token"))) return fail(1, 1101, "The passcode is incorrect.");
            if (clock.millis() > u.otpUntil) return fail(1, 1102, "The passcode has expired. Please log in again.");
            u.otp = null; u.pending = false;
            open(c, u);
            return ok(loginRow(u, false, false));
        });
        APIS.put("APITFAResultPolling", c -> {
            Customer u = find(c.book(), c.p().get("lid"));
            if (u == null || !u.pending) return fail(1, 1103, "No two-factor login is waiting.");
            Boolean a = u.approval;
            if (a == null) return ok(loginRow(u, true, true));
            u.approval = null;
            if (!a) { sendOtp(u); return ok(loginRow(u, true, false)); }
            u.pending = false;
            open(c, u);
            return ok(loginRow(u, false, true));
        });
        // tfaresultnotification: 1 OK, 2 NG, 3 SMS, 4 ForcedSMS (App.biometricAuthRusultNumber).
        APIS.put("APITFAResultNotification", c -> {
            Customer u = CUSTOMERS.values().stream().filter(x -> x.no.equals(c.p().get("customerno"))).findFirst().orElse(null);
            if (u == null) return fail(1, 1010, "Unknown customer.");
            u.tfaResult = Integer.parseInt(c.p().getOrDefault("tfaresultnotification", "0"));
            if (u.pending) { if (u.tfaResult == 1) u.approval = true; else if (u.tfaResult >= 3) sendOtp(u); else u.approval = false; }
            return ok();
        });
        APIS.put("APIStaffLogin", c -> c.p().getOrDefault("oppassword", "").equals(STAFF.get(c.p().get("opid")))
                ? ok() : fail(1, 1100, "The operator ID or password is incorrect."));
        APIS.put("APIProxyLogin", c -> {
            if (!c.p().getOrDefault("oppassword", "").equals(STAFF.get(c.p().get("opid")))) return fail(1, 1100, "The operator ID or password is incorrect.");
            Customer u = find(c.book(), c.p().get("clientcd"));
            String pw = c.p().getOrDefault("j_password", "");
            if (u == null || !pw.isEmpty() && !pw.equals(u.password)) return badLogin();
            open(c, u);
            return ok(loginRow(u, false, false));
        });
        APIS.put("APILogout", c -> {
            String cookies = c.ex().getRequestHeaders().getFirst("Cookie");
            if (cookies != null) for (String kv : cookies.split(";\\s*")) if (kv.startsWith("JSESSIONID=")) SESSIONS.remove(kv.substring(11));
            c.ex().getResponseHeaders().add("Set-Cookie", "JSESSIONID=; Path=/; Max-Age=0");
            return ok();
        });
        // mode 1: choose the method (tfamethod 1 SMS, 2 biometric) and link the device; mode 2: link this device.
        on("APIUpdTFASetting", (c, u) -> {
            String bad = mine(c, u), did = c.p().get("did");
            if (bad != null) return bad;
            if (did != null && !did.isEmpty()) {
                if (CUSTOMERS.values().stream().anyMatch(x -> x != u && did.equals(x.tfaDevice)))
                    return fail(1, 1117, "This device is linked to another account.");
                if ("2".equals(c.p().get("mode")) && !u.tfaDevice.isEmpty() && !u.tfaDevice.equals(did))
                    return fail(1, 1115, "Another device is linked to this account.");
                u.tfaDevice = did;
                u.deviceName = c.p().getOrDefault("devicename", "");
                u.publicKey = c.p().getOrDefault("publickey", u.publicKey);
            }
            String m = c.p().get("tfamethod");
            if (m != null) { u.tfa = true; u.autoAuth = m.equals("2"); }
            return ok();
        });
        on("APIGetTFASetting", (c, u) -> ok(row(!u.tfa ? "Off" : u.autoAuth ? "Biometric authentication" : "SMS", u.deviceName)));
        on("APIResetDemoAccount", (c, u) -> {
            if (!u.demo()) return fail(1, 1200, "Only a demo account can be reset.");
            u.data.clear();
            u.custParameter.clear();
            return ok();
        });

        // ---- Master data ----
        on("APIGetCustParameter", (c, u) -> ok(symbols.stream().filter(s -> !c.p().containsKey("tkt") || s[0].equals(c.p().get("tkt")))
                .map(s -> String.join("\t", u.custParameter.computeIfAbsent(Integer.parseInt(s[0]),
                        k -> new String[] {s[0], s[1], "1", "1", "1.0", "0", "10", "0", "10", "10"}))).toArray(String[]::new)));
        on("APIGetBaseDate", (c, u) -> ok(LocalDate.now(clock).toString().replace("-", "") + "000000000"));
        on("APIGetSubAccountInfo", (c, u) -> ok(String.join("\t", u.subAccount)));
        on("APISetDevice", (c, u) -> {
            u.pushDevice = c.p().getOrDefault("did", "");
            u.platform = c.p().getOrDefault("pft", "");
            return ok();
        });
        APIS.put("APIGetSystemStatus", c -> systemDown.contains(c.p().get("seccnl"))
                ? fail(4, 2000, "The system is under maintenance.") : ok());
        on("APIGetSSOKey", (c, u) -> {
            String id = c.p().get("j_username");
            if (!u.loginId.equals(id) && !u.code.equals(id)) return fail(1, 1010, "The login ID does not match the session.");
            String key = hex(12);
            SSO_KEYS.put(key, u);
            return ok(key);
        });
        // White label: a key for the session's own customer (clientcd, companycd = its CorporationCode), then a login by that key.
        on("WLAPIGetSSOKey", (c, u) -> {
            if (!u.code.equals(c.p().get("clientcd")) || !u.corp().equals(c.p().get("companycd"))) return fail(1, 1010, "The client does not match the session.");
            String key = hex(12);
            SSO_KEYS.put(key, u);
            return ok(key);
        });
        APIS.put("WLAPIAuthenticateSSOKey", c -> {
            Customer u = takeSsoKey(c.p().get("ssokey"));
            if (u == null || !u.book.equals(c.book())) return fail(1, 1100, "The SSO key is not valid.");
            open(c, u);
            return ok(loginRow(u, false, false));
        });
        // Passkey login: the page to open (an SSO page of a one-time key for the customer, with the fraud SDK's session ID).
        APIS.put("APIPassKeyLogin", c -> {
            Customer u = find(c.book(), c.p().get("j_username"));
            if (u == null) return badLogin();
            String key = hex(12);
            SSO_KEYS.put(key, u);
            return ok(HOST + "/web/PASSKEY_LOGIN?logindigest=" + key + "&sessionid=" + c.p().getOrDefault("sessionid", ""));
        });
        // Profile: one row per choice of each question (questionNo, answerNo, chosen 1/0, choice, the answer shown);
        // aflag 1 only the chosen, 0 only the others. A live customer's answers are kept in data "profile" (none on demo).
        on("APIGetProfileAnswer", (c, u) -> {
            int[] a = (int[]) u.data.computeIfAbsent("profile", k -> u.demo() ? new int[PROFILE.length] : new int[] {2, 1, 3});
            String f = c.p().get("aflag");
            java.util.List<String> out = new java.util.ArrayList<>();
            for (int q = 0; q < PROFILE.length; q++)
                for (int n = 1; n < PROFILE[q].length; n++) {
                    boolean chosen = a[q] == n;
                    if (f == null || f.equals(chosen ? "1" : "0")) out.add(row(q + 1, n, chosen ? 1 : 0, PROFILE[q][n], chosen ? PROFILE[q][0] + ": " + PROFILE[q][n] : ""));
                }
            return ok(out.toArray(String[]::new));
        });
    }
    /** Profile questions: the question, then its choices (answerNo 1..). */
    static final String[][] PROFILE = {{"Investment experience", "None", "Under 3 years", "3 years or more"},
        {"Purpose of investment", "Long-term growth", "Short-term gains"}, {"Annual income", "Under 3M", "3M-10M", "Over 10M"}};

    /** An SSO page (/web/KEY?logindigest=...): shows what it was given and whose key it was (the key is used up). */
    static String page(HttpExchange ex) {
        String name = ex.getRequestURI().getPath().substring(5), q = ex.getRequestURI().getRawQuery();
        Map<String, String> p = q == null ? new LinkedHashMap<>() : form(q, true);
        StringBuilder b = new StringBuilder("<html><body><h1>").append(name).append("</h1>");
        p.forEach((k, v) -> b.append("<p>").append(k).append(" = ").append(v).append("</p>"));
        if (p.containsKey("logindigest")) {
            Customer u = takeSsoKey(p.get("logindigest"));
            b.append("<p>").append(u == null ? "SSO key not valid" : "Customer " + u.code + " (" + u.name + ")").append("</p>");
        }
        return b.append("</body></html>\n").toString();
    }
}
