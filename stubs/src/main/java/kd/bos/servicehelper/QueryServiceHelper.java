/*
 * Stand-in for the host platform (stubs/): flat rows of an entity, one per row of the entries
 * that the selected fields or the filters name ("entry.field"), each holding the selected
 * paths under their names or "as" aliases; a ref yields its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        List<String> paths = new ArrayList<>(fields.values());
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.addAll(f.getProperties());
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName, null, "fid", null);
        fields.keySet().forEach(name -> rowType.addProperty(new DynamicProperty(name, "object", null, name, null)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        // This stub loads every object of the entity and tests the filters in memory, giving one
        // row for each combination of entry rows. The platform's QueryServiceHelper instead runs
        // the query in the database.
        for (DynamicObject obj : BusinessDataServiceHelper.loadAll(type, null)) {
            for (Map<String, DynamicObject> rows : combinations(obj, paths)) {
                if (QFilter.testAll(filters, obj, rows)) {
                    DynamicObject row = new DynamicObject(rowType);
                    fields.forEach((name, path) -> {
                        List<Object> found = new ArrayList<>();
                        QFilter.values(obj, path, rows, found);
                        row.set(name, found.isEmpty() ? null : found.get(0));
                    });
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** One map per combination of rows of the entries that the paths name (a null row where an entry is empty). */
    private static List<Map<String, DynamicObject>> combinations(DynamicObject obj, List<String> paths) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String path : paths) {
            String[] parts = path.split("\\.");
            DynamicObjectType type = obj.getDynamicObjectType();
            for (int i = 0; i < parts.length - 1 && type != null; i++) {
                DynamicProperty p = type.getProperty(parts[i]);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                String entry = parts[i];
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> rows : result) {
                    if (rows.containsKey(entry)) {
                        next.add(rows);
                        continue;
                    }
                    DynamicObject owner = i == 0 ? obj : rows.get(parts[i - 1]);
                    DynamicObjectCollection items = owner == null ? null : owner.getDynamicObjectCollection(entry);
                    if (items == null || items.isEmpty()) {
                        Map<String, DynamicObject> copy = new HashMap<>(rows);
                        copy.put(entry, null);
                        next.add(copy);
                    }
                    for (DynamicObject item : items == null ? new ArrayList<DynamicObject>() : items) {
                        Map<String, DynamicObject> copy = new HashMap<>(rows);
                        copy.put(entry, item);
                        next.add(copy);
                    }
                }
                result = next;
                type = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters).isEmpty();
    }
}
