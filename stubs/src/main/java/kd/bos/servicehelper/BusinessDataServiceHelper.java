/*
 * Stand-in for the host platform (stubs/): loads whole objects (header, entries, refs by id) from
 * the tables their metadata names and keeps those that pass the filters. The field list is not
 * needed to read: every field is loaded. The *FromCache forms read the database too.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadAll(EntityMetadataCache.getDataEntityType(entityName), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> byId = byId(loadAll(type, new QFilter[]{new QFilter("id", "in", pks)}));
        return Arrays.stream(pks).map(pk -> byId.get(Long.valueOf(pk.toString()))).filter(o -> o != null).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(Arrays.asList(load(entityName, selectProperties, filters)));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return byId(loadAll(type, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(Arrays.asList(load(pks, EntityMetadataCache.getDataEntityType(entityName))));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        objects.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    static List<DynamicObject> loadAll(DynamicObjectType type, QFilter[] filters) {
        // Every row of the type is read first and the filters are then tested on the loaded
        // objects in Java, unlike the platform's ORM, which puts the filters into the SQL it
        // sends.
        return read(type, null, null).stream().filter(o -> QFilter.testAll(filters, o, null)).collect(Collectors.toList());
    }

    /** The rows of a type, all of them or those of the given parents, entries included. */
    private static List<DynamicObject> read(DynamicObjectType type, Set<Object> parentIds, Map<DynamicObject, Object> parentOf) {
        Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();
        String keyColumn = (parentIds == null ? type.getPkColumn() : type.getParentColumn()).toLowerCase();
        List<Map<String, Object>> mainRows = rows(type.getAlias(), type.getPkColumn());
        mainRows.removeIf(r -> parentIds != null && !parentIds.contains(r.get(keyColumn)));
        if (type.getParentColumn() != null) {
            mainRows.sort((a, b) -> Integer.compare(seq(a), seq(b)));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : mainRows) {
            DynamicObject obj = new DynamicObject(type);
            Object id = row.get(type.getPkColumn().toLowerCase());
            for (DynamicProperty p : type.getProperties().values()) {
                if (p instanceof EntryProp) {
                    continue;
                }
                Map<String, Object> source = row;
                if (!p.getTableName().equalsIgnoreCase(type.getAlias())) {
                    source = tables.computeIfAbsent(p.getTableName(), t -> rows(t, type.getPkColumn()).stream()
                            .collect(Collectors.toMap(r -> r.get(type.getPkColumn().toLowerCase()), r -> r, (a, b) -> a))).get(id);
                }
                if (source != null && source.containsKey(p.getAlias().toLowerCase())) {
                    obj.set(p.getName(), fromColumn(p.getKind(), source.get(p.getAlias().toLowerCase())));
                }
            }
            result.add(obj);
            if (parentOf != null) {
                parentOf.put(obj, row.get(keyColumn));
            }
        }
        Map<Object, DynamicObject> byId = byId(result);
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof EntryProp && !byId.isEmpty()) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                Map<DynamicObject, Object> itemParents = new IdentityHashMap<>();
                for (DynamicObject item : read(itemType, byId.keySet(), itemParents)) {
                    byId.get(itemParents.get(item)).getDynamicObjectCollection(p.getName()).add(item);
                }
            }
        }
        return result;
    }

    private static int seq(Map<String, Object> row) {
        Object seq = row.get("fseq");
        return seq instanceof Number ? ((Number) seq).intValue() : 0;
    }

    /** All rows of a table, by lower-case column name. */
    private static List<Map<String, Object>> rows(String table, String pkColumn) {
        // Every table is read on route er, whatever entity it belongs to, unlike the platform,
        // which reads each entity on the database route its metadata names.
        return DB.query(DBRoute.of("er"), "select * from " + table + " order by " + pkColumn, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static Object fromColumn(String kind, Object v) {
        switch (kind) {
            case "long":
            case "ref":
                return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case "int":
                return v == null ? 0 : ((Number) v).intValue();
            case "decimal":
                return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
            case "boolean":
                return v != null && ("1".equals(v.toString().trim()) || Boolean.TRUE.equals(v));
            case "date":
                return v;
            default:
                return v == null ? "" : v.toString().trim().isEmpty() ? "" : v.toString();
        }
    }
}
