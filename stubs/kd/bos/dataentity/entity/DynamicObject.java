// Stand-in for the platform's DynamicObject: a property bag typed by its entity (or entry) name.
// Keys are case-insensitive. A dotted key such as "org.id" or "currency.amtprecision" reads through
// the referenced object, and through the stored copy of it when the reference holds only its id.
// Typed getters give the platform's defaults for unset values (0, BigDecimal.ZERO, false, null).
// An entry collection is created, with rows of its own type, the first time it is asked for.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** The keys set on this object, lower case. */
    public java.util.Set<String> getPropertyNames() {
        return values.keySet();
    }

    /**
     * This stub's set accepts any key: it lowercases it and adds it to the type, which is shared
     * by every object of the entity, as an entry or plain property. In the platform, an object's
     * properties come from the entity's metadata, and setting a key the entity does not define is
     * not accepted.
     */
    public void set(String key, Object value) {
        String k = key.toLowerCase();
        if (value instanceof DynamicObjectCollection) {
            type.registerEntryProperty(k);
        } else {
            type.registerSimpleProperty(k);
        }
        values.put(k, value);
    }

    public Object get(String key) {
        String k = key.toLowerCase();
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        if (dot < 0) {
            if (type.findProperty(k) instanceof EntryProp) {
                return getDynamicObjectCollection(k);
            }
            return null;
        }
        Object head = values.get(k.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).readThrough(k.substring(dot + 1));
        }
        return null;
    }

    /** Reads a key of a referenced object, from the stored copy when the reference lacks the key. */
    private Object readThrough(String key) {
        String first = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        if (!values.containsKey(first) && !values.containsKey(key)) {
            DynamicObject stored = MemoryStore.get().peek(type.getName(), getPkValue());
            if (stored != null && stored != this) {
                return stored.get(key);
            }
        }
        return get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return toBigDecimal(get(key));
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return false;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        String k = key.toLowerCase();
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (k.contains(".")) {
            Object through = get(k);
            return through instanceof DynamicObjectCollection ? (DynamicObjectCollection) through : null;
        }
        EntryProp prop = type.registerEntryProperty(k);
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType());
        values.put(k, rows);
        return rows;
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
