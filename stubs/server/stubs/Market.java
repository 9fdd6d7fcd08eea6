// Stand-in server: prices. Each pair's bid follows a seeded, mean-reverting random walk (ask = bid + spread);
// every price, candle and ratio is built from that walk. Written from fxapi/APIGetMarketInfo, APIGetFourPriceToday,
// APIGetMultiChart (and PLChartDataSupplier), APIGetFourPrice, APIGetSwapList, APIGetBuySellRatio,
// APIGetPriceDistributionRatio, APIGetASSpeedData, HycosGetIndexes,
// and fxapi/socket (Message, DenbunFeed/OHLC/MarginRatio/Login/SSOLogin, SocketConnector).
package stubs;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import static stubs.StubServer.*;

public final class Market {
    // ---- Controls ----
    /** Standard deviation of one second's move, in pips; the spread in pips; the tick period (0: only step() moves). */
    public static volatile double stepPips = 0.3, spreadPips = 0.4;
    public static volatile long tickMillis = 500;
    /** Leverage: the one margin ratio (100 / leverage %) of the feed, the rate list and the book (Trading); HKD per USD (USD/HKD's walk reverts to it; an HKD customer's opening cash). */
    public static volatile double leverage = 20, hkdPerUsd = 7.8;
    /** Policy rates (% a year) per currency: the daily swap per 10,000 units comes from their difference. */
    public static final Map<String, Double> RATES = new ConcurrentHashMap<>(Map.of("USD", 5.25, "JPY", 0.1, "EUR", 4.0,
            "GBP", 5.0, "AUD", 4.35, "NZD", 5.5, "CAD", 5.0, "CHF", 1.5, "HKD", 5.75));
    /** Mid of each pair's walk (by name; others 100 or 1); the walk reverts to it. */
    public static final Map<String, Double> BASE = new ConcurrentHashMap<>(Map.ofEntries(Map.entry("USD/JPY", 150.0), Map.entry("EUR/USD", 1.085),
            Map.entry("GBP/USD", 1.27), Map.entry("AUD/USD", 0.66), Map.entry("EUR/JPY", 162.8), Map.entry("GBP/JPY", 190.5), Map.entry("AUD/JPY", 99.0),
            Map.entry("NZD/USD", 0.61), Map.entry("USD/CHF", 0.88), Map.entry("USD/CAD", 1.36), Map.entry("EUR/AUD", 1.644), Map.entry("GBP/AUD", 1.924),
            Map.entry("USD/HKD", hkdPerUsd)));
    /** The customer's order power and position rows (pair, buySell, qty, avgRate, bookPL) for this class's APIGetASSpeedData, which Trading.install replaces with its own. */
    public static volatile BiFunction<Sessions.Customer, Integer, Double> orderPower = (u, p) -> 0.0;
    public static volatile BiFunction<Sessions.Customer, Integer, List<String>> positionRows = (u, p) -> List.of();
    static volatile long seed = 1;

    /** [control] the walk's step and spread (pips) and tick period (ms, 0: only step() moves prices). */
    public static void setWalk(double step, double spread, long tick) { stepPips = step; spreadPips = spread; tickMillis = tick; }
    /** [control] restarts every walk (history included) from the seed. */
    public static synchronized void setSeed(long s) { seed = s; S.clear(); }
    /** [control] one tick of every walk now, pushed to the WebSocket subscribers. */
    public static void step() { long now = clock.millis(); for (String[] s : symbols) series(Integer.parseInt(s[0])); for (Series s : S.values()) s.tick(now); push(); }
    /** [control] puts the pair's bid at the given price now (the walk goes on from there). */
    public static void setBid(int pair, double bid) { Series s = series(pair); synchronized (s) { s.add(Math.max(clock.millis(), s.t[s.n - 1] + 1), bid); } push(); }
    public static double bid(int pair) { Series s = series(pair); return s.r(s.last()); }
    public static double ask(int pair) { Series s = series(pair); return s.r(s.last() + spreadPips * s.pip); }

    /** One pair's walk: times (epoch ms) and bids, oldest first. */
    static final class Series {
        long[] t = new long[40000]; double[] v = new double[40000]; int n;
        final int digits; final double pip, base; final Random rnd; double y;
        Series(int pair, int digits, double base) {
            this.digits = digits; pip = Math.pow(10, 1 - digits); this.base = base;
            rnd = new Random(seed * 1_000_003L + pair);
            long now = clock.millis(), day = 86_400_000L;
            // Coarse far back, fine near now: 1 day, 2 hours, 5 minutes, 15 seconds.
            long[][] seg = {{now - 7300 * day, day}, {now - 1200 * day, 7_200_000L}, {now - 30 * day, 300_000L}, {now - day, 15_000L}};
            for (int i = 0; i < seg.length; i++)
                for (long x = seg[i][0]; x < (i + 1 < seg.length ? seg[i + 1][0] : now + 1); x += seg[i][1]) tick(x);
        }
        synchronized void tick(long now) {
            long time = n == 0 ? now : Math.max(now, t[n - 1] + 1), dt = n == 0 ? 0 : Math.max(time - t[n - 1], 250);
            y += -y * dt / (90 * 86_400_000.0) + stepPips * pip / base * Math.sqrt(dt / 1000.0) * rnd.nextGaussian();
            add(time, base * Math.exp(y));
        }
        synchronized void add(long time, double bid) {
            if (n == t.length) { t = Arrays.copyOf(t, n * 2); v = Arrays.copyOf(v, n * 2); }
            t[n] = time; v[n++] = bid; y = Math.log(bid / base);
        }
        synchronized double last() { return v[n - 1]; }
        synchronized long lastTime() { return t[n - 1]; }
        double r(double x) { return Math.round(x * Math.pow(10, digits)) / Math.pow(10, digits); }
        String f(double x) { return String.format(java.util.Locale.ROOT, "%." + digits + "f", r(x)); }
        String a(double bid) { return f(r(bid) + spreadPips * pip); }
        int idx(long x) { int i = Arrays.binarySearch(t, 0, n, x); if (i < 0) return -i - 1; while (i > 0 && t[i - 1] == x) i--; return i; }
        /** {open, high, low, close, highTime, lowTime, count} of the bids in [from, to); a flat bar at the last price if none; null before the history. */
        synchronized double[] bar(long from, long to) {
            int i = idx(from), j = idx(to);
            if (i == j) return i == 0 ? null : new double[] {v[i - 1], v[i - 1], v[i - 1], v[i - 1], t[i - 1], t[i - 1], 0};
            double[] b = {v[i], v[i], v[i], v[j - 1], t[i], t[i], j - i};
            for (int k = i; k < j; k++) {
                if (v[k] > b[1]) { b[1] = v[k]; b[4] = t[k]; }
                if (v[k] < b[2]) { b[2] = v[k]; b[5] = t[k]; }
            }
            return b;
        }
    }
    static final Map<Integer, Series> S = new ConcurrentHashMap<>();
    static String[] symbol(int pair) { return java.util.stream.Stream.concat(symbols.stream(), java.util.stream.Stream.<String[]>of(USD_HKD)).filter(s -> s[0].equals("" + pair)).findFirst().orElse(null); }
    static Series series(int pair) {
        return S.computeIfAbsent(pair, k -> {
            String[] s = symbol(k);
            int digits = s == null ? 2 : Integer.parseInt(s[7]);
            return new Series(k, digits, s != null && BASE.containsKey(s[3]) ? BASE.get(s[3]) : digits == 3 ? 100.0 : 1.0);
        });
    }

    // ---- Time: epoch ms <-> the app's 17-digit yyyyMMddHHmmssSSS, bar starts in the stub clock's zone ----
    static String stamp(long ms) { return String.format("%tY%<tm%<td%<tH%<tM%<tS%<tL", ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), clock.getZone())); }
    static long ms(String d) {
        LocalDateTime x = LocalDateTime.of(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)), Integer.parseInt(d.substring(6, 8)), 0, 0);
        if (d.length() >= 17) x = x.plusHours(Long.parseLong(d.substring(8, 10))).plusMinutes(Long.parseLong(d.substring(10, 12)))
                .plusSeconds(Long.parseLong(d.substring(12, 14))).plusNanos(Long.parseLong(d.substring(14, 17)) * 1_000_000);
        return x.atZone(clock.getZone()).toInstant().toEpochMilli();
    }
    static ZonedDateTime z(long ms) { return Instant.ofEpochMilli(ms).atZone(clock.getZone()); }
    static long len(String p) { return Long.parseLong(p.substring(0, p.length() - 1)) * (p.endsWith("H") ? 3_600_000L : 60_000L); }
    /** Start of the bar of period p (PeriodCode) holding ms. */
    static long floor(String p, long ms) {
        ZonedDateTime d = z(ms).truncatedTo(ChronoUnit.DAYS);
        return switch (p) {
            case "D" -> d.toInstant().toEpochMilli();
            case "W" -> d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toInstant().toEpochMilli();
            case "M" -> d.withDayOfMonth(1).toInstant().toEpochMilli();
            default -> { long day = d.toInstant().toEpochMilli(); yield day + (ms - day) / len(p) * len(p); }
        };
    }
    static long shift(String p, long start, int k) {
        return switch (p) {
            case "D" -> z(start).plusDays(k).toInstant().toEpochMilli();
            case "W" -> z(start).plusWeeks(k).toInstant().toEpochMilli();
            case "M" -> z(start).plusMonths(k).toInstant().toEpochMilli();
            default -> start + k * len(p);
        };
    }
    /** Bars {start, o, h, l, c} of period p: the last cnt up to now, or those from the one holding `from` (to `to`). */
    static List<double[]> bars(Series s, String p, int cnt, Long from, Long to) {
        long now = Math.max(clock.millis(), s.lastTime()), end = to == null ? now : Math.min(to, now);
        List<double[]> out = new ArrayList<>();
        if (p.equals("T")) {
            synchronized (s) {
                int j = s.idx(end + 1), i = from == null ? Math.max(0, j - cnt) : s.idx(from);
                for (int k = i; k < j && out.size() < 2000; k++) out.add(new double[] {s.t[k], s.v[k], s.v[k], s.v[k], s.v[k]});
            }
            return out;
        }
        long start = floor(p, from != null ? from : end);
        if (from == null) start = shift(p, start, 1 - cnt);
        for (; start <= end && out.size() < 2000; start = shift(p, start, 1)) {
            double[] b = s.bar(start, shift(p, start, 1));
            if (b != null) out.add(new double[] {start, b[0], b[1], b[2], b[3]});
        }
        return out;
    }

    // ---- Money: the book's currency (USD, or HKD on the HKD book) ----
    static double mid(int pair) { return (bid(pair) + ask(pair)) / 2; }
    /** The value of one unit of currency ccy in USD, from the mids of the pairs against USD (as the app converts). */
    static double usd(String ccy) {
        if (ccy.equals("USD")) return 1;
        for (String[] s : symbols("live-hkd")) {
            if (s[3].equals(ccy + "/USD")) return mid(Integer.parseInt(s[0]));
            if (s[3].equals("USD/" + ccy)) return 1 / mid(Integer.parseInt(s[0]));
        }
        return ccy.equals("HKD") ? 1 / hkdPerUsd : 1;
    }
    static double book(String book, double usd) { return book.equals("live-hkd") ? usd / usd("HKD") : usd; }
    static String money(double x) { return String.format(java.util.Locale.ROOT, "%.2f", x); }
    /** Margin of one trade unit (symbol list column 6) at the mid by the margin ratio, rounded up to the cent as the app rounds
     *  its own (Symbols.getMargin), and buy swap per 10,000 units a day; in the book's currency. */
    public static double margin(String book, int pair) {
        String[] s = symbol(pair);
        return Math.ceil(book(book, Integer.parseInt(s[6]) * mid(pair) * usd(s[3].substring(4)) / leverage) * 100 - 1e-6) / 100;
    }
    public static double buySwap(String book, int pair) {
        String n = symbol(pair)[3];
        return book(book, 10000 * usd(n.substring(0, 3)) * (RATES.getOrDefault(n.substring(0, 3), 0.0) - RATES.getOrDefault(n.substring(4), 0.0)) / 100 / 365);
    }
    public static double sellSwap(String book, int pair) { double b = buySwap(book, pair); return -b - Math.abs(b) * 0.1; }

    /** Today's {open, high, low, close, highTime, lowTime} and yesterday's close, of the bids. */
    static double[] today(Series s) {
        long day = floor("D", clock.millis());
        double[] d = s.bar(day, Long.MAX_VALUE), y = s.bar(shift("D", day, -1), day);
        return new double[] {d[0], d[1], d[2], d[3], d[4], d[5], y == null ? d[0] : y[3], s.lastTime()};
    }
    static List<String[]> wanted(Call c, String key) { return symbols(c.book()).stream().filter(s -> c.p().get(key) == null || s[0].equals(c.p().get(key))).toList(); }

    public static void install() {
        // pair, bidOpen, askOpen, bidHigh, askHigh, bidLow, askLow, bid, ask, bidDate, askDate, bidChange, askChange, sellSwap, buySwap, margin
        APIS.put("APIGetMarketInfo", c -> ok(wanted(c, "tkt").stream().map(x -> {
            int p = Integer.parseInt(x[0]); Series s = series(p); double[] d = today(s); String t = stamp((long) d[7]);
            return row(p, s.f(d[0]), s.a(d[0]), s.f(d[1]), s.a(d[1]), s.f(d[2]), s.a(d[2]), s.f(d[3]), s.a(d[3]), t, t,
                    s.f(d[3] - d[6]), s.f(d[3] - d[6]), money(sellSwap(c.book(), p)), money(buySwap(c.book(), p)), money(margin(c.book(), p)));
        }).toArray(String[]::new)));
        APIS.put("APIGetFourPriceToday", c -> ok(wanted(c, "tkt").stream().map(x -> {
            int p = Integer.parseInt(x[0]); Series s = series(p); double[] d = today(s); String t = stamp((long) d[7]);
            String rate = String.format(java.util.Locale.ROOT, "%.2f", (d[3] - d[6]) / d[6] * 100);
            return row(p, stamp(floor("D", clock.millis())), s.f(d[0]), s.a(d[0]), s.f(d[1]), stamp((long) d[4]), s.a(d[1]), stamp((long) d[4]),
                    s.f(d[2]), stamp((long) d[5]), s.a(d[2]), stamp((long) d[5]), s.f(d[3]), s.a(d[3]), s.f(d[6]), s.a(d[6]),
                    s.f(d[3] - d[6]), s.f(d[3] - d[6]), rate, rate, t, t);
        }).toArray(String[]::new)));
        // cht[i].tkt, .ynt, then .cnt (snapshot) or .yfd/.ytd (later polls): "tkt ynt n" and n rows per series.
        APIS.put("APIGetMultiChart", c -> {
            List<String> out = new ArrayList<>();
            for (int i = 0; c.p().containsKey("cht[" + i + "].tkt"); i++) {
                String k = "cht[" + i + "].", p = c.p().get(k + "ynt"), yfd = c.p().get(k + "yfd"), ytd = c.p().get(k + "ytd");
                int pair = Integer.parseInt(c.p().get(k + "tkt"));
                if (symbol(pair) == null) { out.add(row(pair, p, 0)); continue; }
                Series s = series(pair);
                List<double[]> b = bars(s, p, Integer.parseInt(c.p().getOrDefault(k + "cnt", "200")), yfd == null ? null : ms(yfd), ytd == null ? null : ms(ytd));
                out.add(row(pair, p, b.size()));
                for (double[] x : b) out.add(row(stamp((long) x[0]), s.f(x[1]), s.a(x[1]), s.f(x[2]), s.a(x[2]), s.f(x[3]), s.a(x[3]), s.f(x[4]), s.a(x[4])));
            }
            return ok(out.toArray(String[]::new));
        });
        // Sell share: 50% moved against the move since the reference (day open for orders, an hour ago for positions).
        APIS.put("APIGetBuySellRatio", c -> {
            List<String> out = new ArrayList<>(List.of(ts()));
            boolean orders = "1".equals(c.p().get("orderpositionkbn")), people = "2".equals(c.p().get("quantitypeoplekbn"));
            for (String[] x : symbols) {
                Series s = series(Integer.parseInt(x[0]));
                double ref = orders ? today(s)[0] : s.bar(clock.millis() - 3_600_000L, clock.millis() - 3_600_000L)[3];
                long sell = Math.max(5, Math.min(95, 50 + Math.round((s.last() - ref) / s.pip / (people ? 4 : 2))));
                out.add(row(x[0], sell, 100 - sell));
            }
            return ok(out.toArray(String[]::new));
        });
        // Twenty 5-pip levels around the bid; each level's share of today's ticks, as sell above the bid, buy below.
        APIS.put("APIGetPriceDistributionRatio", c -> {
            Series s = series(Integer.parseInt(c.p().get("tkt")));
            double step = 5 * s.pip, mid = Math.floor(s.last() / step) * step;
            int[] h = new int[20]; int all = 0;
            synchronized (s) {
                for (int k = s.idx(floor("D", clock.millis())); k < s.n; k++, all++) {
                    int i = (int) Math.floor((s.v[k] - mid) / step) + 10;
                    if (i >= 0 && i < 20) h[i]++;
                }
            }
            List<String> out = new ArrayList<>(List.of(ts()));
            for (int i = 19; i >= 0; i--) {
                String pct = String.format(java.util.Locale.ROOT, "%.1f", all == 0 ? 0.0 : 100.0 * h[i] / all);
                out.add(row(s.f(mid + (i - 10) * step), i >= 10 ? pct : "0.0", i < 10 ? pct : "0.0"));
            }
            return ok(out.toArray(String[]::new));
        });
        // orderPower, conv1 pair/bid/ask/ptn, conv2 pair/bid/ask/ptn (symbol list cols 14-16), then the position rows.
        Sessions.on("APIGetASSpeedData", (c, u) -> {
            int p = Integer.parseInt(c.p().get("tkt"));
            String[] x = symbol(p);
            if (x == null) return fail(1, 1300, "Unknown currency pair.");
            List<String> out = new ArrayList<>();
            int c1 = Integer.parseInt(x[14]), c2 = Integer.parseInt(x[16]);
            out.add(row(money(orderPower.apply(u, p)), c1, c1 == 0 ? 0 : bid(c1), c1 == 0 ? 0 : ask(c1), x[15], c2, c2 == 0 ? 0 : bid(c2), c2 == 0 ? 0 : ask(c2), 0));
            out.addAll(positionRows.apply(u, p));
            return ok(out.toArray(String[]::new));
        });
        // HycosGetIndexes: infoType, indexCode, market, commodity, ticker, month, close, yield, change, changeRate, time, delay(0), chartURL.
        APIS.put("GetMarketInfo", c -> ok(Arrays.stream(new String[][] {{"1", "IND01", "-1", "38000"}, {"2", "IND90", "-2", "39000"}, {"2", "IND91", "-3", "16000"}})
                .map(x -> { Series s = S.computeIfAbsent(Integer.parseInt(x[2]), k -> new Series(k, 2, Double.parseDouble(x[3]))); double[] d = today(s);
                    return row(x[0], x[1], "", "", "", "", s.f(d[3]), "", s.f(d[3] - d[6]), s.f((d[3] - d[6]) / d[6] * 100), stamp((long) d[7]), 0, HOST + "/web/INDEX_CHART?code=" + x[1]); })
                .toArray(String[]::new)));
        // APIGetFourPrice: the bars of one pair (tkt, ynt, then cnt or yfd/ytd), as APIGetMultiChart's rows without its header.
        APIS.put("APIGetFourPrice", c -> {
            int pair = Integer.parseInt(c.p().get("tkt"));
            if (symbol(pair) == null) return fail(1, 1300, "Unknown currency pair.");
            Series s = series(pair); String yfd = c.p().get("yfd"), ytd = c.p().get("ytd");
            return ok(bars(s, c.p().get("ynt"), Integer.parseInt(c.p().getOrDefault("cnt", "200")), yfd == null ? null : ms(yfd), ytd == null ? null : ms(ytd))
                    .stream().map(x -> row(stamp((long) x[0]), s.f(x[1]), s.a(x[1]), s.f(x[2]), s.a(x[2]), s.f(x[3]), s.a(x[3]), s.f(x[4]), s.a(x[4]))).toArray(String[]::new));
        });
        // APIGetSwapList: pair, sellSwap, buySwap (per 10,000 a day, the book's currency), today's date.
        APIS.put("APIGetSwapList", c -> ok(wanted(c, "tkt").stream().map(x -> row(x[0], money(sellSwap(c.book(), Integer.parseInt(x[0]))),
                money(buySwap(c.book(), Integer.parseInt(x[0]))), stamp(floor("D", clock.millis())))).toArray(String[]::new)));
        listen();
    }

    // ---- WebSocket (Denbun): 42-byte big-endian header, then key\0value\0 pairs; a server row ends with an extra \0 ----
    static final class Conn { volatile Sessions.Customer who; final Map<Integer, Object[]> subs = new ConcurrentHashMap<>(); }
    static final List<WebSocket> CONNS = new java.util.concurrent.CopyOnWriteArrayList<>();

    static ByteBuffer denbun(int msgId, int status, int uniqueNo, List<String[]> rows) {
        ByteBuffer b = ByteBuffer.allocate(64 + rows.stream().mapToInt(r -> Arrays.stream(r).mapToInt(x -> x.getBytes(StandardCharsets.UTF_8).length + 1).sum() + 1).sum());
        b.putInt(0).put("0000".getBytes()).put(String.format("%06d", msgId).getBytes()).put((byte) ('0' + status))
                .put("0000000000".getBytes()).putLong(0).putInt(uniqueNo).putInt(rows.size()).put((byte) '4');
        for (String[] r : rows) { for (String x : r) b.put(x.getBytes(StandardCharsets.UTF_8)).put((byte) 0); b.put((byte) 0); }
        b.putInt(0, b.position()).flip();
        return b;
    }
    static String[] feedRow(int p, String book) {
        Series s = series(p); double[] d = today(s); String[] x = symbol(p); String t = stamp((long) d[7]);
        return new String[] {"F010", "" + p, "F040", x[6], "F050", s.f(d[3]), "F060", s.a(d[3]), "F070", s.f(d[0]), "F080", s.f(d[1]),
            "F090", stamp((long) d[4]), "F100", s.f(d[2]), "F110", stamp((long) d[5]), "F120", s.f(d[3] - d[6]), "F130", s.a(d[0]), "F140", s.a(d[1]),
            "F150", stamp((long) d[4]), "F160", s.a(d[2]), "F170", stamp((long) d[5]), "F180", s.f(d[3] - d[6]), "F190", s.f(d[6]), "F200", s.a(d[6]),
            "F210", t, "F220", money(sellSwap(book, p)), "F230", money(buySwap(book, p)), "F240", x[7], "F250", x[4]};
    }
    static String[] ohlcRow(Series s, int p, String period, double[] x) {
        return new String[] {"F010", "" + p, "F110", period, "F020", s.f(x[1]), "F030", s.f(x[2]), "F040", s.f(x[3]), "F050", s.f(x[4]),
            "F060", s.a(x[1]), "F070", s.a(x[2]), "F080", s.a(x[3]), "F090", s.a(x[4]), "F100", stamp((long) x[0])};
    }
    /** The rows a subscription {kind, resultId, book, args...} gets now (snapshot: its whole OHLC history). */
    static List<String[]> rows(Object[] sub, boolean snapshot) {
        List<String[]> out = new ArrayList<>();
        String book = (String) sub[2];
        switch ((String) sub[0]) {
            case "feed" -> { for (int p : (int[]) sub[3]) if (symbol(p) != null) out.add(feedRow(p, book)); }
            case "margin" -> symbols(book).forEach(x -> out.add(new String[] {"F010", x[0], "F020", money(100 / leverage)}));   // the ratio in %
            default -> {
                int p = (int) sub[3]; String period = (String) sub[4];
                if (symbol(p) == null) return out;   // a pair the stub does not list has no candles
                Series s = series(p);
                List<double[]> b = bars(s, period, snapshot ? (int) sub[5] : 1, null, null);
                b.forEach(x -> out.add(ohlcRow(s, p, period, x)));
            }
        }
        return out;
    }
    static void push() {
        for (WebSocket w : CONNS) {
            Conn k = w.getAttachment();
            if (k != null && w.isOpen()) k.subs.forEach((u, sub) -> { List<String[]> r = rows(sub, false); if (!r.isEmpty()) w.send(denbun((int) sub[1], 0, u, r)); });
        }
    }
    static void receive(WebSocket w, ByteBuffer b) {
        Conn k = w.getAttachment();
        int end = Math.min(b.limit(), b.getInt(0)), id = Integer.parseInt(new String(b.array(), b.arrayOffset() + 8, 6, StandardCharsets.US_ASCII)), un = b.getInt(33);
        List<String[]> kv = new ArrayList<>();
        for (int i = 42, j; i < end; i = j + 1) {
            j = i; while (j < end && b.get(j) != 0) j++;
            String s = new String(b.array(), b.arrayOffset() + i, j - i, StandardCharsets.UTF_8);
            if (kv.isEmpty() || kv.get(kv.size() - 1)[1] != null) kv.add(new String[] {s, null}); else kv.get(kv.size() - 1)[1] = s;
        }
        String book = w.getResourceDescriptor().endsWith("hkd") ? "live-hkd" : "live-usd", f010 = kv.isEmpty() ? null : kv.get(0)[1];
        if (id == 100001 || id == 100021) {
            Sessions.Customer u = id == 100001 ? Sessions.check(f010, kv.size() > 1 ? kv.get(1)[1] : null, book) : Sessions.takeSsoKey(f010);
            k.who = u != null && u.book.equals(book) ? u : null;
            w.send(denbun(id + 1, k.who == null ? 1 : 0, un, List.of()));
            return;
        }
        if (k.who == null) return;
        Object[] sub = switch (id) {
            case 101001, 101011 -> new Object[] {"feed", id + 1, book, kv.stream().filter(x -> x[0].equals("F010")).mapToInt(x -> Integer.parseInt(x[1])).toArray()};
            case 100551 -> new Object[] {"margin", id + 1, book};
            case 101101, 101111 -> new Object[] {"ohlc", id + 1, book, Integer.parseInt(f010), kv.get(1)[1],
                kv.stream().filter(x -> x[0].equals("F050")).map(x -> Integer.parseInt(x[1])).findFirst().orElse(200)};
            default -> null; // a stop (100553, 101003, 101013, 101103, 101113) names its request by uniqueNo
        };
        if (sub == null) { k.subs.remove(un); return; }
        w.send(denbun((int) sub[1], 0, un, rows(sub, true)));   // the snapshot first: the ticker's pushes follow it
        k.subs.put(un, sub);
    }
    static volatile WebSocketServer ws;
    /** Starts the ticker and the WebSocket server where the URL list's SOCKET_APIURL_* point (StubServer.socketBase). */
    static synchronized void listen() {
        if (ws != null) return;
        URI u = URI.create(socketBase);
        Thread t = new Thread(() -> {
            ws = new WebSocketServer(new InetSocketAddress(u.getHost(), u.getPort())) {
                public void onOpen(WebSocket w, ClientHandshake h) { w.setAttachment(new Conn()); CONNS.add(w); }
                public void onClose(WebSocket w, int code, String reason, boolean remote) { CONNS.remove(w); }
                public void onMessage(WebSocket w, String text) {}
                public void onMessage(WebSocket w, ByteBuffer b) { try { receive(w, b); } catch (RuntimeException e) { e.printStackTrace(); } }
                public void onError(WebSocket w, Exception e) { System.err.println("Market socket: " + e); }
                public void onStart() {}
            };
            ws.setReuseAddr(true);
            ws.setConnectionLostTimeout(0);
            ws.run();
        }, "stub-socket");
        t.setDaemon(true);
        t.start();
        Thread ticker = new Thread(() -> {
            while (true) {
                try { Thread.sleep(Math.max(tickMillis, 50)); if (tickMillis > 0) step(); } catch (Exception e) { e.printStackTrace(); }
            }
        }, "stub-ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** CircleMeterChartFolio (read by screens/CircleScreen as text): per period {"list":[[pair,"form"],...]}, pairs ascending;
     *  the form is "11" when the bid rose over the last 20 periods, else "21". */
    static String chartForm() {
        String[][] per = {{"M", "2592000000"}, {"W", "604800000"}, {"D", "86400000"}, {"h8", "28800000"}, {"h4", "14400000"}, {"h2", "7200000"},
            {"h1", "3600000"}, {"m30", "1800000"}, {"m15", "900000"}, {"m10", "600000"}, {"m5", "300000"}, {"m1", "60000"}};
        StringBuilder b = new StringBuilder("{");
        for (String[] p : per) {
            b.append(b.length() > 1 ? "," : "").append('"').append(p[0]).append("\":{\"list\":[");
            List<Integer> pairs = symbols.stream().map(x -> Integer.parseInt(x[0])).sorted().toList();
            for (int pair : pairs) {
                Series s = series(pair); double then;
                synchronized (s) { long at = s.t[s.n - 1] - 20 * Long.parseLong(p[1]); int k = s.n - 1; while (k > 0 && s.t[k] > at) k--; then = s.v[k]; }
                b.append(pair == pairs.get(0) ? "" : ",").append('[').append(pair).append(",\"").append(s.last() > then ? "11" : "21").append("\"]");
            }
            b.append("]}");
        }
        return b.append("}").toString();
    }
}
