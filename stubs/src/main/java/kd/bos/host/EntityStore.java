// Stand-in host support (kd.bos.host): the in-memory entity store behind the query, load, metadata and host services.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory entity store, filled from a scenario's "data": entity number -> array of rows.
 *
 * Conventions for scenario data:
 * - Every row has an "id" (a number); rows without one get an id from the counter.
 * - A reference (base data) field holds an object with at least "id" (plus "name", "number", ...
 *   as the report reads them): "org": {"id": 101, "name": "Org A"}. Selecting "org" gives 101,
 *   "org.name" walks into it, a filter on "org" compares the id. A bare number is read as the id.
 * - An entry (sub-table) is an array of objects: "entrys": [{"id": 1, "e_amount": 5}, ...].
 *   Selecting an entry field gives one row per entry element (none: one row with nulls); a filter
 *   on an entry field that is not selected holds if it holds for any element.
 * - A multi-select base data field is an array of {"fbasedataid": {"id": .., "name": ..}}.
 * - Dates are "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; booleans true/false (or "1"/"0").
 * - In filters a missing (or null) field compares like the host's column default: false against a
 *   boolean, 0 against a number, blank against text (so "isfreeze = false" holds without isfreeze);
 *   dates stay null. Only "is null" / "= null" tell missing from default. Likewise a query column
 *   of numbers or booleans gives 0 / false for a row that lacks the field (but null for the fields
 *   of an empty entry).
 * - Combo items of a field (EntityMetadataCache ... getProperty(f) as ComboProp): rows of entity
 *   "<entity>_combo" with {"field": f, "value": .., "name": ..}; without them, the distinct string
 *   values found in the rows, each named by itself.
 * Host services read (see their files for details):
 * - bd_exrate_tree: exratetable (ref), orgcur (source currency ref), cur (target currency ref),
 *   excval (rate), effectdate (date), quotetype (optional boolean, true = indirect quote).
 * - bd_accountingsys_base: org (ref), exratetable (ref), basecurrency (ref); else cas_cashmgtinit:
 *   org (ref), exratetable (ref), standardcurrency (ref).
 * - bos_org_structure: view (ref with id/number), org (ref with id/name/number), parent (ref;
 *   absent or null for the root), isleaf, level, longnumber, sortcode.
 * - base-data org filter: the first of useorg / createorg / company / org that the entity's rows have.
 * - loan interest (cfm_loanbill / cfm_loanbill_bond by id): drawamount, loanrate (% a year),
 *   bizdate (or startintdate), expiredate, less the repayments of cfm_repaymentbill (bizdate,
 *   loans.e_loanbill, loans.e_repayamount) that are audited and confirmed (billstatus "C",
 *   confirmstatus "yetconfirm", as the report reads them); interest = balance * loanrate/100 * days/360.
 */
public final class EntityStore {
    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static long counter = 100_000_000L;

    /** An entry element standing for "the entry has no rows" in a binding. */
    private static final DynamicObject NO_ROW = new DynamicObject();

    private EntityStore() {
    }

    /** Empties the store and fills it from data (object, file name, or array of those), resolved against baseDir. */
    public static synchronized void reset(Object data, Path baseDir) {
        ENTITIES.clear();
        TYPES.clear();
        counter = 100_000_000L;
        Map<String, List<Object>> raw = new LinkedHashMap<>();
        collect(data, baseDir, raw);
        long maxId = 0;
        for (Map.Entry<String, List<Object>> e : raw.entrySet()) {
            List<DynamicObject> rows = rows(e.getKey());
            for (Object r : e.getValue()) {
                Object v = JsonValues.toJava(r);
                if (v instanceof DynamicObject) {
                    DynamicObject row = (DynamicObject) v;
                    rows.add(row);
                    Long id = JsonValues.toLong(row.getPkValue());
                    if (id != null) {
                        maxId = Math.max(maxId, id);
                    }
                }
            }
        }
        counter = Math.max(counter, maxId);
        for (Map.Entry<String, List<DynamicObject>> e : ENTITIES.entrySet()) {
            MainEntityType type = entityType(e.getKey());
            for (DynamicObject row : e.getValue()) {
                if (row.getPkValue() == null) {
                    Map<String, Object> old = new LinkedHashMap<>(row.getValues());
                    row.getValues().clear();
                    row.set("id", nextId());
                    row.getValues().putAll(old);
                }
                row.setDynamicObjectType(type);
            }
        }
    }

    private static void collect(Object data, Path baseDir, Map<String, List<Object>> raw) {
        if (data == null) {
            return;
        }
        if (data instanceof String) {
            Path p = baseDir == null ? Path.of((String) data) : baseDir.resolve((String) data);
            try {
                Object parsed = JSON.parse(Files.readString(p, StandardCharsets.UTF_8), Feature.OrderedField);
                collect(parsed, p.getParent(), raw);
            } catch (IOException ex) {
                throw new IllegalArgumentException("cannot read entity data file " + p, ex);
            }
        } else if (data instanceof List) {
            for (Object o : (List<?>) data) {
                collect(o, baseDir, raw);
            }
        } else if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                List<Object> list = raw.computeIfAbsent(String.valueOf(e.getKey()), k -> new ArrayList<>());
                if (e.getValue() instanceof List) {
                    list.addAll((List<?>) e.getValue());
                } else if (e.getValue() != null) {
                    list.add(e.getValue());
                }
            }
        } else {
            throw new IllegalArgumentException("entity data must be an object, a file name or an array: " + data);
        }
    }

    /** The rows of an entity (a live list, never null). */
    public static synchronized List<DynamicObject> rows(String entityNumber) {
        return ENTITIES.computeIfAbsent(entityNumber, k -> new ArrayList<>());
    }

    /** The entity numbers that have rows. */
    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(ENTITIES.keySet());
    }

    public static synchronized long nextId() {
        return ++counter;
    }

    /** The type of an entity: a property per field name found in its rows; combo props per the header. */
    public static synchronized MainEntityType entityType(String entityNumber) {
        MainEntityType cached = TYPES.get(entityNumber);
        if (cached != null) {
            return cached;
        }
        MainEntityType type = new MainEntityType(entityNumber);
        Map<String, List<ValueMapItem>> declared = new LinkedHashMap<>();
        for (DynamicObject c : ENTITIES.getOrDefault(entityNumber + "_combo", Collections.emptyList())) {
            declared.computeIfAbsent(c.getString("field"), k -> new ArrayList<>())
                    .add(new ValueMapItem(c.getString("value"), new LocaleString(c.getString("name"))));
        }
        Map<String, Set<String>> strings = new LinkedHashMap<>();
        Set<String> nonString = new LinkedHashSet<>();
        for (DynamicObject row : ENTITIES.getOrDefault(entityNumber, Collections.emptyList())) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                strings.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>());
                if (e.getValue() instanceof String) {
                    strings.get(e.getKey()).add((String) e.getValue());
                } else if (e.getValue() != null) {
                    nonString.add(e.getKey());
                }
            }
        }
        for (String f : declared.keySet()) {
            strings.computeIfAbsent(f, k -> new LinkedHashSet<>());
        }
        for (Map.Entry<String, Set<String>> e : strings.entrySet()) {
            String f = e.getKey();
            if (declared.containsKey(f)) {
                ComboProp p = new ComboProp(f);
                p.setComboItems(declared.get(f));
                type.addProperty(p);
            } else if (!nonString.contains(f) && !e.getValue().isEmpty()) {
                ComboProp p = new ComboProp(f);
                for (String v : e.getValue()) {
                    p.getComboItems().add(new ValueMapItem(v, new LocaleString(v)));
                }
                type.addProperty(p);
            } else {
                type.addProperty(new DynamicProperty(f));
            }
        }
        if (!ENTITIES.getOrDefault(entityNumber, Collections.emptyList()).isEmpty()) {
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    // ---------------------------------------------------------------- rows, paths and filters

    /** The rows of an entity that pass all filters (entries not expanded: any element may match). */
    public static List<DynamicObject> find(String entityNumber, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows(entityNumber)) {
            if (matches(row, Collections.emptyMap(), filters)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Whether a row (with the entry elements chosen in binding) passes every filter; null filters pass. */
    public static boolean matches(DynamicObject row, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> values(row, path, binding))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ways a row fans out over the entries that the paths go through: one binding (entry path ->
     * chosen element) per combination; an empty entry binds to "no row" (values read as null).
     */
    public static List<Map<String, DynamicObject>> expand(DynamicObject row, Collection<String> paths) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        expand(row, new ArrayList<>(paths), new HashMap<>(), out);
        return out;
    }

    private static void expand(DynamicObject row, List<String> paths, Map<String, DynamicObject> binding,
                               List<Map<String, DynamicObject>> out) {
        for (String path : paths) {
            String prefix = unboundEntry(row, path, binding);
            if (prefix != null) {
                DynamicObjectCollection coll = (DynamicObjectCollection) walkTo(row, prefix, binding);
                if (coll == null || coll.isEmpty()) {
                    Map<String, DynamicObject> b = new HashMap<>(binding);
                    b.put(prefix, NO_ROW);
                    expand(row, paths, b, out);
                } else {
                    for (DynamicObject element : coll) {
                        Map<String, DynamicObject> b = new HashMap<>(binding);
                        b.put(prefix, element);
                        expand(row, paths, b, out);
                    }
                }
                return;
            }
        }
        out.add(binding);
    }

    /** The first entry on the path (before its last segment) with no element chosen yet, or null. */
    private static String unboundEntry(DynamicObject row, String path, Map<String, DynamicObject> binding) {
        String[] segs = path.split("\\.");
        Object cur = row;
        String prefix = null;
        for (int i = 0; i < segs.length - 1; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix == null ? segs[i] : prefix + "." + segs[i];
            Object v = field((DynamicObject) cur, segs[i]);
            if (v instanceof DynamicObjectCollection) {
                DynamicObject bound = binding.get(prefix);
                if (bound == null) {
                    return prefix;
                }
                v = bound;
            }
            cur = v;
        }
        return null;
    }

    private static Object walkTo(DynamicObject row, String prefix, Map<String, DynamicObject> binding) {
        String[] segs = prefix.split("\\.");
        Object cur = row;
        String p = null;
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            p = p == null ? segs[i] : p + "." + segs[i];
            Object v = field((DynamicObject) cur, segs[i]);
            if (i < segs.length - 1 && v instanceof DynamicObjectCollection) {
                v = binding.get(p);
            }
            cur = v;
        }
        return cur;
    }

    /** Whether the path goes through an entry that has no rows in this binding (its values are then null as in a left join). */
    public static boolean viaEmptyEntry(String path, Map<String, DynamicObject> binding) {
        for (Map.Entry<String, DynamicObject> e : binding.entrySet()) {
            if (e.getValue() == NO_ROW && path.startsWith(e.getKey() + ".")) {
                return true;
            }
        }
        return false;
    }

    /** The value of a path for a row under a binding: references give their id. */
    public static Object value(DynamicObject row, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>(1);
        walk(row, path.trim().split("\\."), 0, null, binding, out, false);
        return out.isEmpty() ? null : out.get(0);
    }

    /** Every value a path can have for a row: unbound entries on the way give one per element. */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        walk(row, path.trim().split("\\."), 0, null, binding, out, true);
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> binding,
                             List<Object> out, boolean branch) {
        if (!(cur instanceof DynamicObject)) {
            return;
        }
        String seg = segs[i];
        String p = prefix == null ? seg : prefix + "." + seg;
        Object v = field((DynamicObject) cur, seg);
        boolean last = i == segs.length - 1;
        if (v instanceof DynamicObjectCollection && !last) {
            DynamicObject bound = binding.get(p);
            if (bound != null) {
                walk(bound, segs, i + 1, p, binding, out, branch);
            } else if (branch) {
                for (DynamicObject element : (DynamicObjectCollection) v) {
                    walk(element, segs, i + 1, p, binding, out, true);
                }
            }
            return;
        }
        if (last) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObject bound = binding.get(p);
                out.add(bound == null || bound == NO_ROW ? null : bound.getPkValue());
            } else {
                out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            return;
        }
        if (v instanceof DynamicObject) {
            walk(v, segs, i + 1, p, binding, out, branch);
        } else if (v != null && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
            out.add(v); // a reference written as a bare id
        } else {
            out.add(null);
        }
    }

    /** A field of an object by name, case-insensitively if not found as written. */
    private static Object field(DynamicObject obj, String name) {
        Map<String, Object> values = obj.getValues();
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
