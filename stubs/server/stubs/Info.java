// Stand-in server: information. News (the stub writes market reports from its own price walk, and a test
// may add more), member notices with per-customer read/deleted state, unread counts and push settings per customer.
// Written from fxapi/APIGetNews, APIGetNewsBody, APIGetInfoList, APIGetInfoBody, APIUpdInfoRead, APIGetUnreadCnt,
// APIGetPushSetting(Info|News) and APIUpdPushSetting(Info|News).
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import static stubs.StubServer.*;

public final class Info {
    /** A news item: NewsSourceCode (RTRS, FISCOFX, GLI), NewsCategoryCode (1-6, 99), time (epoch ms), lines of body. */
    public record News(String code, String source, String category, long time, String header, String body) {}
    /** A notice: InfoKbnCode (1-4), deletable, urgent, time (epoch ms), html (StoryTypeCode 1) or text body. */
    public record Notice(String no, String headline, String kind, boolean deletable, boolean urgent, long time, boolean html, String body) {}
    public static final List<News> NEWS = new CopyOnWriteArrayList<>();
    public static final List<Notice> NOTICES = new CopyOnWriteArrayList<>();
    /** Per customer number: notices read, notices deleted, push flags ("execution", "info", "news" -> "1"/"0"). */
    public static final Map<String, Set<String>> READ = new ConcurrentHashMap<>(), DELETED = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, String>> PUSH = new ConcurrentHashMap<>();
    /** [control] news rows per APIGetNews page. */
    public static volatile int newsPageSize = 20;
    static final String[][] SOURCES = {{"RTRS", "Reuters"}, {"FISCOFX", "Fisco FX"}, {"GLI", "GLI"}};
    static final String[] GENRES = {"", "News flash", "Statements", "Comment", "Economic indicators", "Technical", "Market conditions"};

    public static News addNews(String source, String category, String header, String body) {
        return addNews(source, category, clock.millis(), header, body);
    }
    static synchronized News addNews(String source, String category, long time, String header, String body) {
        News n = new News(String.format("N%06d", NEWS.size() + 1), source, category, time, header.replace('\t', ' '), body.replace('\t', ' '));
        int i = 0;
        while (i < NEWS.size() && NEWS.get(i).time() >= time) i++;
        NEWS.add(i, n); // newest first
        return n;
    }
    public static synchronized Notice addNotice(String headline, String body, String kind, boolean deletable, boolean urgent) {
        Notice n = new Notice("" + (NOTICES.size() + 1), headline, kind, deletable, urgent, clock.millis(), false, body);
        NOTICES.add(0, n);
        return n;
    }
    static Set<String> set(Map<String, Set<String>> m, Sessions.Customer u) { return m.computeIfAbsent(u.no, k -> ConcurrentHashMap.newKeySet()); }
    static List<Notice> visible(Sessions.Customer u) { return NOTICES.stream().filter(n -> !set(DELETED, u).contains(n.no())).toList(); }
    /** Notices the customer has not read (APIGetUnreadCnt, the login row's unread flag). */
    public static int unread(Sessions.Customer u) { return (int) visible(u).stream().filter(n -> !set(READ, u).contains(n.no())).count(); }
    static Notice notice(String no) { return NOTICES.stream().filter(n -> n.no().equals(no)).findFirst().orElse(null); }

    /** Hourly market reports of the last day, from the walk's bars; a daily summary per pair, newer than the reports. */
    static void marketReports() {
        long now = clock.millis(), hour = Market.floor("1H", now);
        for (String[] x : symbols) {
            int p = Integer.parseInt(x[0]);
            Market.Series s = Market.series(p);
            for (int h = 24; h >= 1; h -= 3) {
                double[] b = s.bar(hour - h * 3_600_000L, hour - (h - 3) * 3_600_000L);
                if (b == null) continue;
                double pips = (b[3] - b[0]) / s.pip;
                String[] src = SOURCES[(p + h) % 3];
                addNews(src[0], Math.abs(pips) > 20 ? "1" : "6", hour - (h - 3) * 3_600_000L,
                        String.format(java.util.Locale.ROOT, "%s %s %.1f pips to %s", x[3], pips >= 0 ? "rises" : "falls", Math.abs(pips), s.f(b[3])),
                        String.format(java.util.Locale.ROOT, "%s opened the three hours at %s, traded between %s and %s\nand stood at %s.",
                                x[3], s.f(b[0]), s.f(b[2]), s.f(b[1]), s.f(b[3])));
            }
            double[] d = Market.today(s);
            addNews("FISCOFX", "5", Math.max(now - 60_000L, hour + 1), x[3] + " technical view: day range " + s.f(d[2]) + " - " + s.f(d[1]),
                    "Open " + s.f(d[0]) + ", high " + s.f(d[1]) + ", low " + s.f(d[2]) + ", last " + s.f(d[3]) + ".\nPrevious close " + s.f(d[6]) + ".");
        }
    }

    public static void install() {
        NOTICES.add(new Notice("3", "Scheduled maintenance this weekend", "4", false, false, clock.millis() - 3_600_000L, false,
                "The trading system stops on Saturday from 06:00 to 12:00 for maintenance.\\nOrders placed before that stay valid."));
        NOTICES.add(new Notice("2", "New currency pairs", "1", true, false, clock.millis() - 86_400_000L, true,
                "<p>More currency pairs can now be traded.</p>"));
        NOTICES.add(new Notice("1", "Welcome to the trading app", "2", true, false, clock.millis() - 7 * 86_400_000L, false,
                "Thank you for opening an account.\\nPlease read the trading rules before your first order."));
        marketReports();

        // newsCode, source, bodyDate, execDate, bodyCode, header, bodyDay, bodyTime, sourceName, category, genre, redTextFlag
        APIS.put("APIGetNews", c -> {
            Map<String, String> p = c.p();
            Long from = p.containsKey("nfd") ? Market.ms(p.get("nfd")) : null, to = p.containsKey("ntd") ? Market.ms(p.get("ntd")) : null;
            String kw = p.getOrDefault("kwd", "").toLowerCase(), ex = p.get("ex.nsk");
            List<String> out = new ArrayList<>();
            boolean after = ex == null;
            for (News n : NEWS) {
                if (!after) { after = n.code().equals(ex); continue; }
                if (from != null && n.time() < from || to != null && n.time() > to || p.containsKey("attr") && !n.source().equals(p.get("attr"))
                        || !kw.isEmpty() && !(n.header() + n.body()).toLowerCase().contains(kw)) continue;
                if (out.size() == newsPageSize) break;
                String t = Market.stamp(n.time()), src = n.source();
                for (String[] s : SOURCES) if (s[0].equals(src)) src = s[1];
                int cat = Integer.parseInt(n.category());
                out.add(row(n.code(), n.source(), t, t, n.code(), n.header(), t.substring(0, 8) + "000000000", t, src, n.category(),
                        cat < GENRES.length ? GENRES[cat] : "Other", cat == 1 ? 1 : 0));
            }
            return ok(out.toArray(String[]::new));
        });
        // The body in one row, its line breaks written as \n (NewsBodyFragment reads the first row and expands them).
        APIS.put("APIGetNewsBody", c -> NEWS.stream().filter(n -> n.code().equals(c.p().get("nsk")) && n.source().equals(c.p().get("attr"))
                        && Market.stamp(n.time()).startsWith(c.p().getOrDefault("nsd", "")))
                .findFirst().map(n -> ok(n.body().replace("\n", "\\n"))).orElse(fail(1, 1400, "The article was not found.")));

        // infono, headline, infoKbn, cnl, read, deleteFlag, emergency, updateDate
        // infono: the next page, the notices after that one (NoticeFragment.requestMore).
        Sessions.on("APIGetInfoList", (c, u) -> ok(visible(u).stream()
                .dropWhile(n -> c.p().containsKey("infono") && !c.p().get("infono").equals(n.no())).skip(c.p().containsKey("infono") ? 1 : 0)
                .filter(n -> !c.p().containsKey("efg") || c.p().get("efg").equals(n.urgent() ? "1" : "0"))
                .filter(n -> !"1".equals(c.p().get("ufg")) || !set(READ, u).contains(n.no()))
                .map(n -> row(n.no(), n.headline(), n.kind(), c.p().getOrDefault("cnl", "5"), set(READ, u).contains(n.no()) ? 1 : 0,
                        n.deletable() ? 1 : 0, n.urgent() ? 1 : 0, Market.stamp(n.time()))).toArray(String[]::new)));
        // storyType, body: one line, its line breaks written as the two characters \n (the app expands them).
        Sessions.on("APIGetInfoBody", (c, u) -> {
            Notice n = notice(c.p().get("infono"));
            return n == null || set(DELETED, u).contains(n.no()) ? fail(1, 1401, "The notice was not found.")
                    : ok(row(n.html() ? 1 : 0, n.body().replace("\t", " ").replace("\n", "\\n")));
        });
        // mode: 1 read, 2 delete (InfoProcessKbnCode).
        Sessions.on("APIUpdInfoRead", (c, u) -> {
            Notice n = notice(c.p().get("infono"));
            if (n == null) return fail(1, 1401, "The notice was not found.");
            if ("2".equals(c.p().get("mode"))) {
                if (!n.deletable()) return fail(1, 1402, "This notice cannot be deleted.");
                set(DELETED, u).add(n.no());
            }
            set(READ, u).add(n.no());
            return ok();
        });
        // Notices unread, then the alert counts {rate, economic, P/L} (Alerts.unread).
        Sessions.on("APIGetUnreadCnt", (c, u) -> { int[] a = Alerts.unread(u.data); return ok(row(unread(u), a[0], a[1], a[2])); });
        String[][] push = {{"", "execution", "executionalertflag"}, {"Info", "info", "infopushflag"}, {"News", "news", "newspushflag"}};
        for (String[] k : push) {
            Sessions.on("APIGetPushSetting" + k[0], (c, u) -> {
                String bad = Sessions.mine(c, u);
                return bad != null ? bad : ok(PUSH.computeIfAbsent(u.no, x -> new ConcurrentHashMap<>()).getOrDefault(k[1], "1"));
            });
            Sessions.on("APIUpdPushSetting" + k[0], (c, u) -> {
                String bad = Sessions.mine(c, u), v = c.p().get(k[2]);
                if (bad != null) return bad;
                if (!"0".equals(v) && !"1".equals(v)) return fail(1, 1403, "The setting is not valid.");
                PUSH.computeIfAbsent(u.no, x -> new ConcurrentHashMap<>()).put(k[1], v);
                return ok();
            });
        }
    }
}
