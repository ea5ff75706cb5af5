/*
 * Stand-in for the host platform (stubs/): the entity metadata, read from the JSON files under
 * metadata/ on the class path. A file maps entity numbers to
 *   {"table": t, "name": display name, "fields": {name: spec}, "entries": {name: {"table": t, "fields": ..., "entries": ...}}}
 * where a field spec is kind[:arg][@[table.]column]: kind is string, long, int, decimal, boolean,
 * date, ref (arg: the base-data entity) or combo (arg: value=name,value=name); string's arg is
 * the value a new object starts with. The column defaults
 * to "f" + the field name, in the entity's table. A bill's id is fid; an entry row's id is fentryid
 * (fdetailid in a sub-entry) with its parent's id in fid (fentryid) and its sequence in fseq;
 * "pk" and "parent" override them. The database creates the tables and columns it lacks from here.
 */
package kd.bos.entity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = load().get(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityNumber);
        }
        return type;
    }

    public static synchronized boolean exists(String entityNumber) {
        return load().containsKey(entityNumber);
    }

    private static Map<String, MainEntityType> load() {
        if (types == null) {
            types = new HashMap<>();
            try {
                for (String file : DB.resources("metadata/", ".json")) {
                    try (java.io.InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                        JSONObject entities = JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                        for (String number : entities.keySet()) {
                            JSONObject e = entities.getJSONObject(number);
                            if (types.containsKey(number)) {
                                throw new IllegalStateException("entity " + number + " is described twice");
                            }
                            MainEntityType type = new MainEntityType(number, e.getString("table"));
                            type.setDisplayName(new LocaleString(e.getString("name") == null ? number : e.getString("name")));
                            fill(type, e, 0);
                            types.put(number, type);
                        }
                    }
                }
            } catch (Exception e) {
                types = null;
                throw new IllegalStateException("cannot read the entity metadata", e);
            }
        }
        return types;
    }

    private static void fill(DynamicObjectType type, JSONObject e, int depth) {
        type.addProperty(new DynamicProperty("id", "long", type.getAlias(), type.getPkColumn(), null));
        if (type.getParentColumn() != null) {
            type.addProperty(new DynamicProperty("seq", "int", type.getAlias(), "fseq", null));
        }
        JSONObject fields = e.getJSONObject("fields");
        for (String name : fields == null ? new ArrayList<String>() : fields.keySet()) {
            String spec = fields.getString(name);
            String table = type.getAlias();
            String column = "f" + name;
            int at = spec.indexOf('@');
            if (at >= 0) {
                column = spec.substring(at + 1);
                spec = spec.substring(0, at);
                if (column.contains(".")) {
                    table = column.substring(0, column.indexOf('.'));
                    column = column.substring(column.indexOf('.') + 1);
                }
            }
            String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
            String arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
            if ("combo".equals(kind)) {
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : arg.split(",")) {
                    String[] kv = item.split("=", 2);
                    items.add(new ValueMapItem(kv[0], new LocaleString(kv.length > 1 ? kv[1] : kv[0])));
                }
                type.addProperty(new ComboProp(name, table, column, items));
            } else {
                type.addProperty(new DynamicProperty(name, kind, table, column, arg));
            }
        }
        JSONObject entries = e.getJSONObject("entries");
        for (String name : entries == null ? new ArrayList<String>() : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(name);
            DynamicObjectType itemType = new DynamicObjectType(name, entry.getString("table"),
                    entry.getString("pk") != null ? entry.getString("pk") : depth == 0 ? "fentryid" : "fdetailid",
                    entry.getString("parent") != null ? entry.getString("parent") : depth == 0 ? "fid" : "fentryid");
            fill(itemType, entry, depth + 1);
            type.addProperty(new EntryProp(name, itemType));
        }
    }

    /** Creates the tables and columns of every entity that the database lacks. */
    public static void createTables(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            for (MainEntityType type : load().values()) {
                createTables(st, type);
            }
        }
    }

    private static void createTables(Statement st, DynamicObjectType type) throws SQLException {
        Set<String> tables = new LinkedHashSet<>();
        tables.add(type.getAlias());
        for (DynamicProperty p : type.getProperties().values()) {
            if (!(p instanceof EntryProp)) {
                tables.add(p.getTableName());
            }
        }
        for (String table : tables) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + type.getPkColumn() + " BIGINT NOT NULL PRIMARY KEY)");
        }
        if (type.getParentColumn() != null) {
            st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + type.getParentColumn() + " BIGINT DEFAULT 0");
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof EntryProp) {
                createTables(st, ((EntryProp) p).getDynamicCollectionItemPropertyType());
            } else {
                st.execute("ALTER TABLE " + p.getTableName() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p.getKind()));
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR(2000) DEFAULT ' '";
        }
    }
}
