/*
 * Stand-in for the host platform (stubs/): a bill, a base-data object or an entry row, its values
 * by property name. A ref (base-data) value may be held as its id and is loaded when read; an id
 * with no record reads as null and stays held, so a save keeps it.
 * A dotted name reads through refs ("currency.number"); "x_id" reads the id of ref x.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Starts each property at a default for its kind, and then reads values through get. A dotted name
 * walks through refs, and "x_id" gives the id of ref x, or 0 when it is unset. A ref held as an id
 * is loaded on read and cached once found. A zero or empty id reads as null, and an entity with no
 * metadata gives a bare object holding only its id. The typed getters give 0, zero or false for
 * null and read a ref as its id.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties().values()) {
            values.put(p.getName(), defaultValue(p));
        }
    }

    private Object defaultValue(DynamicProperty p) {
        switch (p.getKind()) {
            case "entry":
                return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "string":
                return p.getRefEntity() != null ? p.getRefEntity() : "";
            case "combo":
                return "";
            default:
                return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
        }
        Object value = values.get(name);
        if (p != null && "ref".equals(p.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = loadRef(p.getRefEntity(), value);
            if (value != null) {
                values.put(name, value);
            }
        }
        return value;
    }

    private static DynamicObject loadRef(String entity, Object id) {
        if (id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id)) {
            return null;
        }
        if (!EntityMetadataCache.exists(entity)) {
            DynamicObject bare = new DynamicObject(new DynamicObjectType(entity, null, "fid", null));
            bare.type.addProperty(new DynamicProperty("id", "long", null, "fid", null));
            bare.set("id", id);
            return bare;
        }
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The value without loading a ref: the ref's id where a ref is held. */
    public Object getRaw(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject && !(type.getProperty(name) instanceof EntryProp) ? ((DynamicObject) value).getPkValue() : value;
    }

    public Object get(int index) {
        return get(type.getProperties().keySet().toArray(new String[0])[index]);
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v.toString().trim()) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
