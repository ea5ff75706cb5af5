/*
 * Recomputes the unpaid, paid, pending, available and cost-estimate amounts of each project
 * application bill whose status is A, B, C, D, E or I, and writes them to t_er_applyprojectbill_s.
 * A first query seeds one amount array per bill from the approved amounts, the status and the
 * contract amount. Seven grouped queries over prepayment, public reimbursement, loan and
 * cost-estimate lines then add to or subtract from those arrays in place through the shared map.
 * Only after every query has run are the arrays copied into update parameters and written in
 * batches of MAX_SIZE.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 重新计算项目申请单扩展表(t_er_applyprojectbill_s)中的未付、已付、待付、可用及成本预估金额
 */
public class UpgradeApplyProjectPayAmountServiceImpl implements IUpgradeService {

    /**
     * Largest number of parameter rows sent in one executeBatch call; any remainder smaller than
     * this goes out in one final call.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("UpgradeApplyProjectPayAmountServiceImpl begin");
        // Start time for the elapsed milliseconds logged at the end.
        Long start = System.currentTimeMillis();

        // Every loaded bill id is collected here, but the set is only read to decide whether the
        // follow-up queries should run.
        Set<Long> fidSet = new HashSet<>();
        //fid,amount
        Map<Long, List<Object[]>> updateExpenseMap = new HashMap<>();
        //update t_er_applyprojectbill_s where fid in  ()
        List<Object[]> updateList = new LinkedList<>();
        // Seeds the shared map with the starting amounts for each bill. The later queries only
        // adjust these values, so this query must run first.
        DB.query(DBRoute.of("er"), "select t.fid,t.facapproveamount,t.fapproveamount,t.fbillstatus,b.fcontractamount from t_er_applyprojectbill t, t_er_applyprojectbill_s b where  b.fid = t.fid and t.fbillstatus in ('A','B','C','D','E','I')", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    // A new list is made for each bill and only ever holds one array; every later
                    // reader takes element 0.
                    List<Object[]> updateAmountList = new LinkedList<>();
                    Long billid = resultSet.getLong("fid");
                    BigDecimal facapproveamount = resultSet.getBigDecimal("facapproveamount");
                    BigDecimal approveamount = resultSet.getBigDecimal("fapproveamount");
                    String fbillstatus = resultSet.getString("fbillstatus");
                    fidSet.add(billid);
                    BigDecimal nonpayamount = BigDecimal.ZERO;
                    BigDecimal payamount = BigDecimal.ZERO;
                    // These are the starting values for statuses B, C and D, which no branch below
                    // changes: pending and available both equal facapproveamount and everything
                    // else is zero. The later queries also leave these statuses alone, so these
                    // are the values written for them.
                    BigDecimal notpayamount = facapproveamount;
                    BigDecimal availableamount = facapproveamount;
                    BigDecimal costimateamount = BigDecimal.ZERO;
                    BigDecimal contractamount = resultSet.getBigDecimal("fcontractamount");
                    if ("I".equals(fbillstatus)) {
                        notpayamount = BigDecimal.ZERO;
                        availableamount = BigDecimal.ZERO;
                    } else if ("E".equals(fbillstatus)) {
                        // For status E the contract amount is taken off both pending and
                        // available. A null contract amount leaves both at facapproveamount.
                        if (contractamount != null) {
                            notpayamount = notpayamount.subtract(contractamount);
                            availableamount = availableamount.subtract(contractamount);
                        }
                    } else if ("A".equals(fbillstatus)) {
                        // Status A starts from fapproveamount instead of facapproveamount, and no
                        // later query changes its values.
                        notpayamount = approveamount;
                        availableamount = approveamount;
                    }
                    // Every handler below uses this array layout: 0 unpaid, 1 paid, 2 pending, 3
                    // available, 4 cost estimate, 5 bill id, 6 status. Index 6 is only used for
                    // branching and is not written back.
                    updateAmountList.add(new Object[]{nonpayamount, payamount, notpayamount, availableamount, costimateamount, billid, fbillstatus});
                    // If a fid repeats, its earlier list is replaced, so the last row for that
                    // bill wins.
                    updateExpenseMap.put(billid, updateAmountList);
                }
                return null;
            }
        });

        // The following queries take the bills loaded above as a subquery, so no statement binds one
        // parameter per bill.
        if (!fidSet.isEmpty()) {
            // 1.2、更新单据的占用金额
            // 1.2.1、计算预付单(状态G、I)的已付金额
            String billIdSubquery = "select t.fid from t_er_applyprojectbill t, t_er_applyprojectbill_s b where  b.fid = t.fid and t.fbillstatus in ('A','B','C','D','E','I')";
            String sql = String.format("select a.fsourcebillid,sum(a.fexpeapprovecurramount) fexpeapprovecurramount from t_er_prepaybillentry a inner join t_er_prepaybill b on a.fid = b.fid where b.fbillstatus in ('G', 'I') and a.fsourcebillid in (%s) group by a.fsourcebillid;", billIdSubquery);
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fsourcebillid");
                        BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        // A source bill id that is missing from the map is skipped, not added, so
                        // only bills seeded by the first query get updated. Every handler below
                        // uses the same guard.
                        if (amountList == null || amountList.size() <= 0) {
                            continue;
                        }
                        Object[] amountObject = amountList.get(0);
                        String billstatus = (String)amountObject[6];
                        BigDecimal payAmount = (BigDecimal)amountObject[1];
                        BigDecimal notPayAmount = (BigDecimal)amountObject[2];
                        BigDecimal availableamount = (BigDecimal)amountObject[3];
                        if ("E".equals(billstatus) || "I".equals(billstatus)) {
                            amountObject[1] = payAmount.add(fexpeapprovecurramount);
                            if ("E".equals(billstatus)) {
                                amountObject[2] = notPayAmount.subtract(fexpeapprovecurramount);
                                amountObject[3] = availableamount.subtract(fexpeapprovecurramount);
                            }
                        }
                    }
                    return null;
                }
            });

            // 1.2.2、计算预付单(状态B、C、E、F)的未付金额
            sql = String.format("select a.fsourcebillid,sum(a.fexpeapprovecurramount) fexpeapprovecurramount from t_er_prepaybillentry a inner join t_er_prepaybill b on a.fid = b.fid where b.fbillstatus in ('B','C','E','F') and a.fsourcebillid in (%s) group by a.fsourcebillid;", billIdSubquery);
            // Prepayments still in status B, C, E or F count as unpaid. For status E bills they
            // raise the unpaid amount and lower available, but pending is not touched.
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fsourcebillid");
                        BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        if (amountList == null || amountList.size() <= 0) {
                            continue;
                        }
                        Object[] amountObject = amountList.get(0);
                        String billstatus = (String)amountObject[6];
                        BigDecimal nonpayamount = (BigDecimal)amountObject[0];
                        BigDecimal availableamount = (BigDecimal)amountObject[3];
                        if ("E".equals(billstatus)) {
                            amountObject[0] = nonpayamount.add(fexpeapprovecurramount);
                            amountObject[3] = availableamount.subtract(fexpeapprovecurramount);
                        }
                    }
                    return null;
                }
            });

            // 1.2.3、计算对公报销单(状态G、I)的已付金额
            sql = String.format("select a.fwbsrcbillid,sum(a.fexpnonpayamount) fexpnonpayamount from t_er_pubreimexpdet a inner join t_er_pubreimbill b on a.fid = b.fid where b.fbillstatus in ('G', 'I') and a.fwbsrcbillid in (%s) group by a.fwbsrcbillid;", billIdSubquery);
            // Handled like the paid prepayments, but for public reimbursement detail lines. These
            // link to the bill through fwbsrcbillid and contribute fexpnonpayamount.
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fwbsrcbillid");
                        BigDecimal fexpnonpayamount = resultSet.getBigDecimal("fexpnonpayamount");
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        if (amountList == null || amountList.size() <= 0) {
                            continue;
                        }
                        Object[] amountObject = amountList.get(0);
                        String billstatus = (String)amountObject[6];
                        BigDecimal payAmount = (BigDecimal)amountObject[1];
                        BigDecimal notPayAmount = (BigDecimal)amountObject[2];
                        BigDecimal availableamount = (BigDecimal)amountObject[3];
                        if ("E".equals(billstatus) || "I".equals(billstatus)) {
                            amountObject[1] = payAmount.add(fexpnonpayamount);
                            if ("E".equals(billstatus)) {
                                amountObject[2] = notPayAmount.subtract(fexpnonpayamount);
                                amountObject[3] = availableamount.subtract(fexpnonpayamount);
                            }
                        }
                    }
                    return null;
                }
            });

            // 1.2.4、计算对公报销单(状态B、C、E、F)的未付金额
            sql = String.format("select a.fwbsrcbillid,sum(a.fexpnonpayamount) fexpnonpayamount from t_er_pubreimexpdet a inner join t_er_pubreimbill b on a.fid = b.fid where b.fbillstatus in ('B','C','E','F') and a.fwbsrcbillid in (%s) group by a.fwbsrcbillid;", billIdSubquery);
            // Public reimbursements still in status B, C, E or F add to unpaid and reduce
            // available, for status E bills only.
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fwbsrcbillid");
                        BigDecimal fexpnonpayamount = resultSet.getBigDecimal("fexpnonpayamount");
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        if (amountList == null || amountList.size() <= 0) {
                            continue;
                        }
                        Object[] amountObject = amountList.get(0);
                        String billstatus = (String)amountObject[6];
                        BigDecimal nonpayamount = (BigDecimal)amountObject[0];
                        BigDecimal availableamount = (BigDecimal)amountObject[3];
                        if ("E".equals(billstatus)) {
                            amountObject[0] = nonpayamount.add(fexpnonpayamount);
                            amountObject[3] = availableamount.subtract(fexpnonpayamount);
                        }
                    }
                    return null;
                }
            });

            // 1.2.5、计算借款单(状态G、I)的已付金额
            sql = String.format("select a.fsourcebillid,sum(a.fexpeapprovecurramount) fexpeapprovecurramount from t_er_dailyloandetail a inner join t_er_dailyloanbill b on a.fid = b.fid where b.fbillstatus in ('G', 'I') and a.fsourcebillid in (%s) group by a.fsourcebillid;", billIdSubquery);
            // Paid loan lines are handled exactly like paid prepayments.
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fsourcebillid");
                        BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        if (amountList == null || amountList.size() <= 0) {
                            continue;
                        }
                        Object[] amountObject = amountList.get(0);
                        String billstatus = (String)amountObject[6];
                        BigDecimal payAmount = (BigDecimal)amountObject[1];
                        BigDecimal notPayAmount = (BigDecimal)amountObject[2];
                        BigDecimal availableamount = (BigDecimal)amountObject[3];
                        if ("E".equals(billstatus) || "I".equals(billstatus)) {
                            amountObject[1] = payAmount.add(fexpeapprovecurramount);
                            if ("E".equals(billstatus)) {
                                amountObject[2] = notPayAmount.subtract(fexpeapprovecurramount);
                                amountObject[3] = availableamount.subtract(fexpeapprovecurramount);
                            }
                        }
                    }
                    return null;
                }
            });

            // 1.2.6、计算借款单(状态B、C、E、F)的未付金额
            sql = String.format("select a.fsourcebillid,sum(a.fexpeapprovecurramount) fexpeapprovecurramount from t_er_dailyloandetail a inner join t_er_dailyloanbill b on a.fid = b.fid where b.fbillstatus in ('B','C','E','F') and a.fsourcebillid in (%s) group by a.fsourcebillid;", billIdSubquery);
            // Loan lines not yet paid are handled like unpaid prepayments.
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fsourcebillid");
                        BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        if (amountList == null || amountList.size() <= 0) {
                            continue;
                        }
                        Object[] amountObject = amountList.get(0);
                        String billstatus = (String)amountObject[6];
                        BigDecimal nonpayamount = (BigDecimal)amountObject[0];
                        BigDecimal availableamount = (BigDecimal)amountObject[3];
                        if ("E".equals(billstatus)) {
                            amountObject[0] = nonpayamount.add(fexpeapprovecurramount);
                            amountObject[3] = availableamount.subtract(fexpeapprovecurramount);
                        }
                    }
                    return null;
                }
            });

            //成本预估
            sql = String.format("select a.fsourcebillid,sum(a.fexpeapprovecurramount) fexpeapprovecurramount from t_er_costestimateentry a inner join t_er_costestimatebill b on a.fid = b.fid where b.fbillstatus in ('B','C','E','I') and a.fsourcebillid in (%s) group by a.fsourcebillid;", billIdSubquery);
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        Long fsourcebillid = resultSet.getLong("fsourcebillid");
                        BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                        List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                        if (amountList == null || amountList.size() <= 0) {
                            continue;
                        }
                        Object[] amountObject = amountList.get(0);
                        String billstatus = (String)amountObject[6];
                        BigDecimal notPayAmount = (BigDecimal)amountObject[2];
                        BigDecimal availableamount = (BigDecimal)amountObject[3];
                        BigDecimal costimateamount = (BigDecimal)amountObject[4];
                        if ("E".equals(billstatus)) {
                            amountObject[2] = notPayAmount.subtract(fexpeapprovecurramount);
                            amountObject[3] = availableamount.subtract(fexpeapprovecurramount);
                            amountObject[4] = costimateamount.add(fexpeapprovecurramount);
                        }
                    }
                    return null;
                }
            });
        }

        // Turns each bill's finished array into one update row, after all adjustment queries have
        // run.
        if (updateExpenseMap != null && updateExpenseMap.size() > 0) {
            Iterator<Map.Entry<Long, List<Object[]>>> iterator = updateExpenseMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<Object[]>> entry = iterator.next();
                List<Object[]> objectList = entry.getValue();
                if (objectList != null && objectList.size() > 0) {
                    Object[] theObjects = objectList.get(0);
                    // Copies indexes 0 to 5 and drops the status, so the six values line up with
                    // the six placeholders of the update statement. The bill id at index 5 binds
                    // to the where clause.
                    Object[] objects = {theObjects[0], theObjects[1], theObjects[2], theObjects[3], theObjects[4], theObjects[5]};
                    updateList.add(objects);
                }
            }
        }
        // The first query loaded no bill, so no update runs.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata applyprojectbills");
            return result;
        }
        // Sends each chunk of MAX_SIZE as soon as it fills: 12000 rows give two batches of 5000
        // here and a last batch of 2000 after the loop. The list is cleared after each batch and
        // reused.
        List<Object[]> updateObjs = new ArrayList<>(1);
        for (Object[] objects : updateList) {
            updateObjs.add(objects);
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), "update t_er_applyprojectbill_s set fnonpayamount = ?, fpayamount = ?,fnotpayamount = ?,favailableamount = ?,fcostimateamount = ? where fid = ? ", updateObjs);
                updateObjs.clear();
            }
        }
        // Flushes the rows left after the last full chunk; the statement matches the one above
        // apart from spacing.
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), "update t_er_applyprojectbill_s set fnonpayamount = ?, fpayamount = ?,fnotpayamount = ?,favailableamount = ? ,fcostimateamount = ? where fid = ? ", updateObjs);
        }
        // The count comes from updateList, not from any row count returned by the database.
        result.setLog("update t_er_applyprojectbill_s " + updateList.size() + " record...");
        Long applyProjectEnd = System.currentTimeMillis();
        result.setLog("UpgradeApplyProjectPayAmountServiceImpl end,cost time:" + (applyProjectEnd - start));
        return result;
    }

}
