/*
 * Recomputes the unpaid-occupied and available amounts, in current and original currency, for each
 * non-framework contract in the listed statuses. A first query seeds one row per contract with
 * occupancy zero and available equal to the contract's unpaid amount. Three grouped queries then
 * add prepayment entry amounts, prepayment contract write-offs and public-reimbursement contract
 * unpaid amounts to occupancy, and subtract them from available. Each of these queries mutates the
 * seeded row held in updateExpenseMap. The seeding query must run first, since the later ones skip
 * ids absent from the map, and the rows are finally written to t_er_contractbill_s in batches of
 * MAX_SIZE.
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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeContractPayAmountServiceImpl implements IUpgradeService {


    /**
     * Largest number of rows per DB.executeBatch call.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Sets the result's level to "warning" for this upgrade step.
        result.setEl("warning");
        result.setLog("UpgradeContractPayAmountServiceImpl begin");


        // Start time in milliseconds, used for the cost-time log at the end.
        Long start = System.currentTimeMillis();
        // Ids of the seeded contracts. The set is only tested for emptiness, to decide whether the
        // three adjustment queries run.
        Set<Long> fidSet = new HashSet<>();
        // Maps a contract id to a one-element list holding the working parameter row {nonpay,
        // available, original nonpay, original available, id}, in the order updateSql binds them.
        Map<Long,List<Object[]>> updateExpenseMap = new HashMap<>();
        List<Object[]> updateList = new LinkedList<>();


        DB.query(DBRoute.of("er"), "select " +
                "fid," +
                "fnotpayamount," +
                "fnonpayamount," +
                "favailableamount," +
                "forinonpayamount," +
                "foriavailableamount," +
                "forinotpayamount " +
                "from t_er_contractbill_s where fid in (select fid from t_er_contractbill where fbillstatus in ('A','B','C','D','E','F','J') and frameworkcontract = '0');", resultSet -> {
            while(resultSet.next()){
                // A fresh list is made per contract; only index 0 is ever read later.
                List<Object[]> updateAmountList = new LinkedList<>();
                Long billid = resultSet.getLong("fid");
                fidSet.add(billid);
                // 未付款占用清零，可用金额取未付金额
                BigDecimal fnotpayamount = resultSet.getBigDecimal("fnotpayamount");
                BigDecimal forinotpayamount = resultSet.getBigDecimal("forinotpayamount");
                BigDecimal fnonpayamount =  BigDecimal.ZERO;
                // Available starts at the full unpaid amount, and the adjustment queries then
                // subtract whatever is occupied.
                BigDecimal availableamount = fnotpayamount;
                BigDecimal forinonpayamount = BigDecimal.ZERO;
                BigDecimal oriavailableamount = forinotpayamount;
                updateAmountList.add(new Object[]{fnonpayamount,availableamount,
                        forinonpayamount,oriavailableamount,billid});
                updateExpenseMap.put(billid,updateAmountList);
            }
            return null;
        });

        // With no contracts there is nothing to adjust.
        if(!fidSet.isEmpty()){
            // The contracts loaded above as a subquery, reused for all three queries, so no
            // statement binds one parameter per contract.
            String billIdSubquery = "select fid from t_er_contractbill_s where fid in (select fid from t_er_contractbill where fbillstatus in ('A','B','C','D','E','F','J') and frameworkcontract = '0')";
            // Sums prepayment entry amounts per source contract, counting only prepayment bills in
            // the listed statuses.
            String sql = String.format("select " +
                    "a.fsourcebillid," +
                    "sum(a.fexpeapprovecurramount) fexpeapprovecurramount," +
                    "sum(a.fexpeapproveamount) fexpeapproveamount " +
                    "from t_er_prepaybillentry a inner join t_er_prepaybill b on a.fid = b.fid " +
                    "where b.fbillstatus in ('B','C','E','F') and a.fsourcebillid in (%s) group by a.fsourcebillid;", billIdSubquery);

            // 预付单关联金额计入未付款占用，并从可用金额中扣减
            DB.query(DBRoute.of("er"), sql, resultSet -> {
                while(resultSet.next()){
                    Long fsourcebillid = resultSet.getLong("fsourcebillid");
                    BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                    BigDecimal fexpeapproveamount = resultSet.getBigDecimal("fexpeapproveamount");
                    List<Object[]> amountList = updateExpenseMap.get(fsourcebillid);
                    // Ids that the first query did not seed are ignored.
                    if(amountList != null && amountList.size() > 0){
                        Object[] amountObject = amountList.get(0);
                        BigDecimal nonpayamount = (BigDecimal)amountObject[0];
                        BigDecimal availableamount = (BigDecimal)amountObject[1];
                        BigDecimal orinonpayamount = (BigDecimal)amountObject[2];
                        BigDecimal oriavailableamount = (BigDecimal)amountObject[3];
                        // Occupancy grows and availability shrinks by the same amount, so their
                        // sum stays equal to the unpaid amount. Example: unpaid 1000 with 200
                        // prepaid gives nonpay 200 and available 800.
                        amountObject[0] = nonpayamount.add(fexpeapprovecurramount);
                        amountObject[1] = availableamount.subtract(fexpeapprovecurramount);
                        amountObject[2] = orinonpayamount.add(fexpeapproveamount);
                        amountObject[3] = oriavailableamount.subtract(fexpeapproveamount);
                    }
                }
                return null;
            });

            // Second adjustment: prepayment contract write-offs summed per contract.
            sql = String.format("select " +
                    "a.fcontractsid," +
                    "sum(a.fcontractcurrwriteoff) fcontractcurrwriteoff," +
                    "sum(a.fcontractwriteoff) fcontractwriteoff " +
                    "from t_er_prepaycontract a inner join t_er_prepaybill b on a.fid = b.fid " +
                    "where b.fbillstatus in ('B','C','E','F') and a.fcontractsid in (%s) group by a.fcontractsid;", billIdSubquery);

            // 预付单合同冲销金额计入未付款占用，并从可用金额中扣减
            DB.query(DBRoute.of("er"), sql, resultSet -> {
                while(resultSet.next()){
                    Long fcontractsid = resultSet.getLong("fcontractsid");
                    BigDecimal fcontractcurrwriteoff = resultSet.getBigDecimal("fcontractcurrwriteoff");
                    BigDecimal fcontractwriteoff = resultSet.getBigDecimal("fcontractwriteoff");
                    List<Object[]> amountList = updateExpenseMap.get(fcontractsid);
                    if(amountList != null && amountList.size() > 0){
                        Object[] amountObject = amountList.get(0);
                        BigDecimal nonpayamount = (BigDecimal)amountObject[0];
                        BigDecimal availableamount = (BigDecimal)amountObject[1];
                        BigDecimal orinonpayamount = (BigDecimal)amountObject[2];
                        BigDecimal oriavailableamount = (BigDecimal)amountObject[3];
                        // Continuing the example, a 50 write-off leaves nonpay 250 and available
                        // 750.
                        amountObject[0] = nonpayamount.add(fcontractcurrwriteoff);
                        amountObject[1] = availableamount.subtract(fcontractcurrwriteoff);
                        amountObject[2] = orinonpayamount.add(fcontractwriteoff);
                        amountObject[3] = oriavailableamount.subtract(fcontractwriteoff);
                    }
                }
                return null;
            });

            // Third adjustment: public-reimbursement contract unpaid amounts summed per contract.
            sql = String.format("select " +
                    "a.fcontractsid," +
                    "sum(a.fcontractnonpayamount) fcontractnonpayamount," +
                    "sum(a.foricontractnonpayamount) foricontractnonpayamount " +
                    "from t_er_pubreimcontract a inner join t_er_pubreimbill b on a.fid = b.fid " +
                    "where b.fbillstatus in ('B','C','E','F') and a.fcontractsid in (%s) group by a.fcontractsid;", billIdSubquery);

            // 对公报销单合同未付金额计入未付款占用，并从可用金额中扣减
            DB.query(DBRoute.of("er"), sql, resultSet -> {
                while(resultSet.next()){
                    Long fcontractsid = resultSet.getLong("fcontractsid");
                    BigDecimal fcontractnonpayamount = resultSet.getBigDecimal("fcontractnonpayamount");
                    BigDecimal foricontractnonpayamount= resultSet.getBigDecimal("foricontractnonpayamount");
                    List<Object[]> amountList = updateExpenseMap.get(fcontractsid);
                    if(amountList != null && amountList.size() > 0){
                        Object[] amountObject = amountList.get(0);
                        BigDecimal nonpayamount = (BigDecimal)amountObject[0];
                        BigDecimal availableamount = (BigDecimal)amountObject[1];
                        BigDecimal orinonpayamount = (BigDecimal)amountObject[2];
                        BigDecimal oriavailableamount = (BigDecimal)amountObject[3];
                        // Continuing the example, 100 unpaid on reimbursements leaves nonpay 350
                        // and available 650, still summing to the unpaid 1000.
                        amountObject[0] = nonpayamount.add(fcontractnonpayamount);
                        amountObject[1] = availableamount.subtract(fcontractnonpayamount);
                        amountObject[2] = orinonpayamount.add(foricontractnonpayamount);
                        amountObject[3] = oriavailableamount.subtract(foricontractnonpayamount);
                    }
                }
                return null;
            });
        }

        // Flattens the map into parameter rows for the batch update, one per seeded contract.
        if(updateExpenseMap != null && updateExpenseMap.size() > 0){
            Iterator<Map.Entry<Long, List<Object[]>>> iterator = updateExpenseMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, List<Object[]>> entry = iterator.next();
                List<Object[]> objectList = entry.getValue();
                if(objectList != null && objectList.size() > 0){
                    Object[] theObjects = objectList.get(0);
                    // Copies the five elements into a new array, in the same order as updateSql's
                    // placeholders.
                    Object[] objects = {theObjects[0],theObjects[1],theObjects[2],theObjects[3],theObjects[4]};
                    updateList.add(objects);
                }
            }
        }
        // When nothing was seeded, the step logs and returns without touching the table.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata contract bills");
            return result;
        }
        // All four amounts are overwritten outright rather than adjusted, and fnotpayamount is not
        // written. A rerun over unchanged source bills therefore produces the same values again.
        final String updateSql = "update t_er_contractbill_s set fnonpayamount = ?, favailableamount = ?, forinonpayamount = ?, foriavailableamount = ? where fid = ?";
        // Batch buffer, flushed whenever it reaches MAX_SIZE rows and once more at the end for the
        // remainder.
        List<Object[]> updateObjs = new ArrayList<>(1);

        for (Object[] objects : updateList) {
            updateObjs.add(objects);
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateObjs);
        }
        // Logs the number of contracts written and the elapsed milliseconds.
        result.setLog("update t_er_contractbill_s " + updateList.size() + " record...");
        Long contractEnd = System.currentTimeMillis();
        result.setLog("UpgradeContractPayAmountServiceImpl end,cost time:" + (contractEnd - start));
        return result;
    }
}
