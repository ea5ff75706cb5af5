/* Stand-in for the host platform (stubs/): a field whose values come from a list of items. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> items;

    public ComboProp(String name, String table, String alias, List<ValueMapItem> items) {
        super(name, "combo", table, alias, null);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
