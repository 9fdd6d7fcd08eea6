// Trading half of the stand-in server: a small order book per customer on Market's prices (Market.bid/ask).
// Request keys and answer columns are those of the app's fxapi/API*.kt; codes those fxapi/hayabusa/*Code.kt parse.
// Waiting orders are checked against the current price whenever one of the customer's requests comes in
// (APIGetAccountInfo polls every few seconds while logged in), so no thread of its own is needed.
package stubs;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import stubs.StubServer.Call;
import static stubs.StubServer.*;

public final class Trading {
    /** Account terms: a new customer's cash (in USD; the HKD book gets its worth in HKD at Market.hkdPerUsd), ratio thresholds in %; the margin ratio is Market.leverage's. */
    public static volatile double initialCash = 1_000_000, preAlarm = 100, alarm = 70, losscut = 50;
    static final double NaN = Double.NaN;

    static final class Pos { String no, date; int pair, side, initial, amt; double open; }
    static final class Ord {
        String cgk, type, oc, cond, exp, date, last, status = "2", reason = "1", cancel = "0", execRate = "", execDate = "",
                posNo = "", posDate = "";
        int brk, no, pair, side, amt, chan, updates; double rate, trail, pl, posRate = NaN; Ord parent, oco;
        final Map<String, Integer> targets = new LinkedHashMap<>();
        boolean live() { return status.equals("1") || status.equals("2"); }
    }
    static final class Exec { String no, cgk, oc, orderDate, date, posRate = "", posDate = ""; int brk, pair, side, amt, chan; double rate, pl, bookPl, swap; }
    static final class Book {
        /** The book (its symbol list converts to its currency) and that currency. */
        final String book, ccy;
        double cash, deposit; int groups, orders, execs;
        Book(String book) { this.book = book; ccy = book.equals("live-hkd") ? "HKD" : "USD"; cash = deposit = initialCash * (ccy.equals("HKD") ? Market.hkdPerUsd : 1); }
        final List<Pos> pos = new ArrayList<>(); final List<Ord> ords = new ArrayList<>(); final List<Exec> done = new ArrayList<>();
    }

    interface H<T> { String answer(Call c, T state); }
    /** Registers an API answered for the session's customer, after the book and the alerts have seen the current prices. */
    static void api(String name, H<Map<String, Object>> h) {
        APIS.put(name, c -> {
            var cu = Sessions.customer(c);
            if (cu == null) return fail(3, 1001, "Please log in again.");
            synchronized (cu.data) { cu.data.computeIfAbsent("trading", k -> new Book(cu.book)); tick(cu.data); String out = h.answer(c, cu.data); tick(cu.data); return out; }
        });
    }
    static void on(String name, H<Book> h) { api(name, (c, d) -> h.answer(c, book(d))); }
    static Book book(Map<String, Object> d) { return (Book) d.get("trading"); }
    static void tick(Map<String, Object> d) { tick(book(d)); Alerts.check(d); }

    public static void install() {
        on("APINewOrderFOK", (c, b) -> streaming(c, b, false));
        on("APIASStreamingOrder", (c, b) -> streaming(c, b, true));
        on("APINewOrderLO", Trading::newLO);
        on("APINewOrderIFD", (c, b) -> newIFD(c, b, false));
        on("APINewOrderIFDOCO", (c, b) -> newIFD(c, b, true));
        on("APINewOrderOCO", Trading::newOCO);
        on("APIAmendOrder", (c, b) -> amend(c, b, "", "", ""));
        on("APIAmendOrderIFD", (c, b) -> amend(c, b, "sc.", "kc.", "IFD"));
        on("APIAmendOrderIFDOCO", (c, b) -> amend(c, b, "sc.", "kc.", "IFDOCO"));
        on("APIAmendOrderOCO", (c, b) -> amend(c, b, "", "", "OCO"));
        on("APICancelOrder", Trading::cancelOrder);
        on("APISettleOrder", (c, b) -> settleLeave(c, b, false));
        on("APISettleOrderOCO", (c, b) -> settleLeave(c, b, true));
        on("APISettleOrderFOK", Trading::settleFOK);
        on("APISettleOrderPosition", (c, b) -> bulk(c, b, b.pos.stream().filter(p -> keys(c, "tga", "tgk").contains(p.no)).toList()));
        on("APISettleOrderSummary", (c, b) -> bulk(c, b, b.pos.stream().filter(p -> summaryPicked(c, p)).toList()));
        on("APIAllSettleOrder", Trading::allSettle);
        on("APIGetPositionList", Trading::positionList);
        on("APIGetPosition", (c, b) -> ok(b.pos.stream().filter(p -> p.no.equals(c.p().get("execno")) && match(c, p))
                .map(p -> posRow(c, b, p, false)).toArray(String[]::new)));
        on("APIGetPositionSummary", Trading::summary);
        on("APIGetSettleOrderData", Trading::settleData);
        on("APIGetOrderHistory", Trading::history);
        on("APIGetOrderDetail", (c, b) -> ok(b.ords.stream().filter(o -> o.cgk.equals(c.p().get("cgk")) && ("" + o.brk).equals(c.p().get("brk")))
                .map(o -> detailRow(c, o)).toArray(String[]::new)));
        on("APIGetExecList", Trading::execList);
        on("APIGetAccountInfo", Trading::accountInfo);
        on("APIGetPLInfo", Trading::plInfo);
        on("APIGetASSpeedData", Trading::speedData);
    }

    // ---- Prices, conversion, margin ----
    static String[] sym(int pair) { return Market.symbol(pair); }
    /** The pair's row in the book's symbol list (its conversion columns). */
    static String[] sym(Book b, int pair) { for (String[] s : symbols(b.book)) if (s[0].equals("" + pair)) return s; return null; }
    static String name(int pair) { return sym(pair)[3]; }
    static double pip(int pair) { return Math.pow(10, -(Integer.parseInt(sym(pair)[9]) + 2)); }
    static String fmt(int pair, double v) { return Double.isNaN(v) ? "" : String.format(Locale.ROOT, "%." + sym(pair)[7] + "f", v); }
    static String f(double v, int digits) { return String.format(Locale.ROOT, "%." + digits + "f", v); }
    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    /** The price a trade on this side gets: a buy pays the ask, a sell gets the bid. */
    static double deal(int pair, int side) { return side == 1 ? Market.ask(pair) : Market.bid(pair); }
    static double mid(int pair) { return (Market.bid(pair) + Market.ask(pair)) / 2; }
    /** Quote currency to the book currency by the conversion columns of the book's symbol list, as BL.calcConversion does. */
    static double toBook(Book b, int pair, double v) {
        String[] s = sym(b, pair);
        if (s[13].equals("0")) return v;
        int c1 = Integer.parseInt(s[14]);
        v = s[15].equals(PTN_DIVIDE) ? v / (v >= 0 ? Market.ask(c1) : Market.bid(c1)) : v * (v >= 0 ? Market.bid(c1) : Market.ask(c1));
        return s[13].equals("2") ? v * mid(Integer.parseInt(s[16])) : v;
    }
    /** The rate that converts the pair's P/L to the book currency (1 when it needs none). */
    static String bookRate(Book b, int pair) { String[] s = sym(b, pair); int c1 = Integer.parseInt(s[14]); return s[13].equals("0") ? "1" : fmt(c1, mid(c1)); }
    /** Margin (book currency) that amt of the pair needs: the feeds' margin of a trade unit (Market.margin) per unit. */
    public static double margin(Book b, int pair, double amt) { return Market.margin(b.book, pair) * amt / Integer.parseInt(sym(pair)[6]); }

    static double closeAt(Pos p) { return deal(p.pair, 3 - p.side); }
    static double move(Pos p, double at) { return p.side == 1 ? at - p.open : p.open - at; }
    static double bookPl(Book b, Pos p) { return r2(toBook(b, p.pair, move(p, closeAt(p)) * p.amt)); }
    static double used(Book b) { return b.pos.stream().mapToDouble(p -> margin(b, p.pair, p.amt)).sum(); }
    /** Swap the position has earned (book currency): the day's swap per 10,000 of its side for each rollover (the stub clock's day start) since it opened. */
    static double swap(Book b, Pos p) {
        long days = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(p.date.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now(clock));
        return r2(days * (p.side == 1 ? Market.buySwap(b.book, p.pair) : Market.sellSwap(b.book, p.pair)) * p.amt / 10000);
    }
    static double swaps(Book b) { return b.pos.stream().mapToDouble(p -> swap(b, p)).sum(); }
    /** Floating P/L in the book currency, of one pair or (null) of all. */
    public static double floating(Map<String, Object> d, Integer pair) {
        Book b = book(d);
        return b.pos.stream().filter(p -> pair == null || p.pair == pair).mapToDouble(p -> bookPl(b, p)).sum();
    }
    /** Margin held for waiting new orders: per group the largest leg (one leg of an OCO fills). */
    static double ordered(Book b) {
        Map<String, Double> g = new HashMap<>();
        for (Ord o : b.ords) if (o.live() && o.oc.equals("1")) g.merge(o.cgk, margin(b, o.pair, o.amt), Math::max);
        return g.values().stream().mapToDouble(x -> x).sum();
    }
    static double power(Book b) { return b.cash + floating(b) + swaps(b) - used(b) - ordered(b); }
    static double floating(Book b) { return b.pos.stream().mapToDouble(p -> bookPl(b, p)).sum(); }
    /** Quantity of a position held by waiting close orders (an OCO pair counts once). */
    static int orderAmt(Book b, Pos p) {
        Map<String, Integer> g = new HashMap<>();
        for (Ord o : b.ords) if (o.live() && o.targets.containsKey(p.no)) g.merge(o.cgk, o.targets.get(p.no), Math::max);
        return g.values().stream().mapToInt(x -> x).sum();
    }

    // ---- Request helpers ----
    static int i(Call c, String k) { try { return Integer.parseInt(c.p().get(k).trim()); } catch (Exception e) { return 0; } }
    static double d(Call c, String k) { try { return Double.parseDouble(c.p().get(k).trim()); } catch (Exception e) { return NaN; } }
    static String s(Call c, String k, String dflt) { String v = c.p().get(k); return v == null || v.isEmpty() ? dflt : v; }
    /** Values of prefix[1].key, prefix[2].key, … in order. */
    static List<String> keys(Call c, String prefix, String key) {
        List<String> l = new ArrayList<>();
        for (int n = 1; c.p().containsKey(prefix + "[" + n + "]." + key); n++) l.add(c.p().get(prefix + "[" + n + "]." + key));
        return l;
    }
    static boolean eq(Call c, String k, Object v) { String x = c.p().get(k); return x == null || x.isEmpty() || x.equals("" + v); }
    /** yyyyMMdd range of the request against a 17-digit time. */
    static boolean days(Call c, String from, String to, String t) {
        String day = t.isEmpty() ? "" : t.substring(0, 8), a = c.p().get(from), z = c.p().get(to);
        return (a == null || a.isEmpty() || day.compareTo(a) >= 0) && (z == null || z.isEmpty() || (!day.isEmpty() && day.compareTo(z) <= 0));
    }
    static String badQty(int pair, int amt) {
        String[] s = sym(pair);
        if (s == null || !s[10].equals("1")) return fail(1, 3101, "This currency pair cannot be ordered.");
        int min = Integer.parseInt(s[5]), max = Integer.parseInt(s[4]);
        return amt < min || amt > max || amt % min != 0
                ? fail(1, 3102, "Invalid quantity " + amt + ": from " + min + " to " + max + " in steps of " + min + ".") : null;
    }
    static String noMargin(Book b, int pair, int amt) {
        double need = margin(b, pair, amt), have = power(b);
        return need > have ? fail(1, 3103, "Insufficient margin: " + f(need, 2) + " needed, " + f(have, 2) + " available.") : null;
    }

    // ---- Orders and fills ----
    static String group(Call c, Book b) { return s(c, "cgk", "" + (100000 + ++b.groups)); }
    static Ord ord(Book b, Call c, String cgk, String type, String oc, int pair, int side, String cond, int amt, double rate, double trail, String exp) {
        Ord o = new Ord();
        o.cgk = cgk; o.brk = (int) b.ords.stream().filter(x -> x.cgk.equals(cgk)).count() + 1; o.no = ++b.orders; o.type = type; o.oc = oc;
        o.pair = pair; o.side = side; o.cond = cond; o.amt = amt; o.rate = rate; o.trail = trail; o.exp = exp;
        o.date = o.last = ts(); o.chan = c == null ? 9 : c.p().containsKey("cnl") ? i(c, "cnl") : 5;
        b.ords.add(o);
        return o;
    }
    /** A close order on these positions; the history shows the first one. */
    static Ord target(Book b, Ord o, Map<String, Integer> t) {
        o.targets.putAll(t);
        Pos p = find(b, t.keySet().iterator().next());
        if (p != null) { o.posNo = p.no; o.posRate = p.open; o.posDate = p.date; }
        return o;
    }
    static Pos find(Book b, String no) { for (Pos p : b.pos) if (p.no.equals(no)) return p; return null; }
    /** A trail order starts its stop trail pips behind the current price when no rate was given. */
    static void arm(Ord o) {
        if (o.cond.equals("3") && Double.isNaN(o.rate) && !Double.isNaN(o.trail))
            o.rate = o.side == 2 ? Market.bid(o.pair) - o.trail * pip(o.pair) : Market.ask(o.pair) + o.trail * pip(o.pair);
    }
    static boolean hit(Ord o) {
        double at = deal(o.pair, o.side);
        if (o.cond.equals("3") && !Double.isNaN(o.trail))   // the stop follows the price by the trail width
            o.rate = o.side == 2 ? Math.max(o.rate, at - o.trail * pip(o.pair)) : Math.min(o.rate, at + o.trail * pip(o.pair));
        if (o.cond.equals("4")) return true;
        if (Double.isNaN(o.rate)) return false;
        return o.cond.equals("1") == (o.side == 1) ? at <= o.rate + 1e-9 : at >= o.rate - 1e-9;
    }
    static boolean expired(Ord o) {
        if (o.exp.equals("9")) return false;
        LocalDate day = LocalDate.parse(o.date.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE), now = LocalDate.now(clock);
        return o.exp.equals("1") ? now.isAfter(day) : !now.isBefore(day.with(TemporalAdjusters.next(DayOfWeek.SATURDAY)));
    }
    static void cancel(Book b, Ord o, String cancelReason, String orderReason) {
        if (!o.live()) return;
        o.status = "9"; o.cancel = cancelReason; o.reason = orderReason; o.last = ts(); o.updates++;
        for (Ord k : b.ords) if (k.parent == o) cancel(b, k, cancelReason, orderReason);
    }
    static Exec exec(Book b, Ord o, String no, String oc, double at, int amt) {
        Exec e = new Exec();
        e.no = no; e.cgk = o.cgk; e.brk = o.brk; e.oc = oc; e.pair = o.pair; e.side = o.side; e.amt = amt; e.rate = at;
        e.orderDate = o.date; e.date = ts(); e.chan = o.chan;
        b.done.add(e);
        return e;
    }
    static Pos open(Book b, Ord o, int amt, double at) {
        Pos p = new Pos();
        p.no = "" + (500000 + ++b.execs); p.date = ts(); p.pair = o.pair; p.side = o.side; p.initial = p.amt = amt; p.open = at;
        b.pos.add(p);
        exec(b, o, p.no, "1", at, amt);
        o.posNo = p.no; o.posRate = at; o.posDate = p.date;
        return p;
    }
    /** Closes amt of the position at the price, books the P/L and that part's swap into cash; returns {book P/L, pips × amount}. */
    static double[] close(Book b, Ord o, Pos p, int amt, double at) {
        amt = Math.min(amt, p.amt);
        double q = move(p, at) * amt, pl = r2(toBook(b, p.pair, q)), sw = r2(swap(b, p) * amt / p.amt);
        b.cash += pl + sw; p.amt -= amt; o.pl += pl;
        if (p.amt == 0) b.pos.remove(p);
        Exec e = exec(b, o, "" + (500000 + ++b.execs), "2", at, amt);
        e.pl = q; e.bookPl = pl; e.swap = sw; e.posRate = fmt(p.pair, p.open); e.posDate = p.date;
        return new double[] {pl, move(p, at) / pip(p.pair) * amt};
    }
    static double[] fill(Book b, Ord o, double at) {
        o.status = "3"; o.execRate = fmt(o.pair, at); o.execDate = o.last = ts(); o.reason = "2";
        double[] r = {0, 0};
        if (o.oc.equals("1")) {
            Pos p = open(b, o, o.amt, at);
            for (Ord k : b.ords) if (k.parent == o && k.live()) {   // IFD: the close legs now work on the new position
                target(b, k, Map.of(p.no, p.amt)); k.status = "2"; k.reason = "3"; k.last = ts(); arm(k);
            }
        } else for (var t : new ArrayList<>(o.targets.entrySet())) {
            Pos p = find(b, t.getKey());
            if (p != null) { double[] x = close(b, o, p, t.getValue(), at); r[0] += x[0]; r[1] += x[1]; }
        }
        if (o.oco != null) cancel(b, o.oco, "5", "5");
        return r;
    }
    /** Everything time and price decide: expiry, fills (limit, stop, trail), close orders left without a position, loss cut. */
    static void tick(Book b) {
        for (Ord o : new ArrayList<>(b.ords)) if (o.live() && expired(o)) cancel(b, o, "4", "11");
        for (boolean again = true; again; ) {
            again = false;
            for (Ord o : new ArrayList<>(b.ords)) {
                if (!o.status.equals("2")) continue;
                if (o.oc.equals("2")) {
                    o.targets.keySet().removeIf(no -> find(b, no) == null);
                    if (o.targets.isEmpty()) { cancel(b, o, "5", "9"); continue; }
                }
                if (hit(o)) { fill(b, o, deal(o.pair, o.side)); again = true; }
            }
        }
        double m = used(b);
        if (m > 0 && (b.cash + floating(b) + swaps(b)) / m * 100 < losscut) marketClose(b, null, new ArrayList<>(b.pos), "80");
    }
    /** Closes each position at the market by an order of this type; returns {book P/L, average pips}. */
    static double[] marketClose(Book b, Call c, List<Pos> ps, String type) {
        double pl = 0, pips = 0; int amt = 0;
        for (Pos p : ps) {
            double at = closeAt(p);
            Ord o = target(b, ord(b, c, "" + (100000 + ++b.groups), type, "2", p.pair, 3 - p.side, "4", p.amt, at, NaN, "1"), Map.of(p.no, p.amt));
            amt += p.amt;
            double[] x = fill(b, o, at);
            pl += x[0]; pips += x[1];
        }
        return new double[] {r2(pl), amt == 0 ? 0 : pips / amt};
    }

    // ---- New orders ----
    static String streaming(Call c, Book b, boolean as) {
        int pair = i(c, "tkt"), amt = i(c, "thn"), side = i(c, "bbt");
        String bad = badQty(pair, amt);
        if (bad != null) return bad;
        double want = d(c, "gnp"), at = deal(pair, side), pu = pip(pair);
        // AS streaming settles opposite positions of the pair first (oldest first); only the rest opens.
        List<Pos> opp = as ? b.pos.stream().filter(p -> p.pair == pair && p.side != side).toList() : List.of();
        int shut = Math.min(amt, opp.stream().mapToInt(p -> p.amt).sum()), rest = amt - shut;
        if (rest > 0 && (bad = noMargin(b, pair, rest)) != null) return bad;
        Ord o = ord(b, c, "" + (100000 + ++b.groups), as ? "60" : "50", rest > 0 ? "1" : "2", pair, side, "4", amt, want, NaN, "1");
        if (Double.isNaN(want) || (side == 1 ? at - want : want - at) > d(c, "slp") * pu + 1e-9) {
            o.status = "8"; o.reason = "9";
            String m = "Not executed: the price moved to " + fmt(pair, at) + ", beyond the slippage allowed.";
            return ok(as ? row("0", m, "0", "0.0") : row("0", m));
        }
        o.status = "3"; o.execRate = fmt(pair, at); o.execDate = ts(); o.reason = "2";
        double pl = 0, pips = 0;
        for (Pos p : opp) {
            int n = Math.min(shut, p.amt);
            if (n == 0) break;
            double[] x = close(b, o, p, n, at);
            pl += x[0]; pips += x[1]; shut -= n;
        }
        if (rest > 0) {
            Pos p = open(b, o, rest, at);
            String kt = c.p().get("kc.type");
            if (kt != null) {   // close legs of the new position: a limit, a stop or trail, or both as an OCO
                int sg = side == 1 ? 1 : -1;
                double lim = d(c, "kc.srp"), stop = d(c, "kc.grp"), trn = d(c, "kc.trn");
                if (Double.isNaN(lim) && !Double.isNaN(d(c, "kc.spips"))) lim = at + sg * d(c, "kc.spips") * pu;
                if (Double.isNaN(stop) && !Double.isNaN(d(c, "kc.gpips"))) stop = at - sg * d(c, "kc.gpips") * pu;
                String exp = s(c, "kc.dat", "9");
                Ord l = Double.isNaN(lim) ? null : target(b, ord(b, c, o.cgk, kt, "2", pair, 3 - side, "1", rest, lim, NaN, exp), Map.of(p.no, rest));
                Ord g = Double.isNaN(stop) && Double.isNaN(trn) ? null
                        : target(b, ord(b, c, o.cgk, kt, "2", pair, 3 - side, Double.isNaN(trn) ? "2" : "3", rest, stop, trn, exp), Map.of(p.no, rest));
                if (g != null) arm(g);
                if (l != null && g != null) { l.oco = g; g.oco = l; }
            }
        }
        String m = (side == 1 ? "Bought " : "Sold ") + amt + " " + name(pair) + " at " + fmt(pair, at) + ".";
        // AS: the side at index 3 and the rate from index 5 up to the last 8 characters (CircleScreen.orderComplete).
        if (as) m = "成行 " + (side == 1 ? "買" : "売") + " " + fmt(pair, at) + " で約定しました";
        return ok(as ? row("1", m, "" + Math.round(pl), f(amt == rest ? 0 : pips / (amt - rest), 1)) : row("1", m));
    }

    static String newLO(Call c, Book b) {
        int pair = i(c, "tkt"), amt = i(c, "thn");
        String bad = badQty(pair, amt);
        if (bad == null) bad = noMargin(b, pair, amt);
        if (bad != null) return bad;
        arm(ord(b, c, group(c, b), "10", "1", pair, i(c, "bbt"), s(c, "sjt", "1"), amt, d(c, "crp"), d(c, "trn"), s(c, "dat", "9")));
        return ok();
    }

    /** IFD: the new order (sc.) and, waiting for its fill, a close order (kc.); IFDOCO: the close side is a limit (kc.srp) and a stop or trail (kc.grp, kc.gst, kc.trn) as an OCO. */
    static String newIFD(Call c, Book b, boolean oco) {
        int pair = i(c, "tkt"), amt = i(c, "sc.thn"), kamt = i(c, "kc.thn");
        String bad = badQty(pair, amt);
        if (bad == null) bad = badQty(pair, kamt);
        if (bad == null && kamt > amt) bad = fail(1, 3102, "The close quantity exceeds the new order's.");
        if (bad == null) bad = noMargin(b, pair, amt);
        if (bad != null) return bad;
        String cgk = group(c, b), exp = s(c, "kc.dat", "9");
        Ord o = ord(b, c, cgk, oco ? "40" : "20", "1", pair, i(c, "sc.bbt"), s(c, "sc.sjt", "1"), amt, d(c, "sc.crp"), NaN, s(c, "sc.dat", "9"));
        List<Ord> legs = new ArrayList<>();
        if (!oco) legs.add(ord(b, c, cgk, "21", "2", pair, i(c, "kc.bbt"), s(c, "kc.sjt", "1"), kamt, d(c, "kc.crp"), d(c, "kc.trn"), exp));
        else {
            legs.add(ord(b, c, cgk, "41", "2", pair, i(c, "kc.bbt"), "1", kamt, d(c, "kc.srp"), NaN, exp));
            if (c.p().containsKey("kc.grp") || c.p().containsKey("kc.trn"))
                legs.add(ord(b, c, cgk, "41", "2", pair, i(c, "kc.bbt"), s(c, "kc.gst", "2"), kamt, d(c, "kc.grp"), d(c, "kc.trn"), exp));
        }
        for (Ord k : legs) { k.parent = o; k.status = "1"; }
        if (legs.size() == 2) { legs.get(0).oco = legs.get(1); legs.get(1).oco = legs.get(0); }
        return ok();
    }

    static String newOCO(Call c, Book b) {
        int pair = i(c, "tkt"), amt = i(c, "thn");
        String bad = badQty(pair, amt);
        if (bad == null) bad = noMargin(b, pair, amt);
        if (bad != null) return bad;
        String cgk = group(c, b), exp = s(c, "dat", "9");
        Ord a = ord(b, c, cgk, "30", "1", pair, i(c, "oc1.bbt"), s(c, "oc1.sjt", "1"), amt, d(c, "oc1.crp"), NaN, exp);
        Ord z = ord(b, c, cgk, "30", "1", pair, i(c, "oc2.bbt"), s(c, "oc2.sjt", "2"), amt, d(c, "oc2.crp"), NaN, exp);
        a.oco = z; z.oco = a;
        return ok();
    }

    // ---- Amend and cancel ----
    static List<Ord> live(Book b, String cgk) {
        return b.ords.stream().filter(o -> o.cgk.equals(cgk) && o.live()).sorted(Comparator.comparingInt(o -> o.brk)).toList();
    }
    static void change(Ord o, double rate, double trail, String exp) {
        if (o == null) return;
        if (!Double.isNaN(rate)) o.rate = rate;
        if (!Double.isNaN(trail) && o.cond.equals("3")) { o.trail = trail; if (Double.isNaN(rate) && o.status.equals("2")) { o.rate = NaN; arm(o); } }
        if (exp != null && !exp.isEmpty()) o.exp = exp;
        o.updates++; o.reason = "10"; o.last = ts();
    }
    static String amend(Call c, Book b, String sc, String kc, String kind) {
        List<Ord> l = live(b, s(c, "cgk", ""));
        if (l.isEmpty()) return fail(1, 3106, "This order has been executed, cancelled or has expired and can no longer be changed.");
        Ord parent = l.stream().filter(o -> o.type.equals("20") || o.type.equals("40")).findFirst().orElse(null);
        List<Ord> close = l.stream().filter(o -> o != parent).toList();
        switch (kind) {
            case "IFD", "IFDOCO" -> {
                if (parent != null) change(parent, d(c, sc + "crp"), NaN, c.p().get(sc + "dat"));
                Ord lim = close.stream().filter(o -> o.cond.equals("1")).findFirst().orElse(null);
                Ord stop = close.stream().filter(o -> o != lim || kind.equals("IFD")).findFirst().orElse(null);
                if (kind.equals("IFD")) change(stop, d(c, kc + "crp"), d(c, kc + "trn"), c.p().get(kc + "dat"));
                else { change(lim, d(c, kc + "srp"), NaN, c.p().get(kc + "dat")); change(stop, d(c, kc + "grp"), d(c, kc + "trn"), c.p().get(kc + "dat")); }
            }
            case "OCO" -> {
                change(l.get(0), d(c, "oc1.crp"), NaN, c.p().get("dat"));
                if (l.size() > 1) change(l.get(1), d(c, "oc2.crp"), d(c, "trn"), c.p().get("dat"));
            }
            default -> change(l.get(0), d(c, "crp"), d(c, "trn"), c.p().get("dat"));
        }
        return ok();
    }
    static String cancelOrder(Call c, Book b) {
        List<Ord> l = live(b, s(c, "cgk", ""));
        if (l.isEmpty()) return fail(1, 3106, "This order has been executed, cancelled or has expired and can no longer be cancelled.");
        for (Ord o : l) cancel(b, o, "1", "9");
        return ok();
    }

    // ---- Settlement ----
    /** tga[n].tgk / tga[n].thn: the positions and quantities, or the server's error. */
    static Object targets(Call c, Book b, Map<String, Integer> out) {
        List<String> nos = keys(c, "tga", "tgk");
        if (nos.isEmpty()) return fail(1, 3104, "No position was chosen.");
        Pos first = null;
        for (int n = 0; n < nos.size(); n++) {
            Pos p = find(b, nos.get(n));
            if (p == null) return fail(1, 3104, "Position " + nos.get(n) + " has already been settled.");
            if (first == null) first = p;
            if (p.pair != first.pair || p.side != first.side) return fail(1, 3104, "Positions of one pair and side only.");
            int amt = c.p().containsKey("tga[" + (n + 1) + "].thn") ? i(c, "tga[" + (n + 1) + "].thn") : p.amt;
            if (amt <= 0 || amt > p.amt - orderAmt(b, p)) return fail(1, 3102, "Invalid quantity " + amt + " for position " + p.no + ".");
            out.put(p.no, amt);
        }
        return first;
    }
    static String settleLeave(Call c, Book b, boolean oco) {
        Map<String, Integer> t = new LinkedHashMap<>();
        Object r = targets(c, b, t);
        if (!(r instanceof Pos p)) return (String) r;
        int amt = t.values().stream().mapToInt(x -> x).sum();
        String cgk = group(c, b), exp = s(c, "dat", "9");
        if (!oco) { arm(target(b, ord(b, c, cgk, "10", "2", p.pair, 3 - p.side, s(c, "sjt", "1"), amt, d(c, "crp"), d(c, "trn"), exp), t)); return ok(); }
        Ord l = target(b, ord(b, c, cgk, "30", "2", p.pair, 3 - p.side, "1", amt, d(c, "srp"), NaN, exp), t);
        Ord g = target(b, ord(b, c, cgk, "30", "2", p.pair, 3 - p.side, s(c, "gst", "2"), amt, d(c, "grp"), d(c, "trn"), exp), t);
        arm(g);
        l.oco = g; g.oco = l;
        return ok();
    }
    static String settleFOK(Call c, Book b) {
        Map<String, Integer> t = new LinkedHashMap<>();
        Object r = targets(c, b, t);
        if (!(r instanceof Pos p)) return (String) r;
        int side = 3 - p.side, amt = t.values().stream().mapToInt(x -> x).sum();
        double want = d(c, "gnp"), at = deal(p.pair, side);
        Ord o = target(b, ord(b, c, "" + (100000 + ++b.groups), "50", "2", p.pair, side, "4", amt, want, NaN, "1"), t);
        if (Double.isNaN(want) || (side == 1 ? at - want : want - at) > d(c, "slp") * pip(p.pair) + 1e-9) {
            o.status = "8"; o.reason = "9";
            return ok(row("0", "Not settled: the price moved to " + fmt(p.pair, at) + ", beyond the slippage allowed."));
        }
        double[] x = fill(b, o, at);
        return ok(row("1", "Settled " + amt + " " + name(p.pair) + " at " + fmt(p.pair, at) + ", P/L " + f(x[0], 2) + "."));
    }
    static boolean summaryPicked(Call c, Pos p) {
        List<String> pairs = keys(c, "tka", "tkt"), sides = keys(c, "tka", "bbt");
        for (int n = 0; n < pairs.size(); n++)
            if (pairs.get(n).equals("" + p.pair) && (n >= sides.size() || sides.get(n).equals("" + p.side))) return true;
        return false;
    }
    static String bulk(Call c, Book b, List<Pos> ps) {
        if (ps.isEmpty()) return fail(1, 3105, "There are no positions to settle.");
        marketClose(b, c, ps, "70");
        return ok();
    }
    static String allSettle(Call c, Book b) {
        List<String> pairs = new ArrayList<>(keys(c, "tka", "tkt"));
        if (c.p().containsKey("tka.tkt")) pairs.add(c.p().get("tka.tkt"));
        List<Pos> ps = b.pos.stream().filter(p -> pairs.isEmpty() || pairs.contains("" + p.pair)).toList();
        if (ps.isEmpty()) return fail(1, 3105, "There are no positions to settle.");
        double[] r = marketClose(b, c, ps, "70");
        return ok(row("" + Math.round(r[0]), f(r[1], 1)));   // whole units: CircleScreen reads the P/L as an Int
    }

    // ---- Inquiries ----
    /** Name tables, "code=English|simplified Chinese|traditional Chinese" (the Chinese as the app's localizable_zh_* have the names). */
    static Map<String, String[]> names(String... rows) {
        Map<String, String[]> m = new HashMap<>();
        for (String r : rows) m.put(r.substring(0, r.indexOf('=')), r.substring(r.indexOf('=') + 1).split("\\|"));
        return m;
    }
    static final Map<String, String[]> SIDE = names("1=Buy|买入|買入", "2=Sell|卖出|賣出"), OC = names("1=New|新单|新單", "2=Close|平仓|平倉"),
            COND = names("1=Limit|限价|限價", "2=Stop|止损|止損", "3=Trail|追踪|追蹤", "4=Market|市价|市價"),
            EXP = names("1=Today|当日|當日", "2=Week|本周|本週", "9=GTC|无期限|無期限"),
            STATUS = names("1=Waiting|等待中|等待中", "2=Ordered|已发送|已傳送", "3=Executed|已成交|已成交", "7=Corrected|已变更|已變更",
                    "8=Rejected|已拒绝|已拒絕", "9=Cancelled|已取消|已取消"),
            TYPE = names("10=Single|限价/止损|限價/止損", "20=IFD|IFD（新单）|IFD（新單）", "21=IFD|IFD（平仓）|IFD（平倉）", "30=OCO|OCO|OCO",
                    "40=IFDOCO|IFO（新单）|IFO（新單）", "41=IFDOCO|IFO（平仓）|IFO（平倉）", "50=Streaming|流式|串流", "60=AS streaming|AS流式|AS串流",
                    "70=Settle all|全部平仓|全部平倉", "80=Loss cut|强制平仓|強制平倉"),
            REASON = names("1=Order|下单|下單", "2=Executed|已成交|已成交", "3=First order executed|首单成交|首單成交",
                    "5=OCO order executed|OCO另一单成交|OCO另一單成交", "9=Cancelled|已取消|已取消", "10=Amended|已变更|已變更", "11=Expired|已过期|已過期"),
            CHAN = names("1=Web|网页|網頁", "5=Smartphone|智能手机|智慧型手機", "9=Back office|后台|後台"), TRADE = names("0=Normal|普通|普通");
    static final Map<String, String> CMS = Map.of("10", "2", "20", "1", "30", "3", "40", "9", "50", "8");
    /** The code's name in the language the request's lang asks for (EN, zh-CN, zh-TW; English otherwise); "" for a code the table lacks. */
    static String n(Call c, Map<String, String[]> t, Object code) {
        String[] x = t.get("" + code); String l = c.p().getOrDefault("lang", "");
        return x == null ? "" : x[l.equals("zh-CN") ? 1 : l.equals("zh-TW") ? 2 : 0];
    }
    static String chan(Call c, int ch) { return n(c, CHAN, ch == 5 || ch == 9 ? ch : 1); }

    static boolean match(Call c, Pos p) { return eq(c, "tkt", p.pair) && eq(c, "bbt", p.side) && days(c, "nfd", "ntd", p.date); }
    static String posRow(Call c, Book b, Pos p, boolean list) {
        double at = closeAt(p), pl = bookPl(b, p);
        String r = row(p.no, p.pair, name(p.pair), p.side, n(c, SIDE, p.side), p.date, p.initial, p.amt, orderAmt(b, p), fmt(p.pair, p.open),
                fmt(p.pair, at), f(move(p, at) * p.amt, 2), f(pl, 2), f(swap(b, p), 2), bookRate(b, p.pair), f(margin(b, p.pair, p.amt), 2));
        return list ? row(r, p.date, f(move(p, at) / pip(p.pair), 1), f(pl + swap(b, p), 2)) : r;
    }
    static String positionList(Call c, Book b) {
        List<Pos> ps = b.pos.stream().filter(p -> match(c, p) && eq(c, "execno", p.no)).toList();
        ps = rev(ps);
        int cnt = c.p().containsKey("cnt") ? i(c, "cnt") : ps.size();
        List<String> rows = new ArrayList<>(List.of("" + ps.size()));
        ps.stream().limit(cnt).forEach(p -> rows.add(posRow(c, b, p, true)));
        return ok(rows.toArray(String[]::new));
    }
    static String summary(Call c, Book b) {
        Map<String, List<Pos>> g = new LinkedHashMap<>();
        for (Pos p : b.pos) if (match(c, p)) g.computeIfAbsent(p.pair + "/" + p.side, k -> new ArrayList<>()).add(p);
        return ok(g.values().stream().map(ps -> {
            Pos p = ps.get(0);
            int amt = ps.stream().mapToInt(x -> x.amt).sum();
            double avg = ps.stream().mapToDouble(x -> x.open * x.amt).sum() / amt, at = closeAt(p), q = ps.stream().mapToDouble(x -> move(x, at) * x.amt).sum();
            return row(p.pair, name(p.pair), p.side, n(c, SIDE, p.side), ps.stream().mapToInt(x -> x.initial).sum(), amt,
                    ps.stream().mapToInt(x -> orderAmt(b, x)).sum(), fmt(p.pair, avg), fmt(p.pair, at), f(q, 2), bookRate(b, p.pair),
                    f(ps.stream().mapToDouble(x -> bookPl(b, x)).sum(), 2), f(ps.stream().mapToDouble(x -> margin(b, x.pair, x.amt)).sum(), 2),
                    f(q / amt / pip(p.pair), 1), f(ps.stream().mapToDouble(x -> swap(b, x)).sum(), 2));
        }).toArray(String[]::new));
    }
    static String settleData(Call c, Book b) {
        List<Pos> ps = keys(c, "tga", "tgk").stream().map(no -> find(b, no)).filter(p -> p != null).toList();
        if (ps.isEmpty()) return fail(1, 3104, "The position has already been settled.");
        Pos p = ps.get(0);
        String[] s = sym(b, p.pair);
        int c1 = Integer.parseInt(s[14]), c2 = Integer.parseInt(s[16]);
        boolean one = !s[13].equals("0"), two = s[13].equals("2");
        List<String> rows = new ArrayList<>(List.of(row(p.pair, p.side, fmt(p.pair, Market.bid(p.pair)), fmt(p.pair, Market.ask(p.pair)), ts(), ts(),
                one ? c1 : 0, one ? fmt(c1, Market.bid(c1)) : "0", one ? fmt(c1, Market.ask(c1)) : "0", s[13],
                two ? c2 : 0, two ? fmt(c2, Market.bid(c2)) : "0", two ? fmt(c2, Market.ask(c2)) : "0", two ? "2" : "0")));
        for (Pos x : ps) rows.add(row(x.date, x.initial, x.amt, orderAmt(b, x), fmt(x.pair, x.open), f(move(x, closeAt(x)) * x.amt, 2), f(bookPl(b, x), 2)));
        return ok(rows.toArray(String[]::new));
    }
    static String histRow(Call c, Ord o) {
        return row(o.cgk, o.brk, o.no, o.type, "", o.pair, name(o.pair), o.oc, n(c, OC, o.oc), o.side, n(c, SIDE, o.side), o.date,
                o.cond, n(c, COND, o.cond), o.amt, fmt(o.pair, o.rate), Double.isNaN(o.trail) ? "" : f(o.trail, 1), o.execRate,
                o.exp, n(c, EXP, o.exp), o.status, n(c, STATUS, o.status), o.cancel, o.chan, chan(c, o.chan), o.live() ? 1 : 0,
                fmt(o.pair, o.posRate), o.posDate, o.posNo);
    }
    static String history(Call c, Book b) {
        String cgk = c.p().get("cgk"), cms = c.p().get("cms"), exG = c.p().get("ex.cgk"), exB = c.p().get("ex.brk");
        List<Ord> l = b.ords.stream().filter(o -> eq(c, "cgk", o.cgk) && eq(c, "brk", o.brk) && eq(c, "tkt", o.pair) && eq(c, "bbt", o.side)
                && eq(c, "oat", o.oc) && eq(c, "caf", o.live() ? 1 : 0) && (cms == null || cms.isEmpty() || o.status.equals(CMS.get(cms)))
                && days(c, "cfd", "ctd", o.date)).sorted(Comparator.comparingLong((Ord o) -> -groupNo(o)).thenComparingInt(o -> o.brk)).toList();
        List<String> rows = new ArrayList<>();
        boolean after = exG == null || exG.isEmpty();   // ex.cgk/ex.brk: the next page starts after that row
        for (Ord o : l) {
            if (after) rows.add(histRow(c, o));
            else after = o.cgk.equals(exG) && (exB == null || ("" + o.brk).equals(exB));
        }
        int cnt = c.p().containsKey("cnt") ? i(c, "cnt") : rows.size();
        return ok(rows.stream().limit(Math.max(cnt, 0)).toArray(String[]::new));
    }
    static <T> List<T> rev(List<T> l) { List<T> r = new ArrayList<>(l); java.util.Collections.reverse(r); return r; }
    static long groupNo(Ord o) { try { return Long.parseLong(o.cgk); } catch (NumberFormatException e) { return o.no; } }
    static String detailRow(Call c, Ord o) {
        return row(o.cgk, o.brk, o.no, o.type, n(c, TYPE, o.type), o.updates, o.reason, n(c, REASON, o.reason), o.pair, name(o.pair),
                "0", n(c, TRADE, 0), o.side, n(c, SIDE, o.side), o.date, o.cond, n(c, COND, o.cond), o.amt, fmt(o.pair, o.rate),
                Double.isNaN(o.trail) ? "" : f(o.trail, 1), o.execDate, o.execRate, o.exp, n(c, EXP, o.exp), o.status, n(c, STATUS, o.status),
                f(o.pl, 2), "0", "0", o.cancel, o.chan, chan(c, o.chan), o.last, fmt(o.pair, o.posRate), o.posDate);
    }
    static String execList(Call c, Book b) {
        List<Exec> l = b.done.stream().filter(e -> eq(c, "tkt", e.pair) && eq(c, "bbt", e.side) && eq(c, "tht", e.oc) && eq(c, "cgk", e.cgk)
                && eq(c, "brk", e.brk) && eq(c, "execno", e.no) && days(c, "yfd", "ytd", e.date)).toList();
        l = rev(l);
        int cnt = c.p().containsKey("cnt") ? i(c, "cnt") : l.size();
        return ok(l.stream().limit(Math.max(cnt, 0)).map(e -> {
            boolean cl = e.oc.equals("2");
            return row(e.no, e.pair, name(e.pair), "0", n(c, OC, e.oc), e.side, n(c, SIDE, e.side), e.amt, fmt(e.pair, e.rate), f(e.pl, 2),
                    f(e.swap, 2), "0", e.orderDate, e.date, e.chan, chan(c, e.chan), b.ccy, f(e.bookPl, 2), f(e.bookPl, 2),
                    cl ? e.posRate : fmt(e.pair, e.rate), cl ? e.posDate : e.date, cl ? fmt(e.pair, e.rate) : "", cl ? e.date : "");
        }).toArray(String[]::new));
    }

    // ---- Account ----
    static String accountInfo(Call c, Book b) {
        double fl = r2(floating(b)), sw = r2(swaps(b)), m = used(b), om = ordered(b), net = b.cash + fl + sw, level = m > 0 ? net / m * 100 : NaN;
        String today = ts().substring(0, 8);
        double done = b.done.stream().filter(e -> e.oc.equals("2") && e.date.startsWith(today)).mapToDouble(e -> e.bookPl).sum();
        String status = net < 0 ? "9" : Double.isNaN(level) || level >= preAlarm ? "0" : level >= alarm ? "1" : "2";
        double notional = b.pos.stream().mapToDouble(p -> toBook(b, p.pair, p.amt * mid(p.pair))).sum();
        String lc = f(m * losscut / 100, 2);   // one loss-cut rule: columns 20 and 21-25 (loss-cut amounts B, A, C, D, E) all give its amount
        return ok(row(f(preAlarm, 1), f(alarm, 1), f(losscut, 1), (int) Math.round(Market.leverage), status, f(b.cash, 2), f(done, 2), f(sw, 2),
                f(b.deposit, 2), "0", f(fl, 2), f(net, 2), "0", f(m, 2), f(om, 2), f(m + om, 2), f(net - m - om, 2),
                Double.isNaN(level) ? "" : f(level, 2), f(m * preAlarm / 100, 2), f(m * alarm / 100, 2), lc,
                lc, lc, lc, lc, lc, status.equals("2") ? "2" : "0", f(net > 0 ? notional / net : 0, 2),
                Double.isNaN(level) ? "" : f(level, 2), f(fl, 2), "0"),
                row(b.ccy, f(b.cash, 2), f(b.cash, 2), "1", f(b.cash, 2), f(b.deposit, 2), "0", f(b.cash - b.deposit, 2), "0", "0", "0", ts()));
    }
    /** One row per period of the asked term (1 day, 2 week, 3 month, 4 year) that has closes, newest first; the current one when none; the averages in pips. */
    static String plInfo(Call c, Book b) {
        int term = i(c, "termtypepl");
        java.util.function.Function<LocalDate, LocalDate> start = d -> switch (term) {
            case 2 -> d.minusDays(d.getDayOfWeek().getValue() - 1);
            case 3 -> d.withDayOfMonth(1);
            case 4 -> d.withDayOfYear(1);
            default -> d;
        };
        Map<LocalDate, List<Exec>> periods = new TreeMap<>(Comparator.reverseOrder());
        periods.put(start.apply(LocalDate.now(clock)), new ArrayList<>());
        for (Exec e : b.done) if (e.oc.equals("2") && eq(c, "tkt", e.pair))
            periods.computeIfAbsent(start.apply(LocalDate.parse(e.date.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE)), k -> new ArrayList<>()).add(e);
        List<List<String>> rows = new ArrayList<>();
        periods.forEach((day, l) -> {
            List<Exec> win = l.stream().filter(e -> e.bookPl > 0).toList(), loss = l.stream().filter(e -> e.bookPl <= 0).toList();
            List<String> cols = new ArrayList<>(List.of(day.format(DateTimeFormatter.BASIC_ISO_DATE), f(l.stream().mapToDouble(e -> e.bookPl).sum(), 2), "0"));
            for (List<Exec> x : List.of(win, loss)) {
                double sum = x.stream().mapToDouble(e -> e.bookPl).sum();
                cols.addAll(List.of(f(sum, 2), f(x.stream().mapToDouble(e -> Math.abs(e.bookPl)).max().orElse(0) * Math.signum(sum), 2),
                        f(x.stream().mapToDouble(e -> e.pl / e.amt / pip(e.pair)).average().orElse(0), 1), "" + x.stream().mapToInt(e -> e.amt).sum(), "" + x.size(), "0"));
            }
            rows.add(cols);
        });
        return ok(rows.stream().map(r -> row(r.toArray())).toArray(String[]::new));
    }
    /** ng/StreamingAPI's 1-second poll: order power and conversion rates, then the pair's position per side. */
    static String speedData(Call c, Book b) {
        int pair = i(c, "tkt");
        String[] s = sym(b, pair);
        if (s == null) return fail(1, 3101, "Unknown currency pair.");
        int c1 = Integer.parseInt(s[14]);
        boolean one = !s[13].equals("0");
        List<String> rows = new ArrayList<>(List.of(row(f(power(b), 2), one ? c1 : 0, one ? fmt(c1, Market.bid(c1)) : "0",
                one ? fmt(c1, Market.ask(c1)) : "0", s[13], 0, "0", "0", "0")));
        for (int side = 1; side <= 2; side++) {
            int sd = side;
            List<Pos> ps = b.pos.stream().filter(p -> p.pair == pair && p.side == sd).toList();
            int amt = ps.stream().mapToInt(p -> p.amt).sum();
            if (amt > 0) rows.add(row(pair, side, amt, fmt(pair, ps.stream().mapToDouble(p -> p.open * p.amt).sum() / amt),
                    f(ps.stream().mapToDouble(p -> bookPl(b, p)).sum(), 2)));
        }
        return ok(rows.toArray(String[]::new));
    }
}
