/*
 * Writes accrued cost-estimate totals back onto contract sub-records in t_er_contractbill_s and
 * deducts them from the contract's used amounts. Two grouped queries load per-contract sums for
 * bills in the listed statuses. The first sums approved amounts from cost-estimate entries whose
 * source is a contract, and the second sums contract write-offs from cost-estimate contract rows.
 * The write-offs are then folded into the matching entry rows. Both row lists are applied in
 * batches through one update that only touches rows whose fcostimateamount is still 0.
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

/**
 * 根据费用预提单回写合同的预提金额，并扣减合同已用金额
 */
public class UpgradeContractCostimateamount implements IUpgradeService {

    /**
     * Rows per DB.executeBatch call, and the initial capacity of the two parameter lists.
     */
    private static final int BATCH_UPDATE_COUNT = 5000;
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradeContractCostimateamount");
        // Each array is one parameter row for updateSql in placeholder order: current-currency
        // amount, original amount, current-currency amount again, contract id.
        List<Object[]> updateexpList = new ArrayList<>(BATCH_UPDATE_COUNT);
        List<Object[]> updateconList = new ArrayList<>(BATCH_UPDATE_COUNT);
        // Grouped by fsourcebillid, so each contract id appears at most once in updateexpList.
        DB.query(DBRoute.of("er")," select sum(a.fexpeapprovecurramount) fexpeapprovecurramount,"
                +" sum(a.fexpeapproveamount) fexpeapproveamount ,"
                +" a.fsourcebillid from   t_er_costestimateentry a"
                +" left  join t_er_costestimatebill b   on a.fid =b.fid "
                +" where  fsourcebilltype ='er_contractbill' "
                +" and b.fbillstatus in ('B','C','E','F','G')  "
                +"  group by a.fsourcebillid ", new ResultSetHandler() {
            @Override
            public  Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()){
                    Long fsourcebillid = resultSet.getLong("fsourcebillid");
                    BigDecimal fexpeapprovecurramount = resultSet.getBigDecimal("fexpeapprovecurramount");
                    BigDecimal fexpeapproveamount = resultSet.getBigDecimal("fexpeapproveamount");
                    // The current-currency sum is placed twice because updateSql adds it to
                    // fcostimateamount and subtracts it from fusedamount, while the
                    // original-currency sum is subtracted from foriusedamount.
                    updateexpList.add(new Object[]{fexpeapprovecurramount,fexpeapproveamount,fexpeapprovecurramount,fsourcebillid});
                }
                return null;
            }
        });
        // Same row shape as the first query, grouped by fcontractsid, so each contract id appears
        // at most once in updateconList.
        DB.query(DBRoute.of("er"),"select sum(a.fcontractcurrwriteoff) fcontractcurrwriteoff, "
                +" sum(a.fcontractwriteoff)   fcontractwriteoff ,"
                +"a.fcontractsid from  t_er_costestimatecontract a"
                +" left  join t_er_costestimatebill b  on a.fid =b.fid "
                +" where   b.fbillstatus in ('B','C','E','F','G')  "
                +"  group by a.fcontractsid", new ResultSetHandler() {
            @Override
            public  Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()){
                    Long fcontractsid = resultSet.getLong("fcontractsid");
                    BigDecimal fcontractcurrwriteoff = resultSet.getBigDecimal("fcontractcurrwriteoff");
                    BigDecimal fcontractwriteoff = resultSet.getBigDecimal("fcontractwriteoff");
                    updateconList.add(new Object[]{fcontractcurrwriteoff,fcontractwriteoff,fcontractcurrwriteoff,fcontractsid});
                }
                return null;
            }
        });

        // Folds each contract's write-off sums into the entry row with the same id, in place, so
        // the first batch pass carries both. Example: entries summing 100/90 and write-offs 30/25
        // for contract 7 turn that row into {130, 115, 130, 7}. The scan is nested, so its cost
        // grows with the product of the two list sizes.
        for(int i = 0;i<updateconList.size();i++){//合同
            Object[] conarr = updateconList.get(i);
            Long fcontractsid = (Long)conarr[3];
            for(int j=0;j<updateexpList.size();j++){
                Object[] exparr = updateexpList.get(j);
                Long fsourcebillid = (Long)exparr[3];
                // compareTo compares the boxed ids by value; == on two Long objects would compare
                // references.
                if(fcontractsid.compareTo(fsourcebillid)==0){
                    BigDecimal fcontractcurrwriteoff = ((BigDecimal) conarr[0]).add((BigDecimal) exparr[0]);
                    BigDecimal fcontractwriteoff = ((BigDecimal) conarr[1]).add((BigDecimal) exparr[1]);
                    exparr[0] =  fcontractcurrwriteoff;
                    exparr[1] = fcontractwriteoff;
                    exparr[2] = fcontractcurrwriteoff;
                }
            }
        }

        // The fcostimateamount = 0 guard makes '+ ?' act as a plain set. A row that received a
        // nonzero amount in the first pass no longer matches when updateconList is applied after
        // it.
        final String updateSql ="update  t_er_contractbill_s  set fcostimateamount = fcostimateamount + ? ,"
                +"foriusedamount = foriusedamount - ? , fusedamount= fusedamount - ?"
                +"      where  fid = ?  and  fcostimateamount =0 ";
        // One buffer serves both passes. It is cleared after each full batch and between the
        // passes.
        List<Object[]> updateListau = new ArrayList<>(1);
            for(int i = 0; i < updateexpList.size(); i++) {
                updateListau.add( updateexpList.get(i));
                if (updateListau.size() >= BATCH_UPDATE_COUNT) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
                    result.setLog("update  UpgradeContractCostimateamount-updateexpList-5000 record...");
                    updateListau.clear();
                }
            }
        // Flushes the last partial batch, which holds fewer than BATCH_UPDATE_COUNT rows.
        if (!updateListau.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
        }
        updateListau.clear();
        // The second pass applies the write-off rows. Contract ids that have no cost-estimate
        // entry reach the table only here.
        for(int i = 0; i < updateconList.size(); i++) {
            updateListau.add( updateconList.get(i));
            if (updateListau.size() >= BATCH_UPDATE_COUNT) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
                result.setLog("update  UpgradeContractCostimateamount-updateexpList-5000 record...");
                updateListau.clear();
            }
        }
        if (!updateListau.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
        }
        result.setLog("finish UpgradeContractCostimateamount");
        return result;
    }
}
