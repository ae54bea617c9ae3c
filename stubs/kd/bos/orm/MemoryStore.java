// Part of the platform stand-in (no Kingdee class of this name): the in-memory database of saved
// objects by entity name, one per JVM. Saving gives ids to heads and entry rows that have none and
// keeps a copy; loading returns fresh copies whose references carry the referenced objects' stored state.
// An F7 entity named in src/main/resources/mpdm-entry-views.properties is not stored: it answers the
// entry rows of the bills it views, by row id.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public final class MemoryStore {
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Properties VIEWS = new Properties();

    static {
        try (InputStream in = MemoryStore.class.getResourceAsStream("/mpdm-entry-views.properties")) {
            if (in != null) {
                VIEWS.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private MemoryStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store (between tests). */
    public static synchronized void clear() {
        DATA.clear();
    }

    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDynamicObjectType().getName()).put(toId(obj.getPkValue()), copy(obj));
        markFromDatabase(obj);
    }

    /** The names of the entities that hold saved objects. */
    public static synchronized List<String> entityNames() {
        return new ArrayList<>(DATA.keySet());
    }

    public static synchronized boolean delete(String entityName, Object pk) {
        return table(entityName).remove(toId(pk)) != null;
    }

    /** A fresh copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject stored = table(entityName).get(toId(pk));
        return stored == null ? null : loaded(stored);
    }

    /** Fresh copies of all stored objects of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            all.add(loaded(stored));
        }
        return all;
    }

    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject obj = copy(stored);
        resolveRefs(obj, 2);
        markFromDatabase(obj);
        return obj;
    }

    /** The object and its entry rows hold what the store holds: no changes. */
    private static void markFromDatabase(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (String name : names(obj)) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    markFromDatabase(row);
                }
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        String view = VIEWS.getProperty(entityName);
        return view == null ? DATA.computeIfAbsent(entityName, k -> new LinkedHashMap<>()) : viewRows(entityName, view);
    }

    /** The entry rows that an F7 entity views ("bill entity.entry"), as objects of that entity by row id. */
    private static Map<Long, DynamicObject> viewRows(String entityName, String view) {
        String[] billAndEntry = view.split("\\.");
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject bill : DATA.getOrDefault(billAndEntry[0], new LinkedHashMap<>()).values()) {
            if (!(bill.get(billAndEntry[1]) instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(billAndEntry[1])) {
                DynamicObject seen = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
                for (String name : names(row)) {
                    seen.set(name, row.get(name));
                }
                seen.set("entryseq", row.get("seq"));
                rows.put(toId(row.getPkValue()), seen);
            }
        }
        return rows;
    }

    public static Long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null || pk.toString().trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(pk.toString().trim());
        } catch (NumberFormatException e) {
            return (long) pk.toString().hashCode();
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (String name : names(obj)) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    private static List<String> names(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        obj.valueNames().forEach(names::add);
        return names;
    }

    /** A deep copy: entries and references are copied too. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (String name : names(src)) {
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = rows instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), null)
                    : new DynamicObjectCollection(rows.getDynamicObjectType(), null);
                for (DynamicObject row : rows) {
                    copied.add(copy(row));
                }
                v = copied;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            }
            copy.set(name, v);
        }
        return copy;
    }

    private static void resolveRefs(DynamicObject obj, int depth) {
        for (String name : names(obj)) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveRefs(row, depth);
                }
            } else if (v instanceof DynamicObject && depth > 0) {
                DynamicObject ref = (DynamicObject) v;
                String refName = ref.getDynamicObjectType().getName();
                Map<Long, DynamicObject> t = VIEWS.containsKey(refName) ? table(refName) : DATA.get(refName);
                DynamicObject stored = t == null ? null : t.get(toId(ref.getPkValue()));
                if (stored != null) {
                    DynamicObject fresh = copy(stored);
                    resolveRefs(fresh, depth - 1);
                    obj.set(name, fresh);
                }
            }
        }
    }
}
