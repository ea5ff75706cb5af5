/*
 * Recomputes the stored in/out item amount on every row of five expense-share detail tables during
 * an upgrade. A setting read from t_er_stdconfig under the key transferouttax.formula picks the
 * formula for all the tables. "1", which is also the default when the key is absent, subtracts
 * deductible tax from the tax amount; any other value subtracts it from the approved tax. Each
 * table is then processed in turn by its own query handler, which reads all its rows into the
 * shared updateList, computes each row's new value and writes it back by fdetailid in batches. The
 * list is cleared between tables, and T_ER_EXPENSESHAREWAIT also gets a per-share amount.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据整个分摊的进出项计算公式，升级之前的的分摊单据，升级之后进销项数据 <br>
 *
 */
public class UpgradeShareItemInOutAmountServiceImpl implements IUpgradeService {

    /**
     * Rows per executeBatch call; e.g. 12,000 rows go out as 5000, 5000, and then the 2000 left
     * after the loop.
     */
    private static final int MAX_SIZE = 5000;

    /**
     * The formula setting must be read before the table queries because every handler reads
     * formulaType[0]. The tables then run one after another, and none of the four arguments is
     * used.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // One-element array so the anonymous handler can write the setting. It starts at "1",
        // which stays if no config row exists; if several rows match, the last one read wins.
        final String[] formulaType = {"1"};
        DB.query(DBRoute.of("er"), "select t.fkey,t.fvalue from t_er_stdconfig t where t.fkey = 'transferouttax.formula'", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    formulaType[0] = rs.getString("fvalue");
                }
                return null;
            }
        });

        // Shared by all five handlers. Each handler appends every row of its table here before
        // writing, so a whole table sits in memory at once.
        final List<Object[]> updateList = new ArrayList<>();

        result.setEl("warning");
        result.setLog("upgrade T_ER_PUBLICRESHAREDETAIL begin");
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_PUBLICRESHAREDETAIL t "
                , new ResultSetHandler() {
                    public Object handle(ResultSet rs) throws Exception {
                        // Timing starts inside the handler, so the logged cost covers the row loop
                        // and the batch writes.
                        Long start = System.currentTimeMillis();
                        while (rs.next()) {
                            Long fdetailid = rs.getLong("fdetailid");
                            BigDecimal taxamount = rs.getBigDecimal("ftaxamount");
                            BigDecimal approvetax = rs.getBigDecimal("fapprovetax");
                            BigDecimal deductibletax = rs.getBigDecimal("fdeductibletax");
                            BigDecimal fiteminoutamount = BigDecimal.ZERO;
                            // The match ignores case, and a NULL fvalue falls to the approved-tax
                            // formula. Example: with tax 13, approved tax 10 and deductible 3, the
                            // result is 10 under "1" and 7 otherwise. A SQL NULL in any of the
                            // three columns comes back as null and makes subtract throw.
                            if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                                fiteminoutamount = taxamount.subtract(deductibletax);
                            } else {
                                fiteminoutamount = approvetax.subtract(deductibletax);
                            }
                            // The parameter order matches the update: the new amount first, then
                            // fdetailid for the where clause.
                            updateList.add(new Object[]{fiteminoutamount, fdetailid});
                        }
                        // An empty table only logs and returns from this handler, so the following
                        // tables still run.
                        if (updateList.isEmpty()) {
                            result.setLog("don't have updata T_ER_PUBLICRESHAREDETAIL bills");
                            return null;
                        }
                        // updateObjs is refilled from the list and emptied after each full batch
                        // of MAX_SIZE, so it never holds more than one batch.
                        List<Object[]> updateObjs = new ArrayList<>(1);
                        for (Object[] objects : updateList) {
                            updateObjs.add(objects);
                            if (updateObjs.size() >= MAX_SIZE) {
                                DB.executeBatch(DBRoute.of("er"), "update T_ER_PUBLICRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                                updateObjs.clear();
                            }
                        }
                        // Sends the remainder smaller than MAX_SIZE left after the loop.
                        if (!updateObjs.isEmpty()) {
                            DB.executeBatch(DBRoute.of("er"), "update T_ER_PUBLICRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        }
                        // The count reported is the number of rows computed for this table.
                        result.setLog("update T_ER_PUBLICRESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");
                        result.setLog("update T_ER_PUBLICRESHAREDETAIL end,cost time:" + (System.currentTimeMillis() - start));
                        return null;
                    }
                });
        result.setLog("upgrade T_ER_DAILYRESHAREDETAIL begin");
        // The list still holds the public table's rows here; without clearing them, their ids and
        // amounts would be sent again to the daily table's update.
        updateList.clear();
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_DAILYRESHAREDETAIL t "
                , new ResultSetHandler() {
                    public Object handle(ResultSet rs) throws Exception {
                        Long start = System.currentTimeMillis();
                        while (rs.next()) {
                            Long fdetailid = rs.getLong("fdetailid");
                            BigDecimal taxamount = rs.getBigDecimal("ftaxamount");
                            BigDecimal approvetax = rs.getBigDecimal("fapprovetax");
                            BigDecimal deductibletax = rs.getBigDecimal("fdeductibletax");
                            BigDecimal fiteminoutamount = BigDecimal.ZERO;
                            // Same formula choice as for the public table, driven by the one
                            // setting read at the start.
                            if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                                fiteminoutamount = taxamount.subtract(deductibletax);
                            } else {
                                fiteminoutamount = approvetax.subtract(deductibletax);
                            }
                            updateList.add(new Object[]{fiteminoutamount, fdetailid});
                        }
                        if (updateList.isEmpty()) {
                            result.setLog("don't have updata T_ER_DAILYRESHAREDETAIL bills");
                            return null;
                        }
                        // Same batching as before, now against the daily table.
                        List updateObjs = new ArrayList<>(1);
                        for (Object[] objects : updateList) {
                            updateObjs.add(objects);
                            if (updateObjs.size() >= MAX_SIZE) {
                                DB.executeBatch(DBRoute.of("er"), "update T_ER_DAILYRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                                updateObjs.clear();
                            }
                        }
                        if (!updateObjs.isEmpty()) {
                            DB.executeBatch(DBRoute.of("er"), "update T_ER_DAILYRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        }
                        result.setLog("update T_ER_DAILYRESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");

                        result.setLog("upgrade T_ER_DAILYRESHAREDETAIL,cost time:" + (System.currentTimeMillis() - start));
                        return null;
                    }
                });
        result.setLog("upgrade T_ER_TRIPRESHAREDETAIL begin");
        // Drops the daily table's rows before the trip table is read.
        updateList.clear();
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_TRIPRESHAREDETAIL t "
                , new ResultSetHandler() {
                    public Object handle(ResultSet rs) throws Exception {
                        Long start = System.currentTimeMillis();
                        while (rs.next()) {
                            Long fdetailid = rs.getLong("fdetailid");
                            BigDecimal taxamount = rs.getBigDecimal("ftaxamount");
                            BigDecimal approvetax = rs.getBigDecimal("fapprovetax");
                            BigDecimal deductibletax = rs.getBigDecimal("fdeductibletax");
                            BigDecimal fiteminoutamount = BigDecimal.ZERO;
                            // The trip table uses the same two formulas.
                            if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                                fiteminoutamount = taxamount.subtract(deductibletax);
                            } else {
                                fiteminoutamount = approvetax.subtract(deductibletax);
                            }
                            updateList.add(new Object[]{fiteminoutamount, fdetailid});
                        }
                        if (updateList.isEmpty()) {
                            result.setLog("don't have updata T_ER_TRIPRESHAREDETAIL bills");
                            return null;
                        }
                        // Batches of MAX_SIZE, then the remainder, as for the other tables.
                        List updateObjs = new ArrayList<>(1);
                        for (Object[] objects : updateList) {
                            updateObjs.add(objects);
                            if (updateObjs.size() >= MAX_SIZE) {
                                DB.executeBatch(DBRoute.of("er"), "update T_ER_TRIPRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                                updateObjs.clear();
                            }
                        }
                        if (!updateObjs.isEmpty()) {
                            DB.executeBatch(DBRoute.of("er"), "update T_ER_TRIPRESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        }
                        result.setLog("update T_ER_TRIPRESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");
                        result.setLog("upgrade T_ER_TRIPRESHAREDETAIL,cost time:" + (System.currentTimeMillis() - start));
                        return null;
                    }
                });

        result.setLog("update T_ER_EXPENSESHAREWAIT begin");
        // Drops the trip table's rows before the share-wait table is read.
        updateList.clear();
        // Besides the whole-row tax columns, this table carries this-share columns fthistax,
        // fthisapprovetax and fthisapporvetax, which feed a second computed amount.
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fthisapprovetax,t.fthistax,t.fthisapporvetax,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_EXPENSESHAREWAIT t "
                , new ResultSetHandler() {
                    public Object handle(ResultSet rs) throws Exception {
                        Long start = System.currentTimeMillis();
                        while (rs.next()) {
                            Long fdetailid = rs.getLong("fdetailid");
                            BigDecimal thistaxamount = rs.getBigDecimal("fthistax");
                            BigDecimal thisapprovetax = rs.getBigDecimal("fthisapprovetax");
                            BigDecimal thisapporvetax = rs.getBigDecimal("fthisapporvetax");
                            BigDecimal fthisiteminoutamount = BigDecimal.ZERO;

                            BigDecimal taxamount = rs.getBigDecimal("ftaxamount");
                            BigDecimal approvetax = rs.getBigDecimal("fapprovetax");
                            BigDecimal deductibletax = rs.getBigDecimal("fdeductibletax");
                            BigDecimal fiteminoutamount = BigDecimal.ZERO;

                            // Under "1" the this-share amount is fthistax minus fthisapporvetax;
                            // otherwise it is fthisapprovetax minus fthisapporvetax. The whole-row
                            // amount follows the same rule as in the other tables. Example:
                            // fthistax 6, fthisapprovetax 5 and fthisapporvetax 2 give 4 under "1"
                            // and 3 otherwise.
                            if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                                fthisiteminoutamount = thistaxamount.subtract(thisapporvetax);
                                fiteminoutamount = taxamount.subtract(deductibletax);
                            } else {
                                fthisiteminoutamount = thisapprovetax.subtract(thisapporvetax);
                                fiteminoutamount = approvetax.subtract(deductibletax);
                            }
                            // Three parameters in the order of the update's placeholders: the
                            // whole amount, the this-share amount, then fdetailid.
                            updateList.add(new Object[]{fiteminoutamount, fthisiteminoutamount, fdetailid});
                        }
                        if (updateList.isEmpty()) {
                            result.setLog("don't have updata T_ER_EXPENSESHAREWAIT bills");
                            return null;
                        }
                        List updateObjs = new ArrayList<>(1);
                        for (Object[] objects : updateList) {
                            updateObjs.add(objects);
                            if (updateObjs.size() >= MAX_SIZE) {
                                // Sets both computed columns in one statement per row.
                                DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREWAIT set fiteminoutamount = ?, fthisiteminoutamount = ?  where fdetailid = ?", updateObjs);
                                updateObjs.clear();
                            }
                        }
                        if (!updateObjs.isEmpty()) {
                            DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREWAIT set fiteminoutamount = ?, fthisiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        }
                        result.setLog("update T_ER_EXPENSESHAREWAIT fiteminoutamount，fthisiteminoutamount" + updateList.size() + " record...");

                        result.setLog("upgrade T_ER_EXPENSESHAREWAIT,cost time:" + (System.currentTimeMillis() - start));
                        return null;
                    }
                });
        // Clears the share-wait rows, whose three-element arrays would not fit the two-placeholder
        // update used for the last table.
        updateList.clear();
        DB.query(DBRoute.of("er"), "select t.fdetailid,t.fapprovetax,t.ftaxamount,t.fdeductibletax from T_ER_EXPENSESHAREDETAIL t "
                , new ResultSetHandler() {
                    public Object handle(ResultSet rs) throws Exception {
                        Long start = System.currentTimeMillis();
                        while (rs.next()) {
                            Long fdetailid = rs.getLong("fdetailid");

                            BigDecimal taxamount = rs.getBigDecimal("ftaxamount");
                            BigDecimal approvetax = rs.getBigDecimal("fapprovetax");
                            BigDecimal deductibletax = rs.getBigDecimal("fdeductibletax");
                            BigDecimal fiteminoutamount = BigDecimal.ZERO;

                            if (StringUtils.equalsIgnoreCase(formulaType[0], "1")) {
                                // The last table uses the same two formulas as the first three.
                                fiteminoutamount = taxamount.subtract(deductibletax);
                            } else {
                                fiteminoutamount = approvetax.subtract(deductibletax);
                            }
                            updateList.add(new Object[]{fiteminoutamount, fdetailid});
                        }
                        if (updateList.isEmpty()) {
                            result.setLog("don't have updata T_ER_EXPENSESHAREDETAIL bills");
                            return null;
                        }
                        // Batching is the same as for the other tables.
                        List updateObjs = new ArrayList<>(1);
                        for (Object[] objects : updateList) {
                            updateObjs.add(objects);
                            if (updateObjs.size() >= MAX_SIZE) {
                                DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                                updateObjs.clear();
                            }
                        }
                        if (!updateObjs.isEmpty()) {
                            DB.executeBatch(DBRoute.of("er"), "update T_ER_EXPENSESHAREDETAIL set fiteminoutamount = ?  where fdetailid = ?", updateObjs);
                        }
                        result.setLog("update T_ER_EXPENSESHAREDETAIL fiteminoutamount" + updateList.size() + " record...");

                        result.setLog("upgrade T_ER_EXPENSESHAREDETAIL,cost time:" + (System.currentTimeMillis() - start));
                        return null;
                    }
                });
        // Carries the warning level and whatever the handlers logged; exceptions from the queries
        // and batches are not caught in this method.
        return result;
    }
}
