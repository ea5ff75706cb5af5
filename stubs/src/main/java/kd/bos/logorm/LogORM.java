/*
 * Stand-in for the host platform (stubs/): writes log objects (header fields only) to their
 * tables over a connection of its own, so a log row stays whatever the caller's transaction does.
 */
package kd.bos.logorm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.EntryProp;

public class LogORM {
    private static Connection connection;

    public static LogORM create() {
        return new LogORM();
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            DB.getConnection();
            connection = DriverManager.getConnection(DB.url(), "sa", "");
        }
        return connection;
    }

    public void insert(List<DynamicObject> objects) {
        synchronized (LogORM.class) {
            try {
                for (DynamicObject obj : objects) {
                    DynamicObjectType type = obj.getDynamicObjectType();
                    if (obj.getLong("id") == 0L) {
                        obj.set("id", DB.genLongId(type.getAlias()));
                    }
                    List<String> columns = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    for (DynamicProperty p : type.getProperties().values()) {
                        if (!(p instanceof EntryProp) && p.getTableName().equalsIgnoreCase(type.getAlias())) {
                            Object v = obj.getRaw(p.getName());
                            columns.add(p.getAlias());
                            values.add(v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                                    : v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
                        }
                    }
                    try (PreparedStatement ps = connection().prepareStatement("INSERT INTO " + type.getAlias() + " ("
                            + String.join(",", columns) + ") VALUES (" + "?,".repeat(columns.size() - 1) + "?)")) {
                        for (int i = 0; i < values.size(); i++) {
                            ps.setObject(i + 1, values.get(i));
                        }
                        ps.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
