package kd.fi.er.mservice;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Seeds and reads the platform stand-in's one database in tests. */
public final class TestDb {
    private TestDb() {
    }

    /** Runs statements separated by ';'. */
    public static void run(String script) {
        // The whole script runs in one call on the "er" route.
        DB.execute(DBRoute.of("er"), script);
    }

    /** The rows of a query, each as its column values. */
    public static List<List<Object>> rows(String sql) {
        return rows("er", sql);
    }

    /** The rows of a query on the route's database. */
    public static List<List<Object>> rows(String route, String sql) {
        return DB.query(DBRoute.of(route), sql, rs -> {
            // All rows are read into memory. This is meant for small test queries only.
            List<List<Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC numbers columns from 1.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The first column of the first row, or null. */
    public static Object one(String sql) {
        List<List<Object>> rows = rows(sql);
        // Returns null both when there are no rows and when the first value is null.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }
}
