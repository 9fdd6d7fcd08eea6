// Stand-in, risk-based authentication of other channels: the settings files, RBAuthForOtherChannel and
// RiskJudgeOtherChannel (App.startRiskBasedAuth, auth/RiskBasedAuthHelper, webview/RiskBasedWebViewFragment),
// and the report endpoint of the fraud-detection SDK (jp.lorsabex.fraud.sdk.Network: POST <apiEndPoint>/mobile).
package stubs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static stubs.StubServer.*;

public final class RiskBased {
    /** [control] RBSettingForFX ("1": the app reports logins) and RBSettings, as the app reads them. */
    public static volatile String sendForFX = "0", settings = "risk_based_send_flag=true,polling_interval=200,polling_count=3";
    /** [control] login ID -> risk the judge finds for its logins and for their orders (RiskJudgeStatus: "1" none,
     *  "3" risk, "9" skip). */
    public static final Map<String, String> risk = new ConcurrentHashMap<>(), orderRisk = new ConcurrentHashMap<>();
    /** A judgement of one login: its login and order statuses ("0" while judging). */
    public static final class Judge {
        public final String loginId;
        public volatile String login = "0", order = "1";
        Judge(String loginId) { this.loginId = loginId; }
    }
    public static final Map<String, Judge> JUDGES = new ConcurrentHashMap<>();
    /** The RBAuthForOtherChannel forms received, and the session IDs of the fraud SDK's reports. */
    public static final List<Map<String, String>> auths = new CopyOnWriteArrayList<>();
    public static final List<String> reports = new CopyOnWriteArrayList<>();
    static final Pattern SESSION = Pattern.compile("\"sessionId\"\\s*:\\s*\"([^\"]*)\"");

    /** URL-list entries (App.URLs): the pseudo-URL APIs and the web view, with "%s" for the member session. */
    static Map<String, String> urls() {
        return Map.of("RBAuthForOtherChannel", HOST + "/live-usd/RBAuthForOtherChannel",
                "RiskJudgeOtherChannel", HOST + "/live-usd/RiskJudgeOtherChannel?memberSessionId=%s",
                "RiskBasedWebView", HOST + "/web/RiskBasedWebView?memberSessionId=%s");
    }

    /** [control] the customer passed the check on the web page: the login (or order) risk is verified. */
    public static void confirm(String memberSessionId, boolean login) {
        Judge j = JUDGES.get(memberSessionId);
        if (login) j.login = "4"; else j.order = "4";
    }

    /** The SDK's report (JSON): kept by its session ID. */
    static String report(String json) {
        Matcher m = SESSION.matcher(json);
        if (!m.find()) return null;
        reports.add(m.group(1));
        return "{}";
    }

    static String json(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2)
            if (kv[i + 1] != null) b.append(b.length() > 1 ? "," : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        return b.append("}").toString();
    }

    static void install() {
        file("RBSettingForFX", () -> sendForFX);
        file("RBSettings", () -> settings);
        // actionType "1" login succeeded (logindigest = an SSO key of that login), "0" failed (a report only).
        APIS.put("RBAuthForOtherChannel", c -> {
            auths.add(c.p());
            String id = c.p().get("loginId");
            if (!reports.contains(c.p().get("lorsabexSessionId")))
                return json("result", "2", "errorCode", "E100", "errorMessage", "No device report for this session.");
            if (!"1".equals(c.p().get("actionType"))) return json("result", "1");
            Sessions.Customer u = Sessions.takeSsoKey(c.p().get("logindigest"));
            if (u == null || !u.loginId.equals(id))
                return json("result", "2", "errorCode", "E101", "errorMessage", "The login digest is not valid.");
            String session = Sessions.hex(12);
            Judge j = new Judge(id);
            j.order = orderRisk.getOrDefault(id, "1");
            JUDGES.put(session, j);
            return json("result", "1", "memberSessionId", session, "riskJudgeStatus", j.login, "riskJudgeStatusOrder", j.order);
        });
        // The judgement ends at the first poll after the login.
        APIS.put("RiskJudgeOtherChannel", c -> {
            String q = c.ex().getRequestURI().getQuery();
            Judge j = q == null ? null : JUDGES.get(form(q, false).getOrDefault("memberSessionId", ""));
            if (j == null) return json("result", "2", "errorCode", "E102", "errorMessage", "Unknown member session.");
            if (j.login.equals("0")) j.login = risk.getOrDefault(j.loginId, "1");
            return json("result", "1", "riskJudgeStatus", j.login, "riskJudgeStatusOrder", j.order);
        });
    }
}
