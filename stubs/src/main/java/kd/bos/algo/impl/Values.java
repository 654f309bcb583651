// Stand-in for the host platform's DataSet API (kd.bos.algo): value conversion, comparison and arithmetic of the in-memory engine.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;

/** Static helpers on cell values (Integer, Long, BigDecimal, String, Date, Boolean, null). */
public final class Values {
    /** Type of a column whose values are all null (addNullField, a {@code null} literal). */
    public static final DataType ANY = new AnyType();

    static final class AnyType extends DataType {
        @Override
        public String getName() { return "AnyType"; }
    }

    private Values() {
    }

    // ---------------------------------------------------------------- conversions

    /** Plain text: numbers without exponent or trailing zeros, dates as yyyy-MM-dd HH:mm:ss. */
    public static String text(Object o) {
        if (o == null || o instanceof String) return (String) o;
        if (o instanceof BigDecimal || o instanceof Double || o instanceof Float) {
            return toBig(o).stripTrailingZeros().toPlainString();
        }
        if (o instanceof Date) return formatDate((Date) o, "yyyy-MM-dd HH:mm:ss");
        return o.toString();
    }

    /** BigDecimal of a number, a numeric string or a boolean; null for null or blank text. */
    public static BigDecimal toBig(Object o) {
        if (o == null || o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Double || o instanceof Float) return BigDecimal.valueOf(((Number) o).doubleValue());
        if (o instanceof Number) return new BigDecimal(o.toString());
        if (o instanceof Boolean) return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        if (o instanceof Date) return BigDecimal.valueOf(((Date) o).getTime());
        String s = o.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object o) {
        if (o == null || o instanceof Long) return (Long) o;
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number) o).longValue();
        BigDecimal b = toBig(o);
        return b == null ? null : b.longValue();
    }

    public static Integer toInt(Object o) {
        if (o == null || o instanceof Integer) return (Integer) o;
        BigDecimal b = toBig(o);
        return b == null ? null : b.intValue();
    }

    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) return (Date) o;
        if (o instanceof Number) return new Date(((Number) o).longValue());
        String s = o.toString().trim();
        if (s.isEmpty()) return null;
        return parseDate(s, s.matches("\\d{8}") ? "yyyyMMdd" : "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /** Boolean value of a predicate result or a bare column: true, non-zero numbers, "true"/"1". */
    public static boolean truthy(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return toBig(o).signum() != 0;
        return o instanceof String && ("true".equalsIgnoreCase((String) o) || "1".equals(o));
    }

    static boolean integral(Object o) {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
    }

    /** Converts an expression result to the column type it was declared with (numeric widening, text). */
    public static Object coerce(Object v, DataType t) {
        if (v == null || t == null) return v;
        if (t instanceof StringType) return v instanceof String ? v : text(v);
        if (!(v instanceof Number)) return v;
        if (t instanceof IntegerType) {
            long l = ((Number) v).longValue();
            return integral(v) && l == (int) l ? Integer.valueOf((int) l) : v;
        }
        if (t instanceof LongType) return integral(v) ? (Object) ((Number) v).longValue() : v;
        if (t instanceof BigDecimalType) return toBig(v);
        return v;
    }

    /** Common type of alternative values (case branches, union columns). */
    public static DataType unify(DataType a, DataType b) {
        if (a == null || a == ANY) return b;
        if (b == null || b == ANY || a == b) return a;
        if (a instanceof NumericType && b instanceof NumericType) {
            return a instanceof BigDecimalType || b instanceof BigDecimalType ? DataType.BigDecimalType : DataType.LongType;
        }
        return a instanceof StringType || b instanceof StringType ? DataType.StringType : a;
    }

    /** Type of a Java value (for literals). */
    public static DataType typeOf(Object v) {
        if (v instanceof Integer) return DataType.IntegerType;
        if (v instanceof Long) return DataType.LongType;
        if (v instanceof Number) return DataType.BigDecimalType;
        if (v instanceof String) return DataType.StringType;
        if (v instanceof Date) return DataType.TimestampType;
        if (v instanceof Boolean) return DataType.BooleanType;
        return ANY;
    }

    // ---------------------------------------------------------------- comparison

    /** Equality by value; null equals only null (so {@code x = null} is a null test). */
    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return compare(a, b) == 0;
    }

    /**
     * Compares two non-null values: numbers by value across Java types, a string against a number
     * numerically when it parses (else as text), dates by time (a string against a date is parsed).
     */
    public static int compare(Object a, Object b) {
        if (a instanceof Boolean && !(b instanceof Boolean)) a = (Boolean) a ? 1 : 0;
        if (b instanceof Boolean && !(a instanceof Boolean)) b = (Boolean) b ? 1 : 0;
        if (integral(a) && integral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        if (a instanceof Number && b instanceof Number) return toBig(a).compareTo(toBig(b));
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a), y = num(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : tryDate(a), y = b instanceof Date ? (Date) b : tryDate(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        return text(a).compareTo(text(b));
    }

    private static BigDecimal num(Object o) {
        if (o instanceof Number) return toBig(o);
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date tryDate(Object o) {
        try {
            return toDate(o);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A total order for sorting: nulls first, then booleans, numbers, strings, dates (by kind, then value). */
    static int order(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        int ka = kind(a), kb = kind(b);
        if (ka != kb) return Integer.compare(ka, kb);
        if (ka == 1) return compare(a, b);
        return ka == 2 ? text(a).compareTo(text(b)) : compare(a, b);
    }

    private static int kind(Object o) {
        return o instanceof Boolean ? 0 : o instanceof Number ? 1 : o instanceof Date ? 3 : 2;
    }

    /** Hash key for join, group and distinct: numbers by value, canonical integer text equal to the number. */
    static Object key(Object o) {
        if (o instanceof Number) {
            return "\u0001" + (integral(o) ? o.toString() : toBig(o).stripTrailingZeros().toPlainString());
        }
        if (o instanceof String && ((String) o).matches("-?(0|[1-9]\\d{0,18})")) return "\u0001" + o;
        if (o instanceof Date) return ((Date) o).getTime();
        return o;
    }

    // ---------------------------------------------------------------- arithmetic

    static final MathContext MC = MathContext.DECIMAL128;

    /** {@code a op b} for op in + - * / %; null propagates, + joins text when a side is a String, x/0 is null. */
    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && (a instanceof String || b instanceof String)) return text(a) + text(b);
        if (op != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            try {
                long r = op == '+' ? Math.addExact(x, y) : op == '-' ? Math.subtractExact(x, y)
                        : op == '*' ? Math.multiplyExact(x, y) : y == 0 ? 0 : x % y;
                if (op == '%' && y == 0) return null;
                return a instanceof Long || b instanceof Long || r != (int) r ? (Object) r : (Object) (int) r;
            } catch (ArithmeticException overflow) {
                // falls through to BigDecimal
            }
        }
        BigDecimal x = toBig(a), y = toBig(b);
        if (x == null || y == null) return null;
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default:
                if (y.signum() == 0) return null;
                return op == '/' ? x.divide(y, MC) : x.remainder(y);
        }
    }

    static DataType arithType(char op, DataType a, DataType b) {
        if (op == '+' && (a instanceof StringType || b instanceof StringType)) return DataType.StringType;
        if (op == '/') return DataType.BigDecimalType;
        if (a == ANY) return b instanceof NumericType ? b : ANY;
        if (b == ANY) return a instanceof NumericType ? a : ANY;
        if (a instanceof IntegerType && b instanceof IntegerType) return a;
        boolean intA = a instanceof IntegerType || a instanceof LongType, intB = b instanceof IntegerType || b instanceof LongType;
        return intA && intB ? DataType.LongType : DataType.BigDecimalType;
    }

    static Object negate(Object v) {
        if (v == null) return null;
        if (v instanceof Integer && (Integer) v != Integer.MIN_VALUE) return -(Integer) v;
        if (v instanceof Long && (Long) v != Long.MIN_VALUE) return -(Long) v;
        return toBig(v).negate();
    }

    static Object abs(Object v) {
        if (v == null) return null;
        return compare(v, 0) < 0 ? negate(v) : v instanceof String ? toBig(v) : v;
    }

    static BigDecimal round(Object v, int scale) {
        BigDecimal b = toBig(v);
        return b == null ? null : b.setScale(scale, RoundingMode.HALF_UP);
    }

    // ---------------------------------------------------------------- dates

    private static final int[] FIELDS = new int[128];

    static {
        FIELDS['y'] = FIELDS['Y'] = Calendar.YEAR;
        FIELDS['M'] = Calendar.MONTH;
        FIELDS['d'] = FIELDS['D'] = Calendar.DAY_OF_MONTH;
        FIELDS['H'] = Calendar.HOUR_OF_DAY;
        FIELDS['h'] = Calendar.HOUR;
        FIELDS['m'] = Calendar.MINUTE;
        FIELDS['s'] = Calendar.SECOND;
        FIELDS['S'] = Calendar.MILLISECOND;
    }

    private static int field(char c) {
        return c < 128 && FIELDS[c] != 0 ? FIELDS[c] : -1;
    }

    /** Formats with y/Y (calendar year), M, d/D (day of month), H, h, m, s, S; other characters are copied. */
    public static String formatDate(Date d, String fmt) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fmt.length();) {
            char ch = fmt.charAt(i);
            int j = i;
            while (j < fmt.length() && fmt.charAt(j) == ch) j++;
            int f = field(ch), n = j - i;
            if (f < 0) {
                sb.append(fmt, i, j);
            } else {
                int v = c.get(f) + (f == Calendar.MONTH ? 1 : 0);
                if (f == Calendar.HOUR && v == 0) v = 12;
                if (f == Calendar.YEAR && n == 2) v %= 100;
                String s = String.valueOf(v);
                for (int k = s.length(); k < n; k++) sb.append('0');
                sb.append(s);
            }
            i = j;
        }
        return sb.toString();
    }

    /** Parses with the letters of {@link #formatDate}; stops quietly where the text ends. */
    public static Date parseDate(String s, String fmt) {
        Calendar c = Calendar.getInstance();
        c.clear();
        int p = 0;
        for (int i = 0; i < fmt.length() && p < s.length();) {
            char ch = fmt.charAt(i);
            int j = i;
            while (j < fmt.length() && fmt.charAt(j) == ch) j++;
            int f = field(ch);
            if (f < 0) {
                p += j - i;
            } else {
                boolean fixed = j < fmt.length() && field(fmt.charAt(j)) >= 0;
                int q = p;
                while (q < s.length() && Character.isDigit(s.charAt(q)) && (!fixed || q - p < j - i)) q++;
                if (q == p) throw new IllegalArgumentException("cannot parse date '" + s + "' with '" + fmt + "'");
                int v = Integer.parseInt(s.substring(p, q));
                c.set(f, f == Calendar.MONTH ? v - 1 : v);
                p = q;
            }
            i = j;
        }
        return c.getTime();
    }
}
