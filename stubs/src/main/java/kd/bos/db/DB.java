/*
 * Stand-in for the host platform (stubs/): runs SQL over JDBC on one database for every DBRoute,
 * but a route named by a setting -Ddb.url.<route key> (e.g. -Ddb.url.sys=...) has that database.
 * The setting -Ddb.url (a JDBC URL) picks the one; the default is H2 in memory in MSSQLServer mode.
 * When a database opens, the tables of the DDL files under ddl/ on the class path and of the
 * entity metadata are created where missing; getConnection opens the named routes' databases too,
 * and a transaction spans every open database. SQL in the platform's own dialect that H2 does not
 * take is rewritten here, as the platform does for each database.
 */
package kd.bos.db;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final Pattern TOP_OFFSET = Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*?)\\s*;?\\s*$");
    private static final Pattern TS = Pattern.compile("\\{ts\\s*'([^']*)'\\}");
    private static final Map<String, Connection> connections = new LinkedHashMap<>();
    private static final List<Map<Connection, Object>> savepoints = new ArrayList<>();

    /** The connection of the one database; the databases of the named routes are opened too. */
    public static synchronized Connection getConnection() {
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("db.url.")) {
                getConnection(System.getProperty(key));
            }
        }
        return getConnection(url());
    }

    /** The route's database: the setting db.url.<route key>, else the one. */
    private static synchronized Connection getConnection(DBRoute route) {
        return getConnection(System.getProperty("db.url." + route.getRouteKey(), url()));
    }

    private static synchronized Connection getConnection(String url) {
        Connection connection = connections.get(url);
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(url, "sa", "");
                connections.put(url, connection);
                try (Statement st = connection.createStatement()) {
                    for (String ddl : resources("ddl/", ".sql")) {
                        st.execute("RUNSCRIPT FROM 'classpath:/" + ddl + "' CHARSET 'UTF-8'");
                    }
                }
                kd.bos.entity.EntityMetadataCache.createTables(connection);
            } catch (Exception e) {
                throw new IllegalStateException("cannot open the database", e);
            }
        }
        return connection;
    }

    /** The JDBC URL of the one database (route er and every route not named): the setting db.url, else H2 in memory. */
    public static String url() {
        return System.getProperty("db.url", "jdbc:h2:mem:er;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    }

    /** Names of the resources of a class-path folder that end so, in name order. */
    public static List<String> resources(String folder, String suffix) throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = DB.class.getClassLoader().getResources(folder);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                ((JarURLConnection) url.openConnection()).getJarFile().stream()
                        .filter(e -> e.getName().startsWith(folder) && e.getName().endsWith(suffix))
                        .forEach(e -> names.add(e.getName()));
            } else {
                for (File f : new File(url.toURI()).listFiles()) {
                    if (f.getName().endsWith(suffix)) {
                        names.add(folder + f.getName());
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /** The platform's dialect forms that H2 does not take. */
    static String translate(String sql) {
        Matcher top = TOP_OFFSET.matcher(sql);
        if (top.matches()) {
            sql = "select " + top.group(3) + " offset " + top.group(2) + " rows fetch next " + top.group(1) + " rows only";
        }
        Matcher ts = TS.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (ts.find()) {
            ts.appendReplacement(sb, "TIMESTAMP '" + ts.group(1).trim().replaceAll("\\s+", " ") + "'");
        }
        return ts.appendTail(sb).toString();
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection(route).prepareStatement(translate(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Character) {
                p = p.toString();
            } else if (p instanceof Enum) {
                p = ((Enum<?>) p).name();
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return handler.handle(ps.executeQuery());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::new);
    }

    public static synchronized boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs the SQL (a statement or a script); true when it ran. */
    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(IDS.incrementAndGet(), 36).toUpperCase();
        }
        return ids;
    }

    /** Opens a transaction, or a save point within the open one, on every open database. */
    public static synchronized void beginTx() {
        try {
            getConnection();
            Map<Connection, Object> points = new HashMap<>();
            for (Connection con : connections.values()) {
                points.put(con, con.getAutoCommit() ? Boolean.TRUE : con.setSavepoint());
                con.setAutoCommit(false);
            }
            savepoints.add(points);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void endTx(boolean rollback) {
        try {
            for (Map.Entry<Connection, Object> point : savepoints.remove(savepoints.size() - 1).entrySet()) {
                Connection connection = point.getKey();
                Object sp = point.getValue();
                if (sp instanceof java.sql.Savepoint) {
                    if (rollback) {
                        connection.rollback((java.sql.Savepoint) sp);
                    }
                    continue;
                }
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
