// Stand-in for the host platform's DataSet API (kd.bos.algo): lexer, recursive-descent parser and evaluator of DataSet expressions.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;

/**
 * Expressions over a row: literals ('x', "x", 1, 12L, 1.5, null), columns (may start with a digit or
 * hold dots), + - * / %, comparisons (= == != < > <= >=), and/or/!/not, in/not in, is [not] null,
 * case when, and the functions to_char, to_date, cast, round, abs, concat, lower.
 */
public final class Expressions {
    private Expressions() {
    }

    /** Evaluator of a compiled expression over a row's values. */
    public interface Ev {
        Object eval(Object[] row);
    }

    /** A compiled expression and its result type. */
    public record X(Ev ev, DataType type) {
        Object eval(Object[] row) { return ev.eval(row); }
    }

    /** A compiled select item: expression and output column name. */
    public record Item(X x, String name) {
    }

    /** The columns an expression may name: names, their types and their positions in the row. */
    public static final class Scope {
        final String[] names;
        final DataType[] types;
        final int[] pos;

        public Scope(String[] names, DataType[] types, int[] pos) {
            this.names = names;
            this.types = types;
            this.pos = pos;
        }

        public Scope(RowMeta meta) {
            this(meta.getFieldNames(), meta.getDataTypes(), null);
        }

        /** Index into names (exact first, then ignoring case), or -1. */
        int find(String name) {
            for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
            for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(name)) return i;
            return -1;
        }

        int pos(int i) { return pos == null ? i : pos[i]; }
    }

    // ---------------------------------------------------------------- public entry points

    /** Compiles a whole expression (a trailing {@code [as] alias} is accepted and ignored). */
    public static X expr(String s, Scope sc) {
        return item(s, sc).x;
    }

    /** Compiles a select item {@code expr [[as] alias]} (or a column's exact name); the name is the alias, the column name, or the text. */
    public static Item item(String s, Scope sc) {
        int f = sc.find(s.trim());
        if (f < 0) return new P(s, sc, null).item();
        int p = sc.pos(f);
        return new Item(new X(row -> row[p], sc.types[f] == null ? Values.ANY : sc.types[f]), sc.names[f]);
    }

    /** Identifier tokens (possibly dotted) of an expression or a comma-separated select/order list, without keywords, function names and aliases. */
    public static Set<String> identifiers(String exprOrSelectList) {
        Set<String> ids = new LinkedHashSet<>();
        for (String s : split(exprOrSelectList)) {
            new P(s, null, ids).item();
        }
        return ids;
    }

    /** Splits at top-level commas (not inside parentheses or quotes); blank parts are dropped, parts trimmed. */
    public static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        int depth = 0, start = 0;
        char quote = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String part = s.substring(start, Math.min(i, s.length())).trim();
                if (!part.isEmpty()) out.add(part);
                start = i + 1;
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- lexer

    private static final int WORD = 0, NUM = 1, STR = 2, OP = 3, END = 4;

    private record Tok(int k, String s, Object v) {
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private static List<Tok> lex(String s) {
        List<Tok> t = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                if (j < 0) throw new IllegalArgumentException("unterminated string in: " + s);
                t.add(new Tok(STR, s.substring(i + 1, j), s.substring(i + 1, j)));
                i = j + 1;
            } else if (wordChar(c)) {
                int j = i;
                while (j < n && wordChar(s.charAt(j))) j++;
                String w = s.substring(i, j);
                if (w.matches("\\d+(\\.\\d+)?[eE]") && j + 1 < n && "+-".indexOf(s.charAt(j)) >= 0
                        && Character.isDigit(s.charAt(j + 1))) {
                    for (j += 2; j < n && Character.isDigit(s.charAt(j)); j++) {
                        // exponent digits
                    }
                    w = s.substring(i, j);
                }
                t.add(w.matches("\\d+(\\.\\d*)?([eE][+-]?\\d+)?[lL]?") ? new Tok(NUM, w, number(w)) : new Tok(WORD, w, null));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String op = two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                        ? two : String.valueOf(c);
                if ("=<>+-*/%(),!".indexOf(op.charAt(0)) < 0) {
                    throw new IllegalArgumentException("unexpected '" + c + "' in: " + s);
                }
                t.add(new Tok(OP, op, null));
                i += op.length();
            }
        }
        t.add(new Tok(END, "", null));
        return t;
    }

    private static Object number(String w) {
        char last = w.charAt(w.length() - 1);
        if (last == 'L' || last == 'l') return Long.parseLong(w.substring(0, w.length() - 1));
        BigDecimal b = new BigDecimal(w);
        if (w.indexOf('.') >= 0 || w.indexOf('e') >= 0 || w.indexOf('E') >= 0) return b;
        int bits = b.toBigInteger().bitLength();
        return bits < 32 ? (Object) b.intValue() : bits < 64 ? (Object) b.longValue() : b;
    }

    // ---------------------------------------------------------------- parser

    private static final class P {
        final String src;
        final List<Tok> t;
        final Scope sc;
        final Set<String> ids;
        int i;

        P(String src, Scope sc, Set<String> ids) {
            this.src = src;
            this.t = lex(src);
            this.sc = sc;
            this.ids = ids;
        }

        Tok peek() { return t.get(Math.min(i, t.size() - 1)); }

        Tok next() {
            Tok k = peek();
            if (k.k != END) i++;
            return k;
        }

        boolean isWord(int at, String w) {
            Tok k = t.get(Math.min(at, t.size() - 1));
            return k.k == WORD && k.s.equalsIgnoreCase(w);
        }

        boolean word(String w) {
            if (!isWord(i, w)) return false;
            i++;
            return true;
        }

        boolean op(String o) {
            if (peek().k != OP || !peek().s.equals(o)) return false;
            i++;
            return true;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at '" + peek().s + "' in expression: " + src);
        }

        void expectWord(String w) {
            if (!word(w)) throw error("expected " + w);
        }

        void expectOp(String o) {
            if (!op(o)) throw error("expected " + o);
        }

        Item item() {
            if (peek().k == END) throw error("empty expression");
            X x = or();
            String alias = null;
            if (word("as") || peek().k == WORD || peek().k == STR) {
                Tok a = next();
                if (a.k != WORD && a.k != STR) throw error("expected alias");
                alias = a.s;
            }
            if (peek().k != END) throw error("unexpected token");
            return new Item(x, alias == null ? src.trim() : alias);
        }

        X or() {
            X a = and();
            while (word("or")) {
                X l = a, r = and();
                a = bool(row -> Values.truthy(l.eval(row)) || Values.truthy(r.eval(row)));
            }
            return a;
        }

        X and() {
            X a = not();
            while (word("and")) {
                X l = a, r = not();
                a = bool(row -> Values.truthy(l.eval(row)) && Values.truthy(r.eval(row)));
            }
            return a;
        }

        X not() {
            if (op("!") || word("not")) {
                X a = not();
                return bool(row -> !Values.truthy(a.eval(row)));
            }
            return cmp();
        }

        X cmp() {
            X a = add();
            Tok k = peek();
            if (k.k == OP && k.s.matches("==|=|!=|<=|>=|<|>")) {
                i++;
                X b = add();
                String o = k.s;
                return bool(row -> {
                    Object x = a.eval(row), y = b.eval(row);
                    switch (o) {
                        case "=": case "==": return Values.eq(x, y);
                        case "!=": return !Values.eq(x, y);
                        default:
                            if (x == null || y == null) return false;
                            int c = Values.compare(x, y);
                            return o.equals("<") ? c < 0 : o.equals(">") ? c > 0 : o.equals("<=") ? c <= 0 : c >= 0;
                    }
                });
            }
            if (word("is")) {
                boolean neg = word("not");
                expectWord("null");
                return bool(row -> (a.eval(row) == null) != neg);
            }
            boolean neg = isWord(i, "not") && isWord(i + 1, "in");
            if (neg) i++;
            if (word("in")) {
                expectOp("(");
                List<X> list = new ArrayList<>();
                if (!op(")")) {
                    do {
                        list.add(or());
                    } while (op(","));
                    expectOp(")");
                }
                return bool(row -> {
                    Object x = a.eval(row);
                    boolean in = false;
                    for (int j = 0; x != null && !in && j < list.size(); j++) in = Values.eq(x, list.get(j).eval(row));
                    return in != neg;
                });
            }
            return a;
        }

        X add() {
            X a = mul();
            while (peek().k == OP && (peek().s.equals("+") || peek().s.equals("-"))) {
                a = arith(next().s.charAt(0), a, mul());
            }
            return a;
        }

        X mul() {
            X a = unary();
            while (peek().k == OP && "*/%".contains(peek().s)) {
                a = arith(next().s.charAt(0), a, unary());
            }
            return a;
        }

        X unary() {
            if (op("-")) {
                X a = unary();
                return new X(row -> Values.negate(a.eval(row)), a.type());
            }
            op("+");
            return primary();
        }

        X primary() {
            Tok k = next();
            switch (k.k) {
                case NUM:
                case STR:
                    return constant(k.v);
                case OP:
                    if (!k.s.equals("(")) break;
                    X x = or();
                    expectOp(")");
                    return x;
                case WORD:
                    if (k.s.equalsIgnoreCase("null")) return constant(null);
                    if (k.s.equalsIgnoreCase("case")) return caseWhen();
                    if (op("(")) return call(k.s.toLowerCase(Locale.ROOT));
                    return column(k.s);
                default:
            }
            throw new IllegalArgumentException("unexpected token '" + k.s + "' in expression: " + src);
        }

        X column(String name) {
            if (sc == null) {
                ids.add(name);
                return constant(null);
            }
            int f = sc.find(name);
            if (f < 0) {
                throw new IllegalArgumentException("unknown field '" + name + "' in expression: " + src
                        + " (fields: " + String.join(", ", sc.names) + ")");
            }
            return Expressions.item(name, sc).x;
        }

        X caseWhen() {
            List<X> conds = new ArrayList<>(), vals = new ArrayList<>();
            DataType type = Values.ANY;
            while (word("when")) {
                conds.add(or());
                expectWord("then");
                vals.add(or());
                type = Values.unify(type, vals.get(vals.size() - 1).type());
            }
            X other = word("else") ? or() : constant(null);
            expectWord("end");
            DataType tp = Values.unify(type, other.type());
            return new X(row -> {
                for (int j = 0; j < conds.size(); j++) {
                    if (Values.truthy(conds.get(j).eval(row))) return Values.coerce(vals.get(j).eval(row), tp);
                }
                return Values.coerce(other.eval(row), tp);
            }, tp);
        }

        X call(String fn) {
            if (fn.equals("cast")) {
                X a = or();
                expectWord("as");
                String type = next().s.toLowerCase(Locale.ROOT);
                if (op("(")) {
                    while (peek().k != END && !op(")")) i++;
                }
                expectOp(")");
                return cast(a, type);
            }
            List<X> args = new ArrayList<>();
            if (!op(")")) {
                do {
                    args.add(or());
                } while (op(","));
                expectOp(")");
            }
            X a = args.isEmpty() ? null : args.get(0);
            switch (fn) {
                case "to_char":
                    return new X(row -> {
                        Object v = a.eval(row);
                        return v instanceof java.util.Date ? Values.formatDate((java.util.Date) v, Values.text(args.get(1).eval(row)))
                                : Values.text(v);
                    }, DataType.StringType);
                case "to_date":
                    return new X(row -> {
                        Object v = a.eval(row);
                        return v == null || v instanceof java.util.Date ? v
                                : Values.parseDate(Values.text(v), Values.text(args.get(1).eval(row)));
                    }, DataType.TimestampType);
                case "round":
                    return new X(row -> Values.round(a.eval(row),
                            args.size() > 1 ? Values.toInt(args.get(1).eval(row)) : 0), DataType.BigDecimalType);
                case "abs":
                    return new X(row -> Values.abs(a.eval(row)), a.type());
                case "concat":
                    return new X(row -> {
                        StringBuilder sb = new StringBuilder();
                        for (X x : args) {
                            Object v = x.eval(row);
                            if (v != null) sb.append(Values.text(v));
                        }
                        return sb.toString();
                    }, DataType.StringType);
                case "lower":
                    return new X(row -> {
                        String s = Values.text(a.eval(row));
                        return s == null ? null : s.toLowerCase();
                    }, DataType.StringType);
                default:
                    throw new IllegalArgumentException("unsupported function " + fn + " in expression: " + src);
            }
        }

        X cast(X a, String type) {
            switch (type) {
                case "int":
                case "integer":
                    return new X(row -> Values.toInt(a.eval(row)), DataType.IntegerType);
                case "long":
                case "bigint":
                    return new X(row -> Values.toLong(a.eval(row)), DataType.LongType);
                case "string":
                case "varchar":
                case "char":
                    return new X(row -> Values.text(a.eval(row)), DataType.StringType);
                case "bigdecimal":
                case "decimal":
                case "double":
                case "number":
                case "numeric":
                    return new X(row -> Values.toBig(a.eval(row)), DataType.BigDecimalType);
                case "date":
                case "timestamp":
                case "datetime":
                    return new X(row -> Values.toDate(a.eval(row)), DataType.TimestampType);
                case "boolean":
                    return new X(row -> {
                        Object v = a.eval(row);
                        return v == null ? null : Values.truthy(v);
                    }, DataType.BooleanType);
                default:
                    throw new IllegalArgumentException("unsupported cast to " + type + " in expression: " + src);
            }
        }

        static X constant(Object v) {
            return new X(row -> v, Values.typeOf(v));
        }

        static X bool(Ev e) {
            return new X(e, DataType.BooleanType);
        }

        static X arith(char o, X a, X b) {
            DataType tp = Values.arithType(o, a.type(), b.type());
            boolean fit = tp instanceof IntegerType || tp instanceof LongType;
            return new X(row -> {
                Object v = Values.arith(o, a.eval(row), b.eval(row));
                return fit ? v : Values.coerce(v, tp);
            }, tp);
        }
    }
}
