// Alerts of the stand-in server: rate, economic-indicator and profit/loss alerts per customer, their settings and
// what happened. Columns as the app's fxapi/API*Alert*.kt read them. Settings are checked against the current
// prices (Market) and floating P/L (Trading) whenever one of the customer's requests comes in (Trading.api).
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import stubs.StubServer.Call;
import static stubs.StubServer.*;

public final class Alerts {
    static final class Rate { int pair, fno; String status = "1", bidAsk, moreLess; double rate; }
    static final class PL { int no, write; Integer pair; double start, set; String status = "1"; }
    static final class State {
        final List<Rate> rates = new ArrayList<>(); final List<PL> pls = new ArrayList<>();
        /** Situations, newest last: rate {occurNo, date, pair, bidAsk, moreLess, body}; economic {occurNo, date, country, name, timing}; P/L {occurNo, date, pair, amount}. */
        final List<String[]> rateSits = new ArrayList<>(), ecoSits = new ArrayList<>(), plSits = new ArrayList<>();
        int eFlag, eTiming = 5, eImportance = 1, seq; List<String> countries = new ArrayList<>();
    }
    /** Every customer's alert state, for economic events (nothing in the app's APIs announces one). */
    static final List<Map<String, Object>> ALL = new CopyOnWriteArrayList<>();

    static State state(Map<String, Object> d) {
        return (State) d.computeIfAbsent("alerts", k -> { ALL.add(d); return new State(); });
    }
    /** [control] Forgets a customer's alerts and what they reported (a test starts from none). */
    public static void reset(Sessions.Customer u) { synchronized (u.data) { u.data.remove("alerts"); ALL.removeIf(m -> m == u.data); } }
    /** Unread counts {rate, economic, P/L} for Info's APIGetUnreadCnt: the situations not yet deleted. */
    public static int[] unread(Map<String, Object> d) {
        synchronized (d) { State s = state(d); return new int[] {s.rateSits.size(), s.ecoSits.size(), s.plSits.size()}; }
    }

    /** A watched rate alert fires when the price reaches its rate; a P/L alert when the floating P/L reaches its amount. */
    static void check(Map<String, Object> d) {
        State s = state(d);
        for (Rate r : s.rates) {
            if (!r.status.equals("1")) continue;
            double at = r.bidAsk.equals("1") ? Market.bid(r.pair) : Market.ask(r.pair);
            if (r.moreLess.equals("1") ? at < r.rate : at > r.rate) continue;
            r.status = "2";
            // body: the message, a literal "\n", then the rate (AlertStatusRow splits it so)
            s.rateSits.add(new String[] {"" + ++s.seq, ts(), "" + r.pair, r.bidAsk, r.moreLess, Trading.name(r.pair) + " "
                    + (r.bidAsk.equals("1") ? "BID" : "ASK") + (r.moreLess.equals("1") ? " at or above " : " at or below ")
                    + Trading.fmt(r.pair, r.rate) + "\\n" + Trading.fmt(r.pair, at)});
        }
        for (PL a : s.pls) {
            if (!a.status.equals("1")) continue;
            double pl = Trading.floating(d, a.pair);
            if (a.set >= a.start ? pl < a.set : pl > a.set) continue;
            a.status = "2";
            s.plSits.add(new String[] {"" + ++s.seq, ts(), a.pair == null ? "" : "" + a.pair, Trading.f(pl, 2)});
        }
    }

    /** An economic indicator is about to be announced (importance 0–2 stars): customers who asked for its country hear of it. */
    public static void economicEvent(String country, String name, int importance) {
        for (Map<String, Object> d : ALL) synchronized (d) {
            State s = state(d);
            if (s.eFlag == 1 && s.countries.contains(country) && importance >= s.eImportance - 1)
                s.ecoSits.add(new String[] {"" + ++s.seq, ts(), country, name, "" + s.eTiming});
        }
    }

    interface H { String answer(Call c, State s, Map<String, Object> d); }
    static void on(String name, H h) { Trading.api(name, (c, d) -> h.answer(c, state(d), d)); }

    public static void install() {
        // Rate alerts
        on("APIGetAlertSettingList", (c, s, d) -> ok(s.rates.stream().filter(r -> Trading.eq(c, "tkt", r.pair))
                .map(r -> row(r.pair, r.fno, r.status, r.bidAsk, Trading.fmt(r.pair, r.rate), r.moreLess)).toArray(String[]::new)));
        on("APISetAlertSetting", (c, s, d) -> {   // the pair's list as the screen holds it now
            int pair = Trading.i(c, "tkt");
            if (Trading.sym(pair) == null) return fail(1, 3101, "Unknown currency pair.");
            s.rates.removeIf(r -> r.pair == pair);
            for (int n = 1; c.p().containsKey("tka[" + n + "].srp"); n++) {
                String k = "tka[" + n + "].";
                Rate r = new Rate();
                r.pair = pair; r.fno = c.p().containsKey(k + "fno") ? Trading.i(c, k + "fno") : n; r.status = Trading.s(c, k + "ast", "1");
                r.bidAsk = Trading.s(c, k + "bbt", "1"); r.moreLess = Trading.s(c, k + "ult", "1"); r.rate = Trading.d(c, k + "srp");
                if (!r.status.equals("3")) s.rates.add(r);
            }
            return ok();
        });
        on("APIDelAlertSettingList", (c, s, d) -> { s.rates.removeIf(r -> Trading.eq(c, "tkt", r.pair)); return ok(); });
        on("APIGetAlertSituationList", (c, s, d) -> ok(page(s.rateSits, c).stream().map(x -> row((Object[]) x)).toArray(String[]::new)));
        on("APIGetAlertSituationListCnt", (c, s, d) -> ok("" + s.rateSits.size()));
        on("APIGetAlertWatchingCnt", (c, s, d) -> ok("" + s.rates.stream().filter(r -> r.status.equals("1")).count()));
        on("APIDelAlertSituation", (c, s, d) -> ok("" + delete(s.rateSits, c)));
        // Economic-indicator alerts
        on("APIGetEconomicAlertSettingList", (c, s, d) -> {
            List<String> rows = new ArrayList<>(List.of(row(s.eFlag, s.eTiming, s.eImportance)));
            rows.addAll(s.countries);
            return ok(rows.toArray(String[]::new));
        });
        on("APISetEconomicAlertSetting", (c, s, d) -> {
            s.eFlag = Trading.i(c, "economicalertflag"); s.eTiming = Trading.i(c, "timingcode"); s.eImportance = Trading.i(c, "importancecode");
            s.countries = Trading.keys(c, "list", "countrycode");
            return ok();
        });
        on("APIGetEconomicAlertSituationList", (c, s, d) -> ok(page(s.ecoSits, c).stream().map(x -> row((Object[]) x)).toArray(String[]::new)));
        on("APIGetAlertEconomicSituationListCnt", (c, s, d) -> ok("" + s.ecoSits.size()));
        on("APIDelEconomicAlertSituation", (c, s, d) -> ok("" + delete(s.ecoSits, c)));
        // Profit/loss alerts
        on("APIGetPLAlertSettingList", (c, s, d) -> ok(s.pls.stream()
                .map(a -> row(a.no, a.pair == null ? "" : a.pair, Trading.f(a.set, 0), a.write, a.status)).toArray(String[]::new)));
        on("APISetPLAlertSetting", (c, s, d) -> {
            PL a = null;
            for (PL x : s.pls) if (c.p().containsKey("alertno") && x.no == Trading.i(c, "alertno")) a = x;
            if (a == null) { a = new PL(); a.no = ++s.seq; s.pls.add(a); }
            a.pair = c.p().containsKey("tkt") ? Trading.i(c, "tkt") : null; a.start = Trading.d(c, "appraisalplbookamountstart");
            a.set = Trading.d(c, "appraisalplbookamountset"); a.write = Trading.i(c, "amountwriteflag"); a.status = "1";
            return ok();
        });
        on("APIDelPLAlertSettingList", (c, s, d) -> { s.pls.removeIf(a -> Trading.eq(c, "alertno", a.no)); return ok(); });
        on("APIGetPLAlertSituationList", (c, s, d) -> ok(page(s.plSits, c).stream().map(x -> row((Object[]) x)).toArray(String[]::new)));
        on("APIGetAlertPLSituationListCnt", (c, s, d) -> ok("" + s.plSits.size()));
        on("APIDelPLAlertSituation", (c, s, d) -> ok("" + delete(s.plSits, c)));
    }

    /** Newest first; occurno asks for the page after that one (AlertStatusFragment.requestMore). */
    static List<String[]> page(List<String[]> sits, Call c) {
        String after = c.p().get("occurno");
        List<String[]> l = new ArrayList<>();
        for (int n = sits.size() - 1; n >= 0; n--)
            if (after == null || after.isEmpty() || Integer.parseInt(sits.get(n)[0]) < Trading.i(c, "occurno")) l.add(sits.get(n));
        return l.subList(0, Math.min(l.size(), 50));
    }
    /** Deletes one situation (occurno) or all; answers how many are left (the badge number). */
    static int delete(List<String[]> sits, Call c) {
        sits.removeIf(x -> Trading.eq(c, "occurno", x[0]));
        return sits.size();
    }
}
