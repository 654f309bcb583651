// Stand-in for the host platform's QFilter (kd.bos.orm.query): written from the project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.host.JsonValues;

/**
 * A filter condition "property op value", with and/or nests evaluated left to right:
 * a.and(b).or(c) means ((a and b) or c). A property that starts with a digit or a quote is a literal
 * ("1", "'1'"), so QFilter.of("1=1") is always true.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    /** One and/or step of a filter. */
    public static final class Nest implements Serializable {
        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Nest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Nest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A deep copy: and/or on the copy leave this filter alone. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Nest n : nests) {
            c.nests.add(new Nest(n.op, n.filter.copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    private static final Pattern NULL_TEST = Pattern.compile("(?i)^\\s*(\\S+)\\s+is\\s+(not\\s+)?null\\s*$");
    private static final Pattern COMPARE = Pattern.compile("^\\s*([^\\s=!<>]+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.+?)\\s*$");
    private static final Pattern WORD_OP = Pattern.compile("(?i)^\\s*(\\S+)\\s+(not\\s+in|in|not\\s+like|like)\\s+(.+?)\\s*$");

    /** Reads a single condition: "x is [not] null", "a op b" (literals, '?' for params), "x [not] in (..)", "x [not] like '..'". */
    public static QFilter of(String expr, Object... params) {
        int[] next = {0};
        Matcher m = NULL_TEST.matcher(expr);
        if (m.matches()) {
            return new QFilter(m.group(1), m.group(2) == null ? QCP.is_null : QCP.is_notnull, null);
        }
        m = WORD_OP.matcher(expr);
        if (m.matches()) {
            String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            String rhs = m.group(3).trim();
            if (op.endsWith("in")) {
                List<Object> items = new ArrayList<>();
                String inner = rhs.startsWith("(") && rhs.endsWith(")") ? rhs.substring(1, rhs.length() - 1) : rhs;
                for (String part : inner.split(",")) {
                    if (!part.trim().isEmpty()) {
                        items.add(literal(part.trim(), params, next));
                    }
                }
                return new QFilter(m.group(1), op, items);
            }
            return new QFilter(m.group(1), op, literal(rhs, params, next));
        }
        m = COMPARE.matcher(expr);
        if (m.matches()) {
            String op = "<>".equals(m.group(2)) ? "!=" : m.group(2);
            return new QFilter(m.group(1), op, literal(m.group(3), params, next));
        }
        throw new IllegalArgumentException("QFilter.of cannot read: " + expr);
    }

    private static Object literal(String text, Object[] params, int[] next) {
        if ("?".equals(text)) {
            return params != null && next[0] < params.length ? params[next[0]++] : null;
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if ("null".equalsIgnoreCase(text)) {
            return null;
        }
        try {
            return text.contains(".") ? new BigDecimal(text) : (Object) Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /**
     * Evaluates the filter. valuesOf gives the candidate values of a property path for the row under
     * test (several when the path goes through an entry that is not expanded: the condition then holds
     * if it holds for any of them; an empty list counts as one null).
     */
    public boolean test(Function<String, ? extends Collection<?>> valuesOf) {
        // The platform turns a QFilter into a query that the database runs; this stub instead
        // evaluates the filter in memory against the values that valuesOf returns for each
        // property path.
        boolean result = testSelf(valuesOf);
        for (Nest n : nests) {
            if ("and".equals(n.op)) {
                result = result && n.filter.test(valuesOf);
            } else {
                result = result || n.filter.test(valuesOf);
            }
        }
        return result;
    }

    private boolean testSelf(Function<String, ? extends Collection<?>> valuesOf) {
        Collection<?> candidates;
        String p = property == null ? "" : property.trim();
        if (!p.isEmpty() && (Character.isDigit(p.charAt(0)) || p.charAt(0) == '\'' || p.charAt(0) == '-')) {
            candidates = Collections.singletonList(p.startsWith("'") ? p.replace("'", "") : literal(p, null, new int[1]));
        } else {
            candidates = valuesOf.apply(p);
            if (candidates == null || candidates.isEmpty()) {
                candidates = Collections.singletonList(null);
            }
        }
        for (Object c : candidates) {
            if (testValue(c)) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(Object v) {
        v = plain(v);
        if (v == null && !cp.endsWith("null")) {
            v = columnDefault(cp.endsWith("in") ? firstItem(value) : plain(value));
        }
        switch (cp) {
            case "is null":
                return v == null || (v instanceof String && ((String) v).trim().isEmpty());
            case "is not null":
                return !(v == null || (v instanceof String && ((String) v).trim().isEmpty()));
            case "in":
                return inList(v);
            case "not in":
                return v != null && !inList(v);
            case "like":
                return v != null && like(String.valueOf(v), String.valueOf(plain(value)), false);
            case "not like":
                return v != null && !like(String.valueOf(v), String.valueOf(plain(value)), false);
            case "ftlike":
                return v != null && like(String.valueOf(v), String.valueOf(plain(value)), true);
            default:
                break;
        }
        Object w = plain(value);
        if (w == null) {
            // "x = null" / "x != null" are null tests
            return "=".equals(cp) || "==".equals(cp) ? v == null : ("!=".equals(cp) || "<>".equals(cp)) && v != null;
        }
        if (v == null) {
            return false; // a null date (no column default) compares to nothing
        }
        int c = compareValues(v, w);
        switch (cp) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("QFilter operator not known: " + cp);
        }
    }

    /**
     * A missing or null field compares like the host's column default: false for a boolean, 0 for a
     * number, blank for text; other values (dates) stay null.
     */
    private static Object columnDefault(Object other) {
        return other instanceof Boolean ? Boolean.FALSE
                : other instanceof Number ? (Object) 0L
                : other instanceof String ? "" : null;
    }

    private static Object firstItem(Object value) {
        for (Object o : items(value)) {
            if (plain(o) != null) {
                return plain(o);
            }
        }
        return null;
    }

    private boolean inList(Object v) {
        if (v == null) {
            return false;
        }
        for (Object w : items(value)) {
            w = plain(w);
            if (w != null && compareValues(v, w) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof String && ((String) value).contains(",")) {
            for (String s : ((String) value).split(",")) {
                list.add(s.trim());
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean like(String text, String pattern, boolean contains) {
        if (contains && !pattern.contains("%")) {
            return text.contains(pattern);
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object plain(Object v) {
        return v instanceof DataEntityBase ? ((DataEntityBase) v).getPkValue() : v;
    }

    /**
     * Compares two non-null values: numbers by value whatever their type, booleans with "1"/"0"/
     * "true"/"false" and numbers 1/0, dates by time (strings read as dates), otherwise as text.
     */
    public static int compareValues(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = boolOf(a);
            Boolean y = boolOf(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = JsonValues.toDate(a);
            Date y = JsonValues.toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = JsonValues.toBigDecimal(a);
            BigDecimal y = JsonValues.toBigDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Boolean boolOf(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v).trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return false;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            Object v = value;
            if (v != null && v.getClass().isArray()) {
                v = items(v);
            }
            sb.append(' ').append(v instanceof String ? "'" + v + "'" : String.valueOf(v));
        }
        if (nests.isEmpty()) {
            return sb.toString();
        }
        StringBuilder all = new StringBuilder("(").append(sb).append(')');
        for (Nest n : nests) {
            all.append(' ').append(n.op.toUpperCase(Locale.ROOT)).append(" (").append(n.filter).append(')');
        }
        return all.toString();
    }
}
