/*
 * Reads opening-hours strings made of day and time rules and answers whether a place is open at a
 * given moment. parseWeek turns the text into seven per-day lists of int ranges [startMinute,
 * endMinute, openEnd], counted in minutes from midnight, where ends past 1440 spill into the next
 * day. getOpenState checks the calendar time against today's and yesterday's ranges; failing both,
 * it searches up to a week ahead for the next start. formatTime, parseTime and describeRange
 * convert between minutes and the texts shown.
 */
package app.ui;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class OpeningHours {

    /**
     * The index in this list is the day number used throughout, Monday 0 to Sunday 6.
     */
    public static final List dayNames = b.j_2.v(new String[]{"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"});
    /**
     * Accepts a comma list of days or day ranges whose endpoints are the seven day codes, PH or
     * SH, e.g. "Mo-Fr,Sa"; the compiled Pattern is read from field b.
     */
    public static final m.m_2 dayPattern = new m.m_2("^(?:Mo|Tu|We|Th|Fr|Sa|Su|PH|SH)(?:-(?:Mo|Tu|We|Th|Fr|Sa|Su|PH|SH))?(?:,(?:Mo|Tu|We|Th|Fr|Sa|Su|PH|SH)(?:-(?:Mo|Tu|We|Th|Fr|Sa|Su|PH|SH))?)*$");
    public static final m.m_2 timePattern = new m.m_2("^(\\d{1,2}):(\\d{2})$");

    /**
     * Wraps any minute count into one day before formatting, negatives included: 1560 gives
     * "02:00" and -30 gives "23:30".
     */
    public static String formatTime(int minutes) {
        int normalized = (minutes % 1440 + 1440) % 1440;
        Locale locale = Locale.GERMAN;
        Object[] args = new Object[]{normalized / 60, normalized % 60};
        return String.format(locale, "%02d:%02d", Arrays.copyOf(args, 2));
    }

    /**
     * Returns minutes from midnight, or null. Hours up to 48 are accepted, so "25:30" gives 1530,
     * while "49:00" or "12:60" give null.
     */
    public static Integer parseTime(String text) {
        String trimmed = u.i_2.R(text).toString();
        m.m_2 pattern = timePattern;
        Matcher matcher = ((Pattern) pattern.b).matcher(trimmed);
        u.e_2 match;
        if (!matcher.find(0)) {
            match = null;
        } else {
            match = new u.e_2(matcher, trimmed);
        }

        if (match == null) {
            return null;
        }
        int hours = Integer.parseInt((String) ((u.d_2) match.a()).get(1));
        int minutes = Integer.parseInt((String) ((u.d_2) match.a()).get(2));
        if (hours <= 48 && minutes <= 59) {
            return hours * 60 + minutes;
        }
        return null;
    }

    // Parses an opening hours string into one list of [start, end, openEnd] ranges per weekday (Monday first)
    public static ArrayList parseWeek(String text, int holiday) {
        String normalized = u.q_2.y(u.i_2.R(text).toString(), "||", ";");
        // Empty text counts as unreadable, not as closed.
        if (normalized.length() == 0) {
            return null;
        }
        if (normalized.equals("24/7")) {
            ArrayList week = new ArrayList(7);

            for (int day = 0; day < 7; ++day) {
                week.add(a.d_2.k(new int[]{0, 1440}));
            }

            return week;
        }

        ArrayList week = new ArrayList(7);
        // Every day starts closed, so days that no rule names stay closed.
        b.q_2 closed = b.q_2.a;

        for (int day = 0; day < 7; ++day) {
            week.add(closed);
        }

        // Rules apply in order and each replaces whole days, so in "Mo-Fr 08:00-18:00; We off"
        // Wednesday ends up closed.
        for (String rule : (List<String>) u.i_2.L(normalized, new String[]{";"}, 0, 6)) {
            // Quoted comments are dropped
            Pattern commentPattern = Pattern.compile("\"[^\"]*\"");
            Matcher matcher = commentPattern.matcher(rule);
            String remaining = "";
            String stripped = matcher.replaceAll("");
            String spec = u.i_2.R(stripped).toString();
            if (spec.length() == 0) {
                continue;
            }

            if (u.q_2.z(spec, "24/7")) {
                for (int day = 0; day < 7; ++day) {
                    week.set(day, a.d_2.k(new int[]{0, 1440}));
                }
                continue;
            }

            // A negative spaceIndex means the whole spec is tried as the day part.
            int spaceIndex = u.i_2.E(spec, ' ', 0, 6);
            String dayPart;
            if (spaceIndex < 0) {
                dayPart = spec;
            } else {
                dayPart = spec.substring(0, spaceIndex);
            }

            Set days;
            if (((Pattern) dayPattern.b).matcher(dayPart).matches()) {
                HashSet selected = new HashSet();
                days = selected;
                boolean noDays = true;

                for (String token : (List<String>) u.i_2.L(dayPart, new String[]{","}, 0, 6)) {
                    // SH never selects a day, and PH selects the holiday day only when one was
                    // given.
                    if (m.g_2.a(token, "SH")) {
                        continue;
                    }
                    if (m.g_2.a(token, "PH")) {
                        if (holiday >= 0) {
                            selected.add(holiday);
                            noDays = false;
                        }
                        continue;
                    }

                    List bounds = u.i_2.L(token, new String[]{"-"}, 0, 6);
                    int firstDay = dayNames.indexOf(bounds.get(0));
                    int lastDay;
                    if (bounds.size() > 1) {
                        lastDay = dayNames.indexOf(bounds.get(1));
                    } else {
                        lastDay = firstDay;
                    }

                    // An endpoint that is not one of the seven day codes, such as PH in "Mo-PH",
                    // rejects the whole string.
                    if (firstDay < 0 || lastDay < 0 || bounds.size() > 2) {
                        return null;
                    }

                    // Day ranges may wrap around the end of the week
                    while (true) {
                        // For "Fr-Mo" this adds 4, 5, 6 and 0.
                        selected.add(firstDay);
                        if (firstDay == lastDay) {
                            break;
                        }
                        firstDay = (firstDay + 1) % 7;
                    }

                    noDays = false;
                }

                // A rule whose day part selects nothing, such as "SH 10:00-12:00", is skipped
                // entirely.
                if (noDays) {
                    continue;
                }

                if (spaceIndex >= 0) {
                    String rest = spec.substring(spaceIndex + 1);
                    remaining = u.i_2.R(rest).toString();
                }
                // spec is now the text after the day part, or "" when the rule has no space.
                spec = remaining;
            } else {
                days = null;
            }

            // Leftover text that starts with a letter other than off or closed is an unknown form
            // and rejects the whole string.
            if (spec.length() > 0 && Character.isLetter(spec.charAt(0)) && !u.q_2.z(spec, "off") && !u.q_2.z(spec, "closed")) {
                return null;
            }

            if (days == null) {
                days = b.i_2.V(new r.c_2(0, 6, 1));
            }

            // A day part with no times, e.g. "Sa", marks those days open around the clock.
            if (spec.length() == 0) {
                for (Number day : (Set<Number>) days) {
                    week.set(day.intValue(), a.d_2.k(new int[]{0, 1440}));
                }
                continue;
            }

            if (!u.q_2.z(spec, "off") && !u.q_2.z(spec, "closed")) {
                ArrayList ranges = new ArrayList();

                for (String part : (List<String>) u.i_2.L(spec, new String[]{","}, 0, 6)) {
                    String range = u.i_2.R(part).toString();
                    if (range.length() == 0) {
                        continue;
                    }

                    // A trailing '+' sets openEnd to 1.
                    int openEnd = range.endsWith("+") ? 1 : 0;
                    if (openEnd != 0) {
                        int length = range.length() - 1;
                        if (length < 0) {
                            length = 0;
                        }

                        range = u.i_2.Q(range, length);
                    }

                    List times = u.i_2.L(range, new String[]{"-"}, 0, 6);
                    Integer start = parseTime((String) times.get(0));
                    if (start == null) {
                        return null;
                    }

                    int startMinute = start;
                    int endMinute;
                    if (times.size() == 2) {
                        Integer end = parseTime((String) times.get(1));
                        if (end == null) {
                            return null;
                        }
                        endMinute = end;
                    } else {
                        // Only an open-ended single time may omit the end, which then becomes
                        // 1620, so "18:00+" gives [1080, 1620, 1].
                        if (openEnd == 0 || times.size() != 1) {
                            return null;
                        }
                        endMinute = 1620;
                    }

                    if (times.size() > 2) {
                        return null;
                    }

                    // Ranges ending after midnight continue into the next day
                    if (endMinute <= startMinute) {
                        // "22:00-02:00" becomes [1320, 1560, 0], and an equal start and end such
                        // as "00:00-00:00" becomes a full 1440 span.
                        endMinute += 1440;
                    }

                    ranges.add(new int[]{startMinute, endMinute, openEnd});
                }

                // All selected days share this same ranges list object.
                for (Number day : (Set<Number>) days) {
                    week.set(day.intValue(), ranges);
                }
                continue;
            }

            for (Number day : (Set<Number>) days) {
                week.set(day.intValue(), closed);
            }
        }

        return week;
    }

    /**
     * holiday lets PH rules apply to today's index; blank or unparseable hours give UNKNOWN with
     * empty text.
     */
    public static OpeningResult getOpenState(String hours, Calendar calendar, boolean holiday) {
        // Day of week with Monday as 0
        int today = (calendar.get(7) + 5) % 7;
        boolean blank = u.i_2.F(hours);
        List week;
        if (!blank) {
            int holidayDay = holiday ? today : -1;

            // Any parse exception is treated like unreadable text.
            try {
                week = parseWeek(hours, holidayDay);
            } catch (Exception e) {
                week = null;
            }
        } else {
            week = null;
        }

        if (week == null) {
            return new OpeningResult(OpenState.UNKNOWN, "");
        }

        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 14:05 gives 845. The day index above
        // uses field 7, DAY_OF_WEEK, where Sunday 1 maps to 6 and Monday 2 maps to 0.
        int now = calendar.get(11) * 60 + calendar.get(12);
        int yesterday = (today + 6) % 7;

        int[] current = null;
        for (Object item : (Iterable) week.get(today)) {
            int[] range = (int[]) item;
            // Ranges are half-open: at a range's end minute the place already counts as not open.
            if (now >= range[0] && now < range[1]) {
                current = range;
                break;
            }
        }

        if (current != null) {
            String text = describeRange(current);
            return new OpeningResult(OpenState.OPEN, text);
        }

        // A range from yesterday may still be running past midnight
        int[] overnight = null;
        for (Object item : (Iterable) week.get(yesterday)) {
            int[] range = (int[]) item;
            // If Friday holds "22:00-02:00" as [1320, 1560], Saturday 01:00 gives 1500, which lies
            // inside, and describeRange shows the end 1560 as 02:00.
            int shifted = now + 1440;
            if (shifted >= range[0] && shifted < range[1]) {
                overnight = range;
                break;
            }
        }

        if (overnight != null) {
            String text = describeRange(overnight);
            return new OpeningResult(OpenState.OPEN, text);
        }

        // Eight offsets cover today, the next six days and today again a week later. This lets a
        // start earlier than now today still be found as next week's opening.
        for (int offset = 0; offset < 8; ++offset) {
            int day = (today + offset) % 7;
            Iterable ranges = (Iterable) week.get(day);
            int size = b.k.z(ranges, 10);
            ArrayList starts = new ArrayList(size);

            for (int[] range : (Iterable<int[]>) ranges) {
                starts.add(Integer.valueOf(range[0]));
            }

            ArrayList upcoming = new ArrayList();
            for (Object start : starts) {
                int minute = ((Number) start).intValue();
                // On offset 0, only starts still ahead of now count.
                if (offset <= 0 && minute <= now) {
                    continue;
                }
                upcoming.add(start);
            }

            Integer next = (Integer) b.i_2.K(upcoming);
            if (next != null) {
                int nextMinute = next;
                String text;
                // Offset 0 shows only the time, offset 1 says morgen, and later offsets name the
                // weekday.
                if (offset != 0) {
                    if (offset != 1) {
                        Object[] args = new Object[2];
                        // getShortWeekdays is indexed by Calendar day constants, so (day + 1) % 7
                        // + 1 maps Monday 0 to 2 and Sunday 6 to 1.
                        String weekday = DateFormatSymbols.getInstance(Localizer.locale).getShortWeekdays()[(day + 1) % 7 + 1];
                        args[0] = u.i_2.S(weekday, '.');
                        args[1] = formatTime(nextMinute);
                        text = EventHelper.formatText("öffnet {0} {1}", args);
                    } else {
                        text = EventHelper.formatText("öffnet morgen {0}", formatTime(nextMinute));
                    }
                } else {
                    text = EventHelper.formatText("öffnet {0}", formatTime(nextMinute));
                }

                return new OpeningResult(OpenState.CLOSED, text);
            }
        }

        // Reached when no start turns up in eight offsets, e.g. when every day is closed.
        return new OpeningResult(OpenState.CLOSED, "");
    }

    /**
     * An open-ended range gets the open-end text. Otherwise, a span of 1440 or more, such as
     * 24/7's [0, 1440], gets the around-the-clock text, and a shorter span shows its end through
     * formatTime.
     */
    public static final String describeRange(int[] range) {
        String text;
        if (range.length > 2 && range[2] == 1) {
            text = EventHelper.formatText("Ende offen");
        } else {
            int end = range[1];
            text = end - range[0] >= 1440 ? EventHelper.formatText("rund um die Uhr") : EventHelper.formatText("bis {0}", formatTime(end));
        }

        return text;
    }
}
