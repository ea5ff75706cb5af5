/*
 * Stand-in for the host platform (stubs/): writes objects to the tables their metadata names,
 * header, side tables and entries; a new object or row gets an id. An entry's rows that are no
 * longer in it are deleted, with their sub-entry rows.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            write(obj, null, 0);
        }
        return objects;
    }

    public static Object[] save(Object[] objects) {
        return save((DynamicObject[]) objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    private static void write(DynamicObject obj, Object parentId, int seq) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Object id = obj.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L) {
            id = DB.genLongIds(type.getAlias(), 1)[0];
            obj.set("id", id);
        }
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        Map<String, Object> main = new LinkedHashMap<>();
        tables.put(type.getAlias(), main);
        if (parentId != null) {
            main.put(type.getParentColumn(), parentId);
            if (type.getProperty("seq") != null && obj.getLong("seq") == 0L) {
                obj.set("seq", seq);
            }
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if (!(p instanceof EntryProp)) {
                tables.computeIfAbsent(p.getTableName(), t -> new LinkedHashMap<>()).put(p.getAlias(), toColumn(obj.getRaw(p.getName())));
            }
        }
        for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
            Map<String, Object> columns = table.getValue();
            columns.put(type.getPkColumn(), id);
            DB.update(DBRoute.of("er"), "MERGE INTO " + table.getKey() + " (" + String.join(",", columns.keySet()) + ") KEY ("
                    + type.getPkColumn() + ") VALUES (" + "?,".repeat(columns.size() - 1) + "?)", columns.values().toArray());
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                List<Object> kept = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    write(rows.get(i), id, i + 1);
                    kept.add(rows.get(i).getPkValue());
                }
                kept.add(0L);
                String dropped = " WHERE " + itemType.getParentColumn() + " = ? AND " + itemType.getPkColumn() + " NOT IN ("
                        + "?,".repeat(kept.size() - 1) + "?)";
                for (DynamicProperty sub : itemType.getProperties().values()) {
                    if (sub instanceof EntryProp) {
                        DynamicObjectType subType = ((EntryProp) sub).getDynamicCollectionItemPropertyType();
                        DB.update(DBRoute.of("er"), "DELETE FROM " + subType.getAlias() + " WHERE " + subType.getParentColumn() + " IN (SELECT "
                                + itemType.getPkColumn() + " FROM " + itemType.getAlias() + dropped + ")", prepend(id, kept));
                    }
                }
                DB.update(DBRoute.of("er"), "DELETE FROM " + itemType.getAlias() + dropped, prepend(id, kept));
            }
        }
    }

    private static Object[] prepend(Object first, List<Object> rest) {
        List<Object> all = new ArrayList<>(rest);
        all.add(0, first);
        return all.toArray();
    }

    private static Object toColumn(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof LocaleString || v instanceof Enum) {
            return v.toString();
        }
        return "".equals(v) ? " " : v;
    }
}
