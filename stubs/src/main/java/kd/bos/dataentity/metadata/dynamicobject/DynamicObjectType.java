/*
 * Stand-in for the host platform (stubs/): the type of a bill or of an entry row: its table,
 * the columns of its id, parent id and sequence, and its properties.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** The column holding the parent row's id; null for a bill. */
    public String getParentColumn() {
        return parentColumn;
    }

    @Override
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** A new object of this type, its values at their defaults. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
