/* Stand-in for the host platform (stubs/). */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {
    /** A copy of the object with its entries; without ids unless asked to keep them. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        source.getDynamicObjectType().getProperties().values().forEach(p -> {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                source.getDynamicObjectCollection(p.getName()).forEach(r -> rows.add((DynamicObject) clone(r, onlyDbProperty, clearPrimaryKeyValue)));
            } else {
                copy.set(p.getName(), source.getRaw(p.getName()));
            }
        });
        if (clearPrimaryKeyValue) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
