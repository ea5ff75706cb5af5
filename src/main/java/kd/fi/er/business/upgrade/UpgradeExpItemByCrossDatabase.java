package kd.fi.er.business.upgrade;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 费用项目跨库升级：the expense items (t_er_expenseitem and its names t_er_expenseitem_l) are read
 * through the base-data route "sys" (see RelationNameNumberUpgrade), while older data kept them
 * in the expense database "er". This copies every item and name row of "er" that "sys" lacks,
 * column by column, so both see the same items. Rows already in "sys" are left alone, so a rerun
 * copies nothing. Where both routes lead to one database there is nothing to copy.
 */
public class UpgradeExpItemByCrossDatabase {

    private static final Log logger = LogFactory.getLog(UpgradeExpItemByCrossDatabase.class);

    private static final DBRoute FROM = DBRoute.of("er");
    private static final DBRoute TO = DBRoute.of("sys");

    /**
     * Copies the missing item rows, then the missing name rows; any database error is thrown.
     */
    public void excute() {
        int items = copyMissing("t_er_expenseitem", "fid");
        int names = copyMissing("t_er_expenseitem_l", "fpkid");
        logger.info(String.format("UpgradeExpItemByCrossDatabase copied %d items, %d names", items, names));
    }

    /** Copies the rows of the table on "er" whose key is not on "sys"; returns how many. */
    private int copyMissing(String table, String key) {
        // Reads the whole table into memory. Column labels are lower-cased so the insert uses one
        // spelling and the key (fid, fpkid) is found whatever case the driver reports.
        List<Map<String, Object>> rows = DB.query(FROM, "select * from " + table, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
        List<Object[]> inserts = new ArrayList<>();
        String sql = null;
        for (Map<String, Object> row : rows) {
            // One lookup on "sys" per row. A row is copied only when its key is absent there.
            Boolean present = DB.query(TO, "select 1 from " + table + " where " + key + " = ?", new Object[]{row.get(key)}, rs -> rs.next());
            if (Boolean.TRUE.equals(present)) {
                continue;
            }
            // Every row of a table has the same columns, so a statement built from any row fits
            // all of them. sql stays null only when there is nothing to insert.
            sql = "insert into " + table + " (" + String.join(",", row.keySet()) + ") values ("
                    + String.join(",", Collections.nCopies(row.size(), "?")) + ")";
            inserts.add(row.values().toArray());
        }
        if (!inserts.isEmpty()) {
            // All missing rows go to "sys" in one batch.
            DB.executeBatch(TO, sql, inserts);
        }
        return inserts.size();
    }
}
