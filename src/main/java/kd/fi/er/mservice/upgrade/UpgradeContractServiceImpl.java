/*
 * Creates default t_er_contractbill_s rows for contracts in t_er_contractbill that have none. It
 * first reads the ids already present in the sub-table. It then selects the contracts not among
 * them, or every contract when the sub-table is empty, and builds one all-default parameter row
 * per contract. The rows are inserted in batches of MAX_SIZE, and the step returns early when no
 * contract lacks a row.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 为缺少子表数据的合同补充初始化的 t_er_contractbill_s 记录
 */
public class UpgradeContractServiceImpl implements IUpgradeService {


    /**
     * Largest number of rows per DB.executeBatch call.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Sets the result's level to "warning" for this upgrade step.
        result.setEl("warning");
        result.setLog("UpgradeContractServiceImpl begin");
        // Start time in milliseconds, used for the cost-time log at the end.
        Long start = System.currentTimeMillis();

        // Ids already in the sub-table. The set is only tested for emptiness, to pick one of the
        // two branches below.
        Set<Long> fidSet = new HashSet<>();
        List<Object[]> updateList = new LinkedList<>();

        DB.query(DBRoute.of("er"), "select fid from t_er_contractbill_s", resultSet -> {
            while(resultSet.next()){
                // 合同id
                Long billid = resultSet.getLong("fid");
                fidSet.add(billid);
            }
            return null;
        });
        // When the sub-table is non-empty, only contracts missing from it get a row, so an
        // existing fid is never inserted a second time.
        if(!fidSet.isEmpty()){
            // The existing ids as a NOT IN subquery, so no parameter is bound per row of
            // t_er_contractbill_s.
            String billIdSubquery = "select fid from t_er_contractbill_s";
            // 查询合同子表无数据的合同单据
            String sql = String.format("select fid from t_er_contractbill where fid not in (%s);",billIdSubquery);
            DB.query(DBRoute.of("er"), sql, resultSet -> {
                while(resultSet.next()){
                    // 合同id
                    Long fid = resultSet.getLong("fid");
                    // 29 values in the column order of insertSql. fid comes first, then 20 zero
                    // amounts, a null fsigndate, a blank fbeforefrozenstatu, attachment count 0,
                    // three '0' flags, and zero available and nonpay amounts. The array length
                    // must match the column list.
                    updateList.add(new Object[]{fid, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, null, ' ', 0, '0', '0', '0',
                            BigDecimal.ZERO, BigDecimal.ZERO});
                }
                return null;
            });
        }else{
            // 合同子表为空时，为全部合同初始化子表数据
            DB.query(DBRoute.of("er"),"select fid from t_er_contractbill;", resultSet -> {
                while(resultSet.next()){
                    Long fid = resultSet.getLong("fid");
                    updateList.add(new Object[]{fid, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, null, ' ', 0, '0', '0', '0',
                            BigDecimal.ZERO, BigDecimal.ZERO});
                }
                return null;
            });
        }
        // Every contract already has a sub-table row, so nothing is inserted.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }

        // Batch buffer, flushed whenever it reaches MAX_SIZE rows and once more after the loop.
        List<Object[]> updateObjs = new ArrayList<>(1);
        // Lists 29 columns, which must match the 29 placeholders and the 29 elements of each row
        // array. Adding a column means changing all three.
        final String insertSql = "INSERT INTO t_er_contractbill_s (fid,fbalanceamount,floanedamount,fbillcanloanamount,fusedamount,fchangetimes," +
                "fwithholdingamount,foriusedamount,foricanloanamount,foriloanedamount,finvoiceamount,finvoiceamountremain,fnotpayamount,fpayedamount," +
                "foribalanceamount,foriginalamount,fchangeamount,forinotpayamount,foripayedamount,fcontractamount,foriwithholdingamount,fsigndate," +
                "fbeforefrozenstatu,fattachmentcount,fneedimagescan,fisenableinvoice,finvokeinvoicecloud,favailableamount,fnonpayamount)  VALUES" +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        // Flushes a batch each time MAX_SIZE rows accumulate; the remainder is inserted after the
        // loop.
        for (int j = 0; j < updateList.size(); j++) {
            updateObjs.add(updateList.get(j));
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), insertSql, updateObjs);
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), insertSql, updateObjs);
        }
        // Logs the count of inserted rows, and then the elapsed milliseconds.
        result.setLog("update t_er_contractbill_s" + updateList.size() + " record...");

        Long end = System.currentTimeMillis();
        result.setLog("UpgradeContractServiceImpl begin,cost time:"
                + (end - start));
        return result;
    }
}
