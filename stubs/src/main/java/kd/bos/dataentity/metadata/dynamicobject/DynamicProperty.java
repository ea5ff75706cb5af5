/*
 * Stand-in for the host platform (stubs/): a field of an entity, stored in a column of a table.
 * Its kind is one of string, long, int, decimal, boolean, date, ref, combo, entry.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final String kind;
    private final String table;
    private final String alias;
    private final String refEntity;

    public DynamicProperty(String name, String kind, String table, String alias, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.table = table;
        this.alias = alias;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    /** The column. */
    public String getAlias() {
        return alias;
    }

    public String getTableName() {
        return table;
    }

    public String getKind() {
        return kind;
    }

    /** The base-data entity a ref field points at. */
    public String getRefEntity() {
        return refEntity;
    }
}
