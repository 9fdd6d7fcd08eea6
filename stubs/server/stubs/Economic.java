// Stand-in server, economic calendar: the monthly XML files EconomicCalendarFragment downloads from its fixed address
// (https://www.securities.example/web/market/ginfo_calendar/keizai_calendar_{emg_|all_}yyyyMM.xml; stubs/hosts points
// the name here). Important indicators (importance 2) are in the emg file, the others in the all file. Written from
// EconomicCalendarFragment.parseXML: one ROW per indicator, DATE yyyy/MM/dd, WEEKDAY 1 (Mon) - 7, TIME H:mm (empty: not
// fixed), "*" for a value not known yet.
package stubs;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import static stubs.StubServer.*;

public final class Economic {
    /** An indicator: time (epoch ms; null: the day's time is not fixed, day in dayMs), currency code of the XML, name. */
    public record Indicator(int no, long dayMs, boolean timed, String cur, String name, String comp, String month,
                            String last, String change, String estimate, String result, int importance) {}
    public static final List<Indicator> INDICATORS = new CopyOnWriteArrayList<>();
    static final String PATH = "/web/market/ginfo_calendar/keizai_calendar_";

    /** Adds one; the result is "*" until its time has passed on the stub's clock. */
    public static Indicator add(long at, boolean timed, String cur, String name, int importance, String last, String estimate, String result) {
        Indicator i = new Indicator(INDICATORS.size() + 1, at, timed, cur, name, "", "", last, "", estimate, result, importance);
        INDICATORS.add(i);
        return i;
    }

    static String xml(YearMonth ym, boolean emg) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ECONOMIC>\n");
        long now = clock.millis();
        for (Indicator i : INDICATORS) {
            ZonedDateTime t = Instant.ofEpochMilli(i.dayMs()).atZone(clock.getZone());
            if (!YearMonth.from(t).equals(ym) || (i.importance() >= 2) != emg) continue;
            b.append("<ROW><NO>").append(i.no()).append("</NO><DATE>").append(DateTimeFormatter.ofPattern("yyyy/MM/dd").format(t))
             .append("</DATE><WEEKDAY>").append(t.getDayOfWeek().getValue()).append("</WEEKDAY><TIME>")
             .append(i.timed() ? t.getHour() + ":" + String.format("%02d", t.getMinute()) : "").append("</TIME><CUR>").append(i.cur())
             .append("</CUR><NAME>").append(i.name()).append("</NAME><COMP>").append(i.comp()).append("</COMP><MON>").append(i.month())
             .append("</MON><LAST>").append(i.last()).append("</LAST><CHANGE>").append(i.change()).append("</CHANGE><ESTIMATE>")
             .append(i.estimate()).append("</ESTIMATE><RESULT>").append(i.dayMs() <= now ? i.result() : "*")
             .append("</RESULT><IMPORTANCE>").append(i.importance()).append("</IMPORTANCE><DISPLAY>1</DISPLAY></ROW>\n");
        }
        return b.append("</ECONOMIC>\n").toString();
    }

    public static void install() {
        long now = clock.millis(), h = 3_600_000L;
        add(now - 3 * h, true, "JPY", "Trade balance", 1, "-0.2T", "-0.1T", "-0.15T");
        add(now + 2 * h, true, "USD", "Retail sales", 2, "0.4%", "0.3%", "0.5%");
        add(now + 2 * h, true, "EUR", "ZEW survey", 1, "12.1", "13.0", "12.5");
        add(now + 20 * h, true, "GBP", "Consumer prices", 2, "2.1%", "2.0%", "2.2%");
        add(now + 2 * h, true, "SGD", "Industrial production", 1, "1.0%", "1.2%", "0.9%");
        add(now + 26 * h, true, "AUD", "Employment change", 0, "20K", "25K", "22K");
        YearMonth m = YearMonth.now(clock);
        for (YearMonth ym : List.of(m.minusMonths(1), m, m.plusMonths(1)))
            for (boolean emg : new boolean[] {true, false})
                FILES.put(PATH + (emg ? "emg_" : "all_") + DateTimeFormatter.ofPattern("yyyyMM").format(ym) + ".xml", () -> xml(ym, emg));
    }
}
