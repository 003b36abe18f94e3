// Part of the platform stand-in (not a platform class): the one in-memory store behind the query,
// load, save and delete service helpers. It keeps a copy of each saved bill per entity key, gives a
// new bill and its entry rows ids on first save, and answers filters and selections on the stored
// bills: a selection naming entry fields gives one row per entry row.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every saved bill as a copy in one process-wide instance, keyed by lowercased entity name
 * and numeric id, in first-save order. save assigns ids, while load, exists, delete and query test
 * QFilters through resolve, which reads dotted properties through the entry rows pinned by expand,
 * or across all rows.
 */
public final class MemoryStore {

    private static final MemoryStore INSTANCE = new MemoryStore();

    private final Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(100000L);

    public static MemoryStore get() {
        return INSTANCE;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** The stored bills as they are now, for a transaction to roll back to. */
    public synchronized Object snapshot() {
        // Copies the maps, not the bills; because save stores a fresh copy, a later save leaves
        // the snapshot's bill unchanged.
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables.clear();
        ((Map<String, Map<Long, DynamicObject>>) snapshot)
                .forEach((entity, table) -> tables.put(entity, new LinkedHashMap<>(table)));
    }

    /** Forgets every stored bill. */
    public synchronized void clear() {
        tables.clear();
    }

    private Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** Stores a copy of each bill under its entity key; new bills and rows get ids first. */
    public synchronized DynamicObject[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            assignIds(bill);
            table(bill.getDataEntityType().getName()).put(idOf(bill), CloneUtils.copy(bill, false));
        }
        return bills;
    }

    private static long idOf(DynamicObject obj) {
        return Values.num(Values.plain(obj.getPkValue())).longValue();
    }

    private void assignIds(DynamicObject obj) {
        if (idOf(obj) == 0L) {
            obj.set("id", newId());
        }
        for (String key : new ArrayList<>(obj.getPropertyNames())) {
            Object value = obj.get(key);
            if (value instanceof DynamicObjectCollection) {
                // seq counts positions, so a row's own seq is kept but still advances the count:
                // seqs 0, 5, 0 become 1, 5, 3.
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** The stored bill itself (not a copy), or null. */
    public synchronized DynamicObject peek(String entity, Object id) {
        Map<Long, DynamicObject> table = tables.get(entity.toLowerCase());
        if (table == null || id == null) {
            return null;
        }
        return table.get(Values.num(Values.plain(id)).longValue());
    }

    /** A copy of the stored bill, or null. */
    public synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = peek(entity, id);
        return stored == null ? null : CloneUtils.copy(stored, false);
    }

    /** Copies of the stored bills that the filters accept, in the order they were first saved. */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : matching(entity, filters)) {
            result.add(CloneUtils.copy(bill, false));
        }
        return result;
    }

    public synchronized boolean exists(String entity, QFilter[] filters) {
        return !matching(entity, filters).isEmpty();
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> victims = matching(entity, filters);
        Map<Long, DynamicObject> table = table(entity);
        for (DynamicObject bill : victims) {
            table.remove(idOf(bill));
        }
        return victims.size();
    }

    private List<DynamicObject> matching(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> table = tables.get(entity.toLowerCase());
        if (table == null) {
            return result;
        }
        for (DynamicObject bill : table.values()) {
            // An empty context makes an entry property read all of its rows, so a filter on an
            // entry field holds when any row satisfies it.
            Map<String, DynamicObject> ctx = new LinkedHashMap<>();
            if (accepts(bill, ctx, filters)) {
                result.add(bill);
            }
        }
        return result;
    }

    private static boolean accepts(DynamicObject bill, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(p -> resolve(bill, ctx, p))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Query: one row per stored bill that the filters accept, or one per entry row when the
     * selection names fields of an entry. Each row holds the selected values under their names (or
     * aliases); a reference gives its id. orderBy: "field [asc|desc], ...".
     */
    public synchronized List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String[]> selects = parseSelect(selectFields);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<Long, DynamicObject> table = tables.get(entity.toLowerCase());
        if (table == null) {
            return rows;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> entryPaths = entryPaths(type, selects);
        for (DynamicObject bill : table.values()) {
            // The context pins one row per entry path, so entry conditions and selected values
            // both refer to that same row.
            for (Map<String, DynamicObject> ctx : expand(bill, entryPaths)) {
                if (!accepts(bill, ctx, filters)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] select : selects) {
                    List<Object> values = resolve(bill, ctx, select[0]);
                    row.put(select[1], values.isEmpty() ? null : Values.plain(values.get(0)));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> selects = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String expr = words[0].toLowerCase();
            String alias = words.length == 1 ? expr : words[words.length - 1].toLowerCase();
            selects.add(new String[] {expr, alias});
        }
        return selects;
    }

    /** The entry keys (one level, or "entry.subentry" for two) that the selection reads through. */
    private static List<String> entryPaths(DynamicObjectType type, List<String[]> selects) {
        List<String> paths = new ArrayList<>();
        for (String[] select : selects) {
            String[] segs = select[0].split("\\.");
            DynamicObjectType current = type;
            String prefix = "";
            for (int i = 0; i < segs.length - 1; i++) {
                if (!(current.findProperty(segs[i]) instanceof EntryProp)) {
                    break;
                }
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (!paths.contains(prefix)) {
                    paths.add(prefix);
                }
                current = ((EntryProp) current.findProperty(segs[i])).getDynamicCollectionItemPropertyType();
            }
        }
        // Shallower paths come first, since expand looks up the parent path's chosen row in the
        // context.
        paths.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        return paths;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject bill, List<String> entryPaths) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new LinkedHashMap<>());
        for (String path : entryPaths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = path.lastIndexOf('.');
            for (Map<String, DynamicObject> ctx : contexts) {
                DynamicObject owner = dot < 0 ? bill : ctx.get(path.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? null
                        : owner.getDynamicObjectCollection(path.substring(dot + 1));
                // A missing or empty entry still yields one context with a null row, so the bill
                // gives one row whose entry values are null.
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(path, null);
                    next.add(c);
                    continue;
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(path, row);
                    next.add(c);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** The values of a (dotted) property in a context of chosen entry rows. */
    private static List<Object> resolve(DynamicObject bill, Map<String, DynamicObject> ctx, String property) {
        String p = property.toLowerCase();
        String best = null;
        for (String prefix : ctx.keySet()) {
            // The longest matching prefix wins, so "entry.sub.qty" reads the sub-row rather than
            // the entry row.
            if (p.startsWith(prefix + ".") && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best != null) {
            DynamicObject row = ctx.get(best);
            List<Object> values = new ArrayList<>();
            if (row == null) {
                values.add(null);
                return values;
            }
            return values(row, p.substring(best.length() + 1));
        }
        return values(bill, p);
    }

    private static List<Object> values(DynamicObject obj, String path) {
        List<Object> values = new ArrayList<>();
        int dot = path.indexOf('.');
        String first = dot < 0 ? path : path.substring(0, dot);
        boolean isEntry = obj.getDataEntityType().findProperty(first) instanceof EntryProp
                || obj.get(first) instanceof DynamicObjectCollection;
        if (isEntry) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(first);
            if (dot < 0) {
                values.addAll(rows);
                return values;
            }
            for (DynamicObject row : rows) {
                values.addAll(values(row, path.substring(dot + 1)));
            }
            return values;
        }
        values.add(obj.get(path));
        return values;
    }

    private static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().toLowerCase().split("\\s+");
            String key = words[0];
            Comparator<Map<String, Object>> c = (x, y) -> Values.compare(x.get(key), y.get(key));
            if (words.length > 1 && "desc".equals(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
