// Stand-in host support (kd.bos.host): turns scenario JSON into the Java values plugins read, and converts values leniently.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/**
 * JSON to Java: "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss" strings -> Date (also "@today", shifted by days,
 * months or years and with an optional time: "@today-1m", "@today+2d-1y", "@today 06:30:00"), object -> DynamicObject,
 * array of objects (or empty array) -> DynamicObjectCollection (a MulBasedataDynamicObjectCollection
 * when every row holds "fbasedataid"; such rows get "pkid" put first so that fbasedataid is
 * property index 1), array of numbers -> List<Long>, integers -> Long, decimals -> BigDecimal,
 * booleans -> Boolean, other strings stay.
 */
public final class JsonValues {
    /** "@today", then shifts such as "-1m" or "+2d", then an optional " HH:mm:ss". */
    private static final Pattern RELATIVE = Pattern.compile(
            "@today((?:[+-]\\d+[dmy])*)( \\d{2}:\\d{2}:\\d{2})?");

    private JsonValues() {
    }

    public static Object toJava(Object json) {
        if (json == null) {
            return null;
        }
        if (json instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) json;
            DynamicObject obj = new DynamicObject();
            if (map.containsKey("fbasedataid") && !map.containsKey("pkid")) {
                obj.set("pkid", EntityStore.nextId());
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                obj.set(String.valueOf(e.getKey()), toJava(e.getValue()));
            }
            return obj;
        }
        if (json instanceof List) {
            List<?> list = (List<?>) json;
            boolean objects = true;
            boolean mulBase = !list.isEmpty();
            for (Object o : list) {
                objects &= o instanceof Map;
                mulBase &= o instanceof Map && ((Map<?, ?>) o).containsKey("fbasedataid");
            }
            if (objects) {
                DynamicObjectCollection coll = mulBase ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
                for (Object o : list) {
                    coll.add((DynamicObject) toJava(o));
                }
                return coll;
            }
            List<Object> out = new ArrayList<>();
            for (Object o : list) {
                out.add(toJava(o));
            }
            return out;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof Short || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof BigDecimal) {
            return json;
        }
        if (json instanceof Double || json instanceof Float) {
            return BigDecimal.valueOf(((Number) json).doubleValue());
        }
        if (json instanceof String) {
            Date d = parseDate((String) json);
            return d != null ? d : json;
        }
        return json;
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" (also with 'T'), or a date relative to today; anything else gives null. */
    public static Date parseDate(String s) {
        String t = s.trim();
        Matcher rel = RELATIVE.matcher(t);
        if (rel.matches()) {
            Calendar c = Calendar.getInstance();
            c.setTime(parseDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + (rel.group(2) == null ? "" : rel.group(2))));
            Matcher shift = Pattern.compile("([+-]\\d+)([dmy])").matcher(rel.group(1));
            while (shift.find()) {
                c.add("d".equals(shift.group(2)) ? Calendar.DAY_OF_MONTH : "m".equals(shift.group(2))
                        ? Calendar.MONTH : Calendar.YEAR, Integer.parseInt(shift.group(1)));
            }
            return c.getTime();
        }
        String pattern;
        if (t.matches("\\d{4}-\\d{2}-\\d{2}")) {
            pattern = "yyyy-MM-dd";
        } else if (t.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}")) {
            t = t.replace('T', ' ');
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when the time is not midnight. */
    public static String formatDate(Date d) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    public static Long toLong(Object v) {
        if (v instanceof DataEntityBase) {
            v = ((DataEntityBase) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof DataEntityBase) {
            v = ((DataEntityBase) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = String.valueOf(v).trim();
        if (s.endsWith("L") || s.endsWith("l")) {
            s = s.substring(0, s.length() - 1);
        }
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            Date d = parseDate(s);
            if (d == null && s.matches("\\d{8}")) {
                d = parseDate(s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6));
            }
            return d;
        }
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        return null;
    }
}
