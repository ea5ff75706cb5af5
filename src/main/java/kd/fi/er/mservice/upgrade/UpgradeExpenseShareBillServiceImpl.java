/*
 * Fills the share company on each expense share bill header from the cost company of that bill's
 * lowest-sequence detail row. It runs as an upgrade hook after the SQL scripts. One query on the
 * er route collects (company, bill) pairs, and the batch update runs inside that query's callback.
 * The row count and elapsed nanoseconds are then written into the returned result log.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeExpenseShareBillServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("UpgradeExpenseShareBillServiceImpl begin");
        long start = System.nanoTime();
        // 查询单据上共享成本公司sql
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fentrycostcompanyid from t_er_expensesharedetail as a ");
        // The subquery finds the smallest fseq per bill, and joining back on both fid and fseq
        // keeps only that first detail row; e.g. bill 10 with rows (seq 1, company 7) and (seq 2,
        // company 8) yields (10, 7).
        sb.append("join (select fid, min(fseq) as fseq from t_er_expensesharedetail group by fid) as b ");
        sb.append("on a.fid = b.fid and a.fseq = b.fseq ");
        sb.append(";");
        String select = sb.toString();

        DB.query(DBRoute.of("er"), select, rs -> {
            // 查询到的结果，装入list
            List<Object[]> list = Lists.newArrayListWithExpectedSize(rs.getFetchSize());
            while (rs.next()) {
                Long billId = rs.getLong("fid");
                Long companyId = rs.getLong("fentrycostcompanyid");
                // 设置为单据的信息
                list.add(new Object[] {companyId, billId});
            }
            // 批量更新
            if (!list.isEmpty()) {
                // Parameter order is company then bill id, matching the two placeholders, which is
                // why each array holds companyId first.
                String updateSql = "update t_er_expensesharebill set fsharecompanyid = ? where fid = ?";
                DB.executeBatch(DBRoute.of("er"), updateSql, list);
                // The cost time is a raw System.nanoTime difference in nanoseconds, measured from
                // before the query, so it covers both the read and the batch update.
                result.setLog(String.format("er_expensesharebill fsharecompanyid historydata： %1$s，cost time： %2$s", list.size(), System.nanoTime() - start));
            } else {
                result.setLog(String.format("er_expensesharebill fsharecompanyid historydata：0，cost time： %1$s", System.nanoTime() - start));
            }
            return null;
        });
        return result;
    }
}
