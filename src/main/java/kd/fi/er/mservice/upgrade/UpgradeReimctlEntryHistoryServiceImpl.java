/*
 * Creates the missing detail rows for reimbursement-control apply bills during an upgrade.
 * afterExecuteSqlWithResult first counts the bills in t_er_reimctlapplybill that have no row in
 * t_er_applydetail and keeps that count in the static countnum holder. It then reads those same
 * bills and builds one t_er_applydetail entry and one t_er_reimctldetail entry per bill from the
 * header columns. The count has to come first because it sizes the blocks of new entry ids drawn
 * for both tables. Each table is then written by one batch insert, and the number of bills and the
 * elapsed time go into the UpgradeResult log.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Upgrade step whose work all happens in afterExecuteSqlWithResult; none of that method's four
 * arguments is read.
 */
public class UpgradeReimctlEntryHistoryServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeReimctlEntryHistoryServiceImpl.class);
    private static final int BATCH_UPDATE_COUNT = 1000;
    /**
     * One-element holder for the bill count, written by the count query's handler and read by the
     * main query's handler to size the id blocks; an anonymous handler cannot assign a local
     * variable, hence the array. Being static, it is shared by every instance and every call.
     */
    private static final int[] countnum = new int[1];

    /**
     * The result level is set to warning before any work and is not changed afterwards.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("UpgradeReimctlEntryHistoryServiceImpl begin");
        Long start = System.currentTimeMillis();
        // Selects every header column the two new detail rows need, limited to bills whose fid has
        // no t_er_applydetail row. Bills that already have entries are left alone, and a rerun
        // only picks up bills still lacking them.
        String sql = "select fid,"
                + " famounttype,"
                + " fcompanyid,"
                + " femployee,"
                + " fexpenseitem,"
                + " fcurrency,"
                + " ftotalamount,"
                + "fjanuaryamount,"
                + "ffebruaryamount,"
                + "fmarchamount,"
                + "fapplierid,"
                + "forgid,"
                + "ftel,"
                + "fformid,"
                + "fapplyamount,"
                + "fapproveamount,"
                + "fimagenumber,"
                + "fnextauditor,"
                + "fapplierpositionstr,"
                + "faprilamount,"
                + "fmayamount,"
                + "fjuneamount,"
                + "fjulyamount,"
                + "faugustamount,"
                + "fseptemberamount,"
                + "foctoberamount,"
                + "fnovemberamount,"
                + "fdecemberamount,"
                + "fquarter1,"
                + "fquarter2,"
                + "fquarter3,"
                + "fquarter4,"
                + "fbillno,"
                + " fbillstatus,"
                + " fcreatorid,"
                + " fmodifierid,"
                + " fauditorid,"
                + " fauditdate,"
                + " fmodifytime,"
                + " fcreatetime,"
                + " fbizdate,"
                + " fdescription,"
                + " feffectivedate,"
                + " fduedate,"
                + " freimbursecontrolcomany,"
                + " fstdbilltype,"
                + " funauditmsg,"
                + " fbalanceamount,"
                + " floanedamount,"
                + " fbillcanloanamount,"
                + " fwithholdingamount,"
                + " fstdcostcenterid,"
                + " fcostcompanyid,"
                + " fcostdeptid "
                + " from t_er_reimctlapplybill t "
                + " where "
                + " t.fid not in "
                + " (select b.fid "
                + " from t_er_applydetail b) ";

        // Counts the same set of bills as the main query, so the number of ids to draw is known
        // before any bill row is read.
        final String countSql = "select count(fid) as countnum "
                + " from t_er_reimctlapplybill t where not exists "
                + " (select fid "
                + "  from t_er_applydetail b "
                + " where t.fid=b.fid) ";
        DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                // The count query returns a single row, and its value is what the loop keeps.
                while (rs.next()) {
                    countnum[0] = rs.getInt("countnum");

                }
                return null;
            }
        });

        DB.query(DBRoute.of("er"), sql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                // i walks both id blocks in step with the rows, so the main query must return no
                // more bills than the count saw. seq stays 1 because each bill gets exactly one
                // entry in each table.
                int i = 0;
                int seq = 1;
                // One block of primary keys per target table, drawn under each table's name, with
                // one key per bill found by the count.
                long[] ids = DB.genLongIds("t_er_applydetail", countnum[0]);
                long[] rids = DB.genLongIds("t_er_reimctldetail", countnum[0]);
                List<Object[]> insList = new LinkedList<>();
                // Seventeen placeholders, filled in the same order as the arrays added to insList
                // below.
                String insertdateSql = "insert into t_er_applydetail (fseq,fentryid,fid,fentrycompany,fentryemployee,fentrycostcompany,fexpenseitem,fentrycurrency,"
                        + "fexpenseamount,fentryeffectivedate,fentryduedate,fentryremark,fquotetype,fcurrexpenseamount,fexpeapproveamount,fexpeapprovecurramount,fexchangerate) "
                        + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                List<Object[]> reimctlList = new LinkedList<>();
                // Placeholders follow this column list, so each array must start with the bill id
                // and then the new entry id, the reverse of the apply-detail order.
                String reimctInsertSql = "INSERT INTO  t_er_reimctldetail (fid,"
                        + " fentryid,"
                        + " fseq,"
                        + " freimctlcompany,"
                        + " freimctlemployee,"
                        + " freimctlcostcompany,"
                        + " freimctlexpenseitem,"
                        + "freimctlcurrency,"
                        + " freimctlremark,"
                        + "freimctldatayear,"
                        + " freimctltotalamount,"
                        + " freimctlquarter1,"
                        + " freimctlquarter2,"
                        + " freimctlquarter3,"
                        + " freimctlquarter4,"
                        + " freimctlmonth1,"
                        + " freimctlmonth2,"
                        + " freimctlmonth3,"
                        + " freimctlmonth4,"
                        + " freimctlmonth5,"
                        + " freimctlmonth6,"
                        + " freimctlmonth7,"
                        + " freimctlmonth8,"
                        + " freimctlmonth9,"
                        + " freimctlmonth10,"
                        + " freimctlmonth11,"
                        + "freimctlmonth12 ) "
                        + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // Each row is one bill lacking detail rows; the row is turned into one entry for
                // each table.
                while (rs.next()) {

                    Long billid = rs.getLong("fid");

                    rs.getBigDecimal("FAPPLYAMOUNT");
                    //预算管控方式，默null为申请时按月管控
                    String controlMethod = "A";
                    // An expense item id of 0 (SQL null read by getLong) skips the lookup and
                    // keeps "A", as does an item that no longer exists or has no control method.
                    // Otherwise the item's own control method decides how the total is built.
                    if (rs.getLong("fexpenseitem") != 0) {
                        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", rs.getLong("fexpenseitem"))};
                        DynamicObject expenseItem = QueryServiceHelper.queryOne("er_expenseitemedit", "reimburseamountctlmethod,name,reimburseamountctlcount", qFilters);
                        if (expenseItem != null && expenseItem.getString("reimburseamountctlmethod") != null) {
                            controlMethod = expenseItem.getString("reimburseamountctlmethod");
                        }
                    }

                    // The total follows the control method, compared without regard to case. With
                    // "C" it is the apply amount. With "E" it is the four quarters, e.g. 100 + 200
                    // + 0 + 50 = 350. Any other method, including the default "A", sums the twelve
                    // months. A SQL NULL in any summed column comes back as null from
                    // getBigDecimal and makes add throw.
                    BigDecimal ftotalamount = BigDecimal.ZERO;
                    if (controlMethod.equalsIgnoreCase("C")) {
                        ftotalamount = rs.getBigDecimal("FAPPLYAMOUNT");
                    } else if (controlMethod.equalsIgnoreCase("E")) {
                        ftotalamount = ftotalamount.add(rs.getBigDecimal("FQUARTER1")).add(rs.getBigDecimal("FQUARTER2"))
                                .add(rs.getBigDecimal("FQUARTER3")).add(rs.getBigDecimal("FQUARTER4"));
                    } else {
                        ftotalamount = ftotalamount.add(rs.getBigDecimal("FJANUARYAMOUNT")).add(rs.getBigDecimal("FFEBRUARYAMOUNT")).add(rs.getBigDecimal("FMARCHAMOUNT"))
                                .add(rs.getBigDecimal("FAPRILAMOUNT")).add(rs.getBigDecimal("FMAYAMOUNT")).add(rs.getBigDecimal("FJUNEAMOUNT")).add(rs.getBigDecimal("FJULYAMOUNT"))
                                .add(rs.getBigDecimal("FAUGUSTAMOUNT")).add(rs.getBigDecimal("FSEPTEMBERAMOUNT"))
                                .add(rs.getBigDecimal("FOCTOBERAMOUNT")).add(rs.getBigDecimal("FNOVEMBERAMOUNT")).add(rs.getBigDecimal("FDECEMBERAMOUNT"));
                    }
                    // The entry company comes from freimbursecontrolcomany and the cost company
                    // from fcompanyid. The amount, the local amount and both approved amounts are
                    // all the apply amount, with quote type "0" and exchange rate 1. Ids read with
                    // getLong turn SQL NULL into 0.
                    insList.add(new Object[]{
                            seq,
                            ids[i],
                            billid,
                            rs.getLong("freimbursecontrolcomany"),
                            rs.getLong("femployee"),
                            rs.getLong("fcompanyid"),
                            rs.getLong("fexpenseitem"),
                            rs.getLong("fcurrency"),
                            rs.getBigDecimal("fapplyamount"),
                            rs.getTimestamp("feffectivedate"),
                            rs.getTimestamp("fduedate"),
                            rs.getString("fdescription"),
                            "0",
                            rs.getBigDecimal("fapplyamount"),
                            rs.getBigDecimal("fapplyamount"),
                            rs.getBigDecimal("fapplyamount"),
                            BigDecimal.ONE
                    });

                    // The control detail's data year is the four-digit year of the bill's
                    // effective timestamp, as a string; a null effective date makes format throw.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    String year = sdf.format(rs.getTimestamp("feffectivedate"));
                    // Shares the bill id, seq and company, employee and cost-company mapping with
                    // the apply entry; quarters and months are copied unchanged next to the
                    // method-dependent total.
                    reimctlList.add(new Object[]{
                            billid,
                            rids[i],
                            seq,
                            rs.getLong("freimbursecontrolcomany"),
                            rs.getLong("femployee"),
                            rs.getLong("fcompanyid"),
                            rs.getLong("fexpenseitem"),
                            rs.getLong("fcurrency"),
                            rs.getString("fdescription"),
                            year,
                            ftotalamount,
                            rs.getBigDecimal("FQUARTER1"),
                            rs.getBigDecimal("FQUARTER2"),
                            rs.getBigDecimal("FQUARTER3"),
                            rs.getBigDecimal("FQUARTER4"),
                            rs.getBigDecimal("FJANUARYAMOUNT"),
                            rs.getBigDecimal("FFEBRUARYAMOUNT"),
                            rs.getBigDecimal("FMARCHAMOUNT"),
                            rs.getBigDecimal("FAPRILAMOUNT"),
                            rs.getBigDecimal("FMAYAMOUNT"),
                            rs.getBigDecimal("FJUNEAMOUNT"),
                            rs.getBigDecimal("FJULYAMOUNT"),
                            rs.getBigDecimal("FAUGUSTAMOUNT"),
                            rs.getBigDecimal("FSEPTEMBERAMOUNT"),
                            rs.getBigDecimal("FOCTOBERAMOUNT"),
                            rs.getBigDecimal("FNOVEMBERAMOUNT"),
                            rs.getBigDecimal("FDECEMBERAMOUNT")
                    });
                    // Advances to the next unused id in both blocks.
                    i++;
                }
                // Apply details are written before control details. Both lists grow together on
                // every row, so the emptiness of insList stands for both.
                if (!insList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), insertdateSql, insList);
                }
                if (!insList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), reimctInsertSql, reimctlList);
                }
                // Logs the number of bills migrated, each with one entry per table, through the
                // localized message resource.
                result.setLog(String.format(ResManager.loadKDString("共计已更新 %1$s 条数据。", "UpgradeReimctlEntryHistoryServiceImpl_0", "fi-er-mservice"), insList.size()));
                return null;
            }
        });
        Long end = System.currentTimeMillis();
        // The end follows the count of migrated bills in the log.
        result.setLog(result.getLog() + " UpgradeReimctlEntryHistoryServiceImpl end,cost time:" + (end - start));
        return result;
    }


}
